/*
 * Remote view of a byte array that can be read or replaced over RMI.
 */
package com.ti.eps.navnet.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ByteArrayI extends Remote {

  public byte[] getByteArray() throws RemoteException;

  public void setByteArray(byte[] param) throws RemoteException;

}
