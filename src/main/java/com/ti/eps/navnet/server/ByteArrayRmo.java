/*
 * Exported byte-array holder whose array stays null until createArray or setByteArray is called;
 * remote clients reach only ByteArrayI's two methods.
 */
package com.ti.eps.navnet.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class ByteArrayRmo extends UnicastRemoteObject
    implements ByteArrayI {

  private int size = 255;
  private byte[] array;

  public ByteArrayRmo() throws RemoteException {
  }

  public int getArraySize() throws RemoteException {
    return size;
  }

  public void setArraySize(int size) throws RemoteException {
    this.size = size;
  }

  /**
   * Replaces any previous array with a new zero-filled one of the current size; setArraySize(16)
   * followed by createArray gives 16 zeros, and a negative size throws NegativeArraySizeException.
   */
  public void createArray() throws RemoteException {
    array = new byte[size];
  }

  public byte[] getByteArray() throws RemoteException {
    return array;
  }

  public void setByteArray(byte[] array) throws RemoteException  {
    this.array = array;
  }

}
