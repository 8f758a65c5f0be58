/*
 * Drains a child process's standard error on its own thread, reading lines until end of stream and
 * discarding them, so the child does not stall on a full pipe.
 */
package com.ti.eps.navnet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;

class OutputReaderStderr implements Runnable {
  private Process process;

  public OutputReaderStderr(Process proc) {
    process = proc;
  }

  public void run() {
    try {
      BufferedReader stdError = new BufferedReader(new InputStreamReader(process.
          getErrorStream()));
      String commandError;
      while ( (commandError = stdError.readLine()) != null) {
      }
    }
    catch (Exception ex) {
      Logger.getLogger(getClass().getName()).severe(ex.
          getMessage());
    }
  }
}
