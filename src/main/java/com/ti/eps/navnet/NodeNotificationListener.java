/*
 * Receives a node handle together with integer notification flags.
 */
package com.ti.eps.navnet;

public interface NodeNotificationListener {
  public void nodeNotificationCallback(NodeHandle nh, int flags);
}
