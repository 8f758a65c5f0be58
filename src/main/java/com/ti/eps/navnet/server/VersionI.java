/*
 * Remote get and set pair for a Version, so the value can be read and replaced through an RMI
 * stub.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.Version;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface VersionI extends Remote {
    public Version getVersion() throws RemoteException;
    public void setVersion(Version ver) throws RemoteException;
}
