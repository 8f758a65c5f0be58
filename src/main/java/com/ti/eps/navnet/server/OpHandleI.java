package com.ti.eps.navnet.server;

import com.ti.eps.navnet.OpHandle;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * OP Bean interface,required to exchange java bean between RMI client
 * and RMI registry
 *
 */
public interface OpHandleI extends Remote {
    /**
     * Every call goes over RMI and can throw RemoteException on transport failure.
     */
    public OpHandle getOpHandle() throws RemoteException;
    public void setOpHandle(OpHandle op) throws RemoteException;
}
