package com.garletia.extension.ftps.api.mode;

import org.apache.commons.net.ftp.FTPSClient;
import org.mule.runtime.api.connection.ConnectionException;

/**
 * Defines the different supported FTPS security modes.
 */
public interface FtpsMode {

  /**
   * Whether it will create an implicit or explicit connection.
   *
   * @return True if it will create an implicit connection. Otherwise, false.
   * @see FtpsImplicitMode
   */
  boolean usesImplicitConnection();

  /**
   * This method will allow any additional setting configuration or commands execution once the authentication with the
   * connection has succeeded.
   *
   * @param client The actual FTPS client.
   * @throws ConnectionException Something went wrong sending the commands.
   */
  void onAuthentication(FTPSClient client) throws ConnectionException;
}
