/*
 * Remote accessor pair for an IntegerBox, so a remote callee can read or replace a boxed integer.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.IntegerBox;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IntegerBoxI extends Remote {

  public IntegerBox getIntegerBox() throws RemoteException;

  public void setIntegerBox(IntegerBox ib) throws RemoteException;

}
