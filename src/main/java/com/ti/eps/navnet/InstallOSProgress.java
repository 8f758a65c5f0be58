/*
 * Mutable holder for a short install status that starts at zero and is visible only within the
 * package or to subclasses.
 */
package com.ti.eps.navnet;

public class InstallOSProgress {

  private short status;

  public InstallOSProgress() {
  }

  protected short getStatus() {
    return status;
  }

  protected void setStatus(short status) {
    this.status = status;
  }

}
