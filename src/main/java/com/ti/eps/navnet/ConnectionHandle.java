/*
 * Typed handle for a connection; its equality comes only from the pointer value stored in Handle.
 */
package com.ti.eps.navnet;

import java.io.Serializable;

public class ConnectionHandle extends Handle implements Serializable {

  /**
   * Default class constructor
   */
  public ConnectionHandle() {
    super();
  }


  @SuppressWarnings("unused")
  protected ConnectionHandle(long cptr) {
    super(cptr);
  }

}
