package com.ti.eps.navnet.server;

import com.ti.eps.navnet.Rectangle;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Rectangle Bean interface,required to exchange java bean between RMI client
 * and RMI registry
 *
 */
public interface RectangleI extends Remote {
    /**
     * Every call goes over RMI and can throw RemoteException on transport failure.
     */
    public Rectangle getRectangle() throws RemoteException;
    public void setRectangle(Rectangle rect) throws RemoteException;
}
