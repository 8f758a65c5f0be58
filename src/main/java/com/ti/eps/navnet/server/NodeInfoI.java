package com.ti.eps.navnet.server;

import com.ti.eps.navnet.NodeInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * NodeInfo Bean interface,required to exchange java bean between RMI client
 * and RMI registry
 *
 */
public interface NodeInfoI extends Remote {
    /**
     * Every call goes over RMI and can throw RemoteException on transport failure.
     */
    public NodeInfo getNodeInfo() throws RemoteException;
    public void setNodeInfo(NodeInfo ni) throws RemoteException;
}
