/*
 * Wraps a long pointer value as a serializable handle; equality in every subclass rests only on
 * that value, and a default handle holds zero.
 */
package com.ti.eps.navnet;

import java.io.Serializable;

public class Handle implements Serializable {

  private long cPtr;

  public boolean equals(Object o)
  {
    return (o instanceof Handle) && ((Handle) o).cPtr == cPtr;
  }

  /**
   * XORs the two 32-bit halves, so 0x100000002 gives 0x100000003, which casts to 3.
   */
  public int hashCode() {
   return (int)(cPtr ^ (cPtr >>> 32));
  }

  public Handle() {
  }

  protected Handle(long cptr) {
    setCPtr(cptr);
  }

  public long getCPtr() {
    return cPtr;
  }

  public void setCPtr(long cPtr) {
    this.cPtr = cPtr;
  }

}
