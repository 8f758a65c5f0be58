/*
 * Receives a NodeInfo snapshot that describes a node's state.
 */
package com.ti.eps.navnet;

public interface NodeCallbackListener {
  public void nodeInfoCallback(NodeInfo ni);
}
