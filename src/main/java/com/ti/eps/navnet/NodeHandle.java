/*
 * Typed Handle identifying a node; equality comes from its stored pointer value.
 */
package com.ti.eps.navnet;

import java.io.Serializable;

public class NodeHandle extends Handle implements Serializable {

  /**
   * Default constructor
   */
  public NodeHandle() {
    super();
  }

  protected NodeHandle(long cptr) {
    super(cptr);
  }

}
