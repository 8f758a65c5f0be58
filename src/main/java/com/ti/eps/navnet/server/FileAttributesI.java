/*
 * Remote accessor pair for a FileAttributes value that can be read or replaced over RMI.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.FileAttributes;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FileAttributesI extends Remote {

  public FileAttributes getFileAttributes() throws RemoteException;

  public void setFileAttributes(FileAttributes fa) throws RemoteException;

}
