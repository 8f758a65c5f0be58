package com.ti.eps.navnet.server;

import com.ti.eps.navnet.NodeHandle;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * NH Bean interface,required to exchange java bean between RMI client
 * and RMI registry
 *
 */
public interface NodeHandleI extends Remote {
    /**
     * Every call goes over RMI and can throw RemoteException on transport failure.
     */
    public NodeHandle getNodeHandle() throws RemoteException;
    public void setNodeHandle(NodeHandle nh) throws RemoteException;
}
