/*
 * Exported holder that starts with a newly constructed FileAttributes. The exporting constructor
 * throws RemoteException if export fails, and setFileAttributes replaces the held object.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.FileAttributes;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class FileAttributesRmo extends UnicastRemoteObject
    implements FileAttributesI {

  private FileAttributes fa;

  public FileAttributesRmo() throws RemoteException {
    fa = new FileAttributes();
  }

  public FileAttributes getFileAttributes() throws RemoteException {
    return fa;
  }

  public void setFileAttributes(FileAttributes fa) throws RemoteException {
    this.fa = fa;
  }

}
