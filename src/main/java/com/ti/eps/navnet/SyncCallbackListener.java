package com.ti.eps.navnet;

/**
 * Interface for sync operation callback methods
 */
public interface SyncCallbackListener {
  /**
   * SyncCallback for sync operation results and progress
   * @param command SyncCommand
   * @param args arguments from the callback
   * @param num_args length of the args
   * @param oph handle of the operation
   * @param nh handle of the client node
   */
  int syncCallback(final int command, String[] args, int num_args,
                  final OpHandle oph,
                  final NodeHandle nh);
}
