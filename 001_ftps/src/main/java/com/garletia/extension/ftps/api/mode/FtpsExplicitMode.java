/*
 * Supplies explicit-mode FTPS behaviour: it reports the connection as not implicit, and in
 * onAuthentication it sends PBSZ 0 and then PROT with the configured setting's command value. The
 * setting is a connector parameter that defaults to PRIVATE. A null setting skips both commands.
 * An IOException from either command becomes a ConnectionException naming the command value and
 * the enum constant. When CLEAR is chosen in a FIPS environment, a plain-text warning is logged
 * first.
 */
package com.garletia.extension.ftps.api.mode;

import com.garletia.extension.ftps.api.FtpsConnectionProvider;
import com.garletia.extension.ftps.api.mode.setting.ProtSetting;
import com.garletia.extension.ftps.api.util.FipsUtil;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsExplicitMode implements FtpsMode {

  /**
   * The first %s receives the PROT command value and the second receives the enum constant name.
   */
  private static final String PROT_SETTING_ERROR_MESSAGE = "There was an error while trying to set the PROT Setting to %s (%s)";

  /**
   * The logger is named after FtpsConnectionProvider, so these messages appear under the
   * provider's logging category rather than this class's.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FtpsConnectionProvider.class.getName());

  @Override
  public boolean usesImplicitConnection() {
    return false;
  }

  @Parameter
  @Summary("When using explicit mode with TLS you can choose between two PROT Settings: "
      + "'CLEAR' the data will be sent plain through the data channel. 'PRIVATE' the data will be sent encrypted "
      + "through the data channel. ")
  @DisplayName("PROT Settings")
  @Optional(defaultValue = "PRIVATE")
  private ProtSetting protSetting;

  /**
   * This constructor leaves protSetting null until a value is assigned, and while it stays null
   * onAuthentication sends no commands.
   */
  public FtpsExplicitMode() {}

  public FtpsExplicitMode(ProtSetting protSetting) {
    this.protSetting = protSetting;
  }

  @Override
  public void onAuthentication(FTPSClient ftpsClient) throws ConnectionException {
    // Left unset, the PROT setting defaults to PRIVATE; only a mode built with a null setting sends neither
    // PBSZ nor PROT.
    if (protSetting == null) {
      return;
    }
    try {
      // The warning is limited to FIPS environments; outside them CLEAR proceeds without any log
      // line.
      if (protSetting == ProtSetting.CLEAR && FipsUtil.isFipsEnabledEnvironment()) {
        LOGGER.warn("\n*****************************************************\nCLEAR mode selected, data will be sent in plain text!\n*****************************************************");
      }
      // PROT is accepted only after PBSZ, and TLS always uses a protection buffer size of 0.
      ftpsClient.execPBSZ(0);
      ftpsClient.execPROT(protSetting.getCommandValue());
    } catch (IOException e) {
      String message = String.format(PROT_SETTING_ERROR_MESSAGE, protSetting.getCommandValue(), protSetting.name());
      throw new ConnectionException(message, e);
    }
  }

  public ProtSetting getProtSetting() {
    return protSetting;
  }
}
