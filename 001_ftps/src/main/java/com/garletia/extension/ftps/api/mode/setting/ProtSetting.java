package com.garletia.extension.ftps.api.mode.setting;

/**
 * Defines the different protection settings for FTPS.
 */
public enum ProtSetting {

  /**
   * Each value is the argument sent with the PROT command.
   */
  CLEAR("C"),
  PRIVATE("P");

  private String commandValue;

  ProtSetting(String commandValue) {
    this.commandValue = commandValue;
  }

  public String getCommandValue() {
    return commandValue;
  }
}
