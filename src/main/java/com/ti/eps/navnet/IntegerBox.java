package com.ti.eps.navnet;

import java.io.Serializable;

/**
 * Holder of one int that a call fills in, passed by value.
 */
public class IntegerBox implements Serializable {
  int value;

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }
}
