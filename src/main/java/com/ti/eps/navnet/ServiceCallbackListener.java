/*
 * Receives service events that carry a connection handle and a context.
 */
package com.ti.eps.navnet;

public interface ServiceCallbackListener {
  public void serviceCallback(ConnectionHandle ch, Context context);
}
