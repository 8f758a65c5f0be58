package com.ti.eps.navnet.server;

import com.ti.eps.navnet.NodeHandle;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/*
 * Class implements the Remote object that gets exported as a part of the RMI/JRMP 
 * service. It holds the NodeHandle used by a specific Operation like GetNodeScreen etc.
 */


public class NodeHandleRmo extends UnicastRemoteObject implements NodeHandleI{
	/**
	 * This starts as a new NodeHandle, so it is never null unless null is passed to setNodeHandle.
	 */
	private NodeHandle nh;
    /**
     *Please don't delete this  , it is required while exporting a java object
    */	
	public NodeHandleRmo() throws RemoteException {
		// The UnicastRemoteObject constructor exports this object, which is why construction can
		// throw RemoteException.
		super();
		nh = new NodeHandle();		
	}
	
	public  NodeHandle getNodeHandle() throws RemoteException {
		return nh;
	}

	public  void setNodeHandle(NodeHandle nodeH) throws RemoteException {
		this.nh=nodeH;		
	}

}
