/*
 * Receives a text message from a node, together with integer flags.
 */
package com.ti.eps.navnet;

public interface MessageCallbackListener {
  public void messageCallback(NodeHandle nh,
                              String message,
                              int flags);

}
