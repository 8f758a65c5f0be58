package com.ti.eps.navnet;

import java.io.Serializable;

/**
 * Version number of a node's software, in major, minor and build parts.
 */
public class Version implements Serializable {
  int major;
  int minor;
  int build;

  public int getMajor() {
    return major;
  }

  public void setMajor(int major) {
    this.major = major;
  }

  public int getMinor() {
    return minor;
  }

  public void setMinor(int minor) {
    this.minor = minor;
  }

  public int getBuild() {
    return build;
  }

  public void setBuild(int build) {
    this.build = build;
  }
}
