package com.ti.eps.navnet;

import java.io.Serializable;

/**
 * Attributes of a file or folder on a node, as filled by NavNet.dirEnumNext and
 * NavNet.getFileAttributes. The modification time is in milliseconds since 1970.
 */
public class FileAttributes implements Serializable {
  long size;
  long modificationTime;
  boolean directory;

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getModificationTime() {
    return modificationTime;
  }

  public void setModificationTime(long modificationTime) {
    this.modificationTime = modificationTime;
  }

  public boolean isDirectory() {
    return directory;
  }

  public void setDirectory(boolean directory) {
    this.directory = directory;
  }
}
