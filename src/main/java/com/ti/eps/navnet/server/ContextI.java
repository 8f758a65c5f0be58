/*
 * Remote accessor pair for a Context, which crosses RMI by serialization.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.Context;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ContextI extends Remote {

  public Context getContext() throws RemoteException;

  public void setContext(Context context) throws RemoteException;

}
