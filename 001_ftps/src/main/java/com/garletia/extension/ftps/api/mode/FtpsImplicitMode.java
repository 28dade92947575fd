/*
 * Reports an implicit FTPS connection and, after login, asks the server to encrypt the data
 * channel, logging rather than throwing on failure.
 */
package com.garletia.extension.ftps.api.mode;

import com.garletia.extension.ftps.api.mode.setting.ProtSetting;

import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the FTPS Implicit security mode
 */
public class FtpsImplicitMode implements FtpsMode {

  private static final Logger LOGGER = LoggerFactory.getLogger(FtpsImplicitMode.class);

  @Override
  public boolean usesImplicitConnection() {
    return true;
  }

  @Override
  public void onAuthentication(FTPSClient client) {
    try {
      // PBSZ is sent first because the server expects it before PROT; 0 suits TLS.
      client.execPBSZ(0);
      client.execPROT(ProtSetting.PRIVATE.getCommandValue());
    } catch (Exception e) {
      LOGGER.warn("There was an exception while sending the commands to encrypt the data channel.");
    }
  }
}
