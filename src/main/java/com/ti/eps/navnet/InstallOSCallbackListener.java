/*
 * Callback invoked for an OS install with a file, its size and a progress holder.
 */
package com.ti.eps.navnet;

public interface InstallOSCallbackListener {

  public short InstallOSCallback(boolean nodemode, String file, long size,
                                 InstallOSProgress installOSProgress);

}
