/*
 * Local counterpart of the remote login callback: it takes the same arguments, but the three flags
 * are plain IntegerBox objects rather than remote boxes.
 */
package com.ti.eps.navnet;

public interface LoginCallbackListener {
  public int loginCallback(NodeHandle nh,
                                                   String user, String password,
                                                   IntegerBox user_cancelled,
                                                   IntegerBox password_cancelled,
                                                   IntegerBox remember_password);

}
