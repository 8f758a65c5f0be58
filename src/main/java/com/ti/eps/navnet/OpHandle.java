/*
 * Typed Handle for an in-progress operation, compared by its stored pointer value.
 */
package com.ti.eps.navnet;

import java.io.Serializable;

public class OpHandle extends Handle implements Serializable {

  /**
   * Default constructor
   */
  public OpHandle() {
    super();
  }

  @SuppressWarnings("unused")
  protected OpHandle(long cptr) {
    super(cptr);
  }

}
