/*
 * Registers a JVM shutdown hook that logs and then shuts NavNet down, unless the server has
 * already flagged that shutdown was called. Each call to init_shutdownhook adds a new hook thread,
 * and a registration failure is logged rather than thrown.
 */
package com.ti.eps.navnet;

import com.ti.eps.navnet.server.NavNet;
import com.ti.eps.navnet.server.RemoteNavnetServer;

import java.util.logging.Level;

public class ShutdownHooks implements Runnable {

  public void run() {
    RemoteNavnetServer.server_logger.log(Level.INFO, "Shutdown hook started.");
    if (RemoteNavnetServer.NavnetShutdownCalled == false) {
      NavNet.shutdown();
    }
  }

  public static void init_shutdownhook() {
   try {
     Runtime runTime = Runtime.getRuntime();
     ShutdownHooks hook = new ShutdownHooks();

     runTime.addShutdownHook(new Thread(hook));
   } catch(Exception e) {
        RemoteNavnetServer.server_logger.log(Level.SEVERE, "Shutdown hook failed to register.");
   }
  }

}
