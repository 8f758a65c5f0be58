/*
 * Exported holder that starts with a zero-pointer ConnectionHandle; when passed to a remote callee
 * as a stub, it lets that callee store a handle back here through setConnectionHandle.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.ConnectionHandle;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class ConnectionHandleRmo extends UnicastRemoteObject  implements ConnectionHandleI {

  ConnectionHandle ch;

  public ConnectionHandleRmo() throws RemoteException {
    ch = new ConnectionHandle();
  }

  public ConnectionHandle getConnectionHandle() throws RemoteException {
    return ch;
  }

  public void setConnectionHandle(ConnectionHandle ch) throws RemoteException {
    this.ch = ch;
  }
}
