/*
 * Serializable bag of node properties: storage and memory figures, screen geometry, battery and
 * cradle state, versions, identifiers and extension lists. Each field has a plain getter and
 * setter that store and return the value as given, with no range checks or copying. The fields are
 * package-private, so code in this package may also set them directly. Serialization writes every
 * field, so non-null Version and Rectangle values must themselves be serializable.
 */
package com.ti.eps.navnet;

import java.io.Serializable;

public class NodeInfo implements Serializable {
  /**
   * Each available figure sits beside its total, but nothing ties the two together, so a reader
   * cannot rely on available being at most total.
   */
  long storageAvailable;
  long storage;
  long ramAvailable;
  long ram;

  /**
   * Stored by reference, so a setter call shares the caller's Rectangle instead of copying it.
   */
  Rectangle screen;

  /**
   * Battery and charging are bare ints with no range defined here; they stay zero until set.
   */
  int battery;
  int charging;
  int clockSpeed;
  int runLevel;

  /**
   * Identifiers are kept as strings and stay null until set.
   */
  String serialNumber;
  String electronicId;

  /**
   * Three separate Version objects, plus the numeric hardwareVersion below; each is independent of
   * the others and may be null.
   */
  Version version;
  Version boot1Version;
  Version boot2Version;

  long hardwareVersion;

  String name;
  /**
   * Each extension list is a single string; nothing here splits it or checks its format.
   */
  String fileExtensions;
  String osExtensions;

  /**
   * Declared as a short, so setDeviceCode needs an explicit cast from int values.
   */
  short deviceCode;
  int keypadType;
  int rechargeableBatteryCapacity;
  int rechargeableBatteryCharging;
  /**
   * The cradle fields are not cleared when cradleAttached changes; they keep their last values.
   */
  int cradleAttached;
  int cradleType;
  int cradleBatteryCapacity;
  int cradleBatteryCharging;

  public void NodeInfo() {
  }

  public int getBattery() {
    return battery;
  }

  public void setBattery(int battery) {
    this.battery = battery;
  }

  public Version getBoot1Version() {
    return boot1Version;
  }

  /**
   * Keeps the caller's reference rather than a copy.
   */
  public void setBoot1Version(Version boot1Version) {
    this.boot1Version = boot1Version;
  }

  public Version getBoot2Version() {
    return boot2Version;
  }

  public void setBoot2Version(Version boot2Version) {
    this.boot2Version = boot2Version;
  }

  public int getCharging() {
    return charging;
  }

  public void setCharging(int charging) {
    this.charging = charging;
  }

  public int getClockSpeed() {
    return clockSpeed;
  }

  public void setClockSpeed(int clockSpeed) {
    this.clockSpeed = clockSpeed;
  }

  public long getHardwareVersion() {
    return hardwareVersion;
  }

  public void setHardwareVersion(long hardwareVersion) {
    this.hardwareVersion = hardwareVersion;
  }

  public long getRam() {
    return ram;
  }

  public void setRam(long ram) {
    this.ram = ram;
  }

  public long getRamAvailable() {
    return ramAvailable;
  }

  public void setRamAvailable(long ramAvailable) {
    this.ramAvailable = ramAvailable;
  }

  public int getRunLevel() {
    return runLevel;
  }

  public void setRunLevel(int runLevel) {
    this.runLevel = runLevel;
  }
  /**
   * Position and size of the screen
   * @return Rectangle
   */
  public Rectangle getScreen() {
    return screen;
  }

  /**
   * Accepts null, in which case getScreen returns null.
   */
  public void setScreen(Rectangle screen) {
    this.screen = screen;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public long getStorage() {
    return storage;
  }

  public void setStorage(long storage) {
    this.storage = storage;
  }

  public long getStorageAvailable() {
    return storageAvailable;
  }

  public void setStorageAvailable(long storageAvailable) {
    this.storageAvailable = storageAvailable;
  }
  /**
   * Name of the node
   * @return String
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Version getVersion() {
    return version;
  }

  public void setVersion(Version version) {
    this.version = version;
  }

  public String getElectronicId() {
    return electronicId;
  }

  public void setElectronicId(String electronicId) {
    this.electronicId = electronicId;
  }

  public String getFileExtensions() {
    return fileExtensions;
  }

  public void setFileExtensions(String fileExtensions) {
    this.fileExtensions = fileExtensions;
  }

  public String getOsExtensions() {
    return osExtensions;
  }

  public void setOsExtensions(String osExtensions) {
    this.osExtensions = osExtensions;
  }

  public short getDeviceCode() {
    return deviceCode;
  }

  /**
   * Int values must be cast, and values beyond the short range wrap: (short) 40000 becomes -25536.
   */
  public void setDeviceCode(short deviceCode) {
    this.deviceCode = deviceCode;
  }
  /**
   * Keypad type identifier
   *
   * @return int
   */
  public int getKeypadType() {
    return keypadType;
  }

  public void setKeypadType(int keypadType) {
    this.keypadType = keypadType;
  }

  public int getRechargeableBatteryCapacity() {
    return rechargeableBatteryCapacity;
  }

  public void setRechargeableBatteryCapacity(int rechargeableBatteryCapacity) {
    this.rechargeableBatteryCapacity = rechargeableBatteryCapacity;
  }

  public int getRechargeableBatteryCharging() {
    return rechargeableBatteryCharging;
  }

  public void setRechargeableBatteryCharging(int rechargeableBatteryCharging) {
    this.rechargeableBatteryCharging = rechargeableBatteryCharging;
  }
  /**
   * Indicates whether the cradle is attached (so the other cradle info
   * is valid)
   *
   * @return int
   */
  public int getCradleAttached() {
    return cradleAttached;
  }

  /**
   * Leaves the other cradle fields untouched.
   */
  public void setCradleAttached(int cradleAttached) {
    this.cradleAttached = cradleAttached;
  }

  public int getCradleType() {
    return cradleType;
  }

  public void setCradleType(int cradleType) {
    this.cradleType = cradleType;
  }

  public int getCradleBatteryCapacity() {
    return cradleBatteryCapacity;
  }

  public void setCradleBatteryCapacity(int cradleBatteryCapacity) {
    this.cradleBatteryCapacity = cradleBatteryCapacity;
  }

  public int getCradleBatteryCharging() {
    return cradleBatteryCharging;
  }

  public void setCradleBatteryCharging(int cradleBatteryCharging) {
    this.cradleBatteryCharging = cradleBatteryCharging;
  }
}
