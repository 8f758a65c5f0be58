/*
 * Typed Handle for a context, compared by its stored pointer value.
 */
package com.ti.eps.navnet;

import java.io.Serializable;

public class Context extends Handle implements Serializable {
  public Context() {
    super();
  }

  protected Context(long cptr) {
    super(cptr);
  }

}
