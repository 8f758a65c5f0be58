/*
 * Exported holder that starts with a new IntegerBox; when it is passed as an IntegerBoxI argument,
 * as in the login callback, the callee's setIntegerBox call replaces the value held here.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.IntegerBox;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class IntegerBoxRmo
    extends UnicastRemoteObject
    implements IntegerBoxI {

  private IntegerBox ib;

  public IntegerBoxRmo() throws RemoteException {
    ib = new IntegerBox();
  }

  public IntegerBox getIntegerBox() throws RemoteException {
    return ib;
  }

  public void setIntegerBox(IntegerBox ib) throws RemoteException {
    this.ib = ib;
  }

}
