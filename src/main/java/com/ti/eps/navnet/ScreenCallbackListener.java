package com.ti.eps.navnet;

/**
 * Interface for screen change callback methods.
 */
public interface ScreenCallbackListener {

  /**
   * Screen change callback function.
   * @param screen Position of the new screen within the node's display
   * @param name Screen identifier
   * @param part_of_login_screen Identify the login screen and other privileged screens.
   */
  public int screenCallback(Rectangle screen, String name,
                             IntegerBox part_of_login_screen);
}
