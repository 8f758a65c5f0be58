package com.ti.eps.navnet.server;

import com.ti.eps.navnet.NodeInfo;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/*
 * Class implements the Remote object that gets exported as a part of the RMI/JRMP 
 * service. It holds the NodeInfo used by a specific Operation like GetNodeInfo etc.
 */


public class NodeInfoRmo extends UnicastRemoteObject implements NodeInfoI{
	/**
	 * This starts as a new NodeInfo, so it is never null unless null is passed to setNodeInfo.
	 */
	private NodeInfo info;
    /**
     *Please don't delete this  , it is required while exporting a java object
    */	
	public NodeInfoRmo() throws RemoteException {
		// The UnicastRemoteObject constructor exports this object, so construction can throw
		// RemoteException.
		super();
		info = new NodeInfo();		
	}
	
	public  NodeInfo getNodeInfo() throws RemoteException {
		return info;
	}

	public  void setNodeInfo(NodeInfo ni) throws RemoteException {
		this.info=ni;		
	}

}
