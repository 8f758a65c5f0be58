/*
 * Exported holder that starts with a zero-pointer Context, so a remote caller reads a non-null
 * value until null is stored; setContext replaces the held object.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.Context;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class ContextRmo
    extends UnicastRemoteObject
    implements ContextI {

  private Context context;

  public ContextRmo() throws RemoteException {
    context = new Context();
  }

  public Context getContext() throws RemoteException {
    return context;
  }

  public void setContext(Context context) throws RemoteException {
    this.context = context;
  }

}
