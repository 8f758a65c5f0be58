/*
 * Remote accessor pair for a ConnectionHandle; because the handle is Serializable, get and set
 * move copies across RMI.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.ConnectionHandle;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ConnectionHandleI extends Remote {

  public ConnectionHandle getConnectionHandle() throws RemoteException;

  public void setConnectionHandle(ConnectionHandle ch) throws RemoteException;
}
