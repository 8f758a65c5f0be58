package com.ti.eps.navnet;

import java.util.logging.Level;

public class ShutdownHooks implements Runnable {

  public void run() {
    NavNet.m_logger.log(Level.INFO, "Shutdown hook started.");
    // Skips shutdown if NavNet already shut down, so an explicit shutdown before exit is not
    // repeated.
    if (NavNet.isShutdown == false) {
      NavNet.shutdown();
    }
  }

  public static void init_shutdownhook() {
   try {
     Runtime runTime = Runtime.getRuntime();
     ShutdownHooks hook = new ShutdownHooks();

     // Each call registers one more hook thread.
     runTime.addShutdownHook(new Thread(hook));
   } catch(Exception e) {
        NavNet.m_logger.log(Level.SEVERE, "Shutdown hook failed to register.");
   }
  }

}
