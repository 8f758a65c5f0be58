package com.ti.eps.navnet.server;

import com.ti.eps.navnet.Rectangle;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/*
 * Class implements the Remote object that gets exported as a part of the RMI/JRMP 
 * service. It holds the Rectangle used by a specific Operation like GetNodeScreen etc.
 */


public class RectangleRmo extends UnicastRemoteObject implements RectangleI{
	/**
	 * This starts as a new Rectangle and is non-null unless setRectangle passes null.
	 */
	private Rectangle rect;

	public RectangleRmo() throws RemoteException {
		// The superclass constructor exports this object over RMI.
		super();
		rect = new Rectangle();		
	}
	
	public  Rectangle getRectangle() throws RemoteException {
		return rect;
	}

	public  void setRectangle(Rectangle rct) throws RemoteException {
		this.rect=rct;		
	}

}
