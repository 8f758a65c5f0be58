package com.ti.eps.navnet.server;

import com.ti.eps.navnet.OpHandle;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/*
 * Class implements the Remote object that gets exported as a part of the RMI/JRMP 
 * service. It holds the OpHandle used by a specific Operation like GetNodeScreen etc.
 */


public class OpHandleRmo extends UnicastRemoteObject implements OpHandleI{
	/**
	 * This starts as a new OpHandle, so it is never null unless null is passed to setOpHandle.
	 */
	private OpHandle oph;    /**
     *Please don't delete this  , it is required while exporting a java object
    */
	public OpHandleRmo() throws RemoteException {
		// The UnicastRemoteObject constructor exports this object, so construction can throw
		// RemoteException.
		super();
		oph = new OpHandle();		
	}
	
	public  OpHandle getOpHandle() throws RemoteException {
		return oph;
	}

	public  void setOpHandle(OpHandle op) throws RemoteException {
		this.oph=op;		
	}

}
