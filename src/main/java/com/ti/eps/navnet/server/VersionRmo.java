/*
 * Exported RMI holder that starts with a new Version and returns or replaces it; calls through a
 * stub act on the one instance in the JVM that created it.
 */
package com.ti.eps.navnet.server;

import com.ti.eps.navnet.Version;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class VersionRmo extends UnicastRemoteObject implements VersionI{
	private Version ver;
	
	public VersionRmo() throws RemoteException {
		super();
		ver = new Version();		
	}
	
	public  Version getVersion() throws RemoteException {
		return ver;
	}

	public  void setVersion(Version ver) throws RemoteException {
		this.ver=ver;		
	}

}
