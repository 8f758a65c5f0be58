/*
 * Runnable that calls RemoteNavnetServer.pingClients and then sleeps one second, without end; any
 * exception, including an interrupt during the sleep, is logged and ends the loop.
 */
package com.ti.eps.navnet.server;

import java.util.logging.Level;

class checkConnThread implements Runnable {

	public checkConnThread() {
	}

	public void run() {
		try {
			while (true) {
				RemoteNavnetServer.pingClients();
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			RemoteNavnetServer.server_logger.log(Level.SEVERE,"checkConnThread Exception.");
			RemoteNavnetServer.server_logger.log(Level.SEVERE,
					String.valueOf(e.getMessage()));
		}
	}
}
