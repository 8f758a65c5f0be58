/*
 * Drains a child process's standard output on a separate thread, discarding each line until end of
 * stream so the child cannot block while writing.
 */
package com.ti.eps.navnet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;

class OutputReaderStdout implements Runnable {
  private Process process;

  public OutputReaderStdout(Process proc) {
    process = proc;
  }

  public void run() {
    try {
      BufferedReader stdOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String commandOutput;
      while ( (commandOutput = stdOutput.readLine()) != null) {
      }
    }
    catch (Exception ex) {
      // A read failure ends the loop and is logged, not rethrown.
      Logger.getLogger(getClass().getName()).severe(ex.getMessage());
    }
  }
}
