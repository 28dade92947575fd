// Stand-in for the FTP connector: the base of FTP connection providers: it connects the client that createClient() makes, logs in,
// goes passive and binary; a failure becomes the ConnectionException that handleClientReplyCode gives.
package org.mule.extension.ftp.internal.connection;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.function.Consumer;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.mule.extension.ftp.api.FTPConnectionException;
import org.mule.extension.ftp.api.FileError;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

public abstract class FtpAbstractConnectionProvider implements ConnectionProvider<FtpFileSystem> {

  @Parameter
  private String host;

  @Parameter
  @Optional(defaultValue = "21")
  private int port;

  @Parameter
  @Optional
  private String username;

  @Parameter
  @Optional
  private String password;

  @Parameter
  @Optional(defaultValue = "10000")
  private int connectionTimeout;

  protected abstract FTPClient createClient();

  @Override
  public FtpFileSystem connect() throws ConnectionException {
    FTPClient client = createClient();
    try {
      client.setConnectTimeout(connectionTimeout);
      client.connect(host, port);
      if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(username, password)) {
        int replyCode = client.getReplyCode();
        client.disconnect();
        throw handleClientReplyCode(replyCode, null);
      }
      client.enterLocalPassiveMode();
      client.setFileType(FTP.BINARY_FILE_TYPE);
      return new FtpFileSystem(client);
    } catch (IOException e) {
      int replyCode = client.getReplyCode();
      try {
        client.disconnect();
      } catch (IOException ignored) {
        // the connection failed already
      }
      throw handleClientReplyCode(replyCode, e);
    }
  }

  /**
   * Maps a failed connection to its error: 530 to INVALID_CREDENTIALS, 421 to SERVICE_NOT_AVAILABLE, an unknown host,
   * a refused connection and a timeout to their errors, anything else to CONNECTIVITY.
   */
  protected ConnectionException handleClientReplyCode(int replyCode, Throwable cause) {
    FileError error;
    if (replyCode == FTPReply.NOT_LOGGED_IN) {
      error = FileError.INVALID_CREDENTIALS;
    } else if (replyCode == FTPReply.SERVICE_NOT_AVAILABLE) {
      error = FileError.SERVICE_NOT_AVAILABLE;
    } else if (cause instanceof UnknownHostException) {
      error = FileError.UNKNOWN_HOST;
    } else if (cause instanceof ConnectException) {
      error = FileError.CANNOT_REACH;
    } else if (cause instanceof SocketTimeoutException) {
      error = FileError.CONNECTION_TIMEOUT;
    } else {
      error = FileError.CONNECTIVITY;
    }
    String message = cause != null ? cause.getMessage() : "the server answered " + replyCode;
    return new FTPConnectionException(getErrorMessage(replyCode, message), cause, error);
  }

  protected String getErrorMessage(int replyCode, String message) {
    return String.format("Could not establish FTP connection with host: '%s' at port: '%d' - %s (reply code %d)", host, port,
                         message, replyCode);
  }

  /**
   * Logs each command sent (the password hidden) and each reply.
   */
  protected void setupWireLogging(FTPClient client, Consumer<String> logger) {
    client.addProtocolCommandListener(new ProtocolCommandListener() {

      @Override
      public void protocolCommandSent(ProtocolCommandEvent event) {
        logger.accept("> " + (event.getCommand().equals("PASS") ? "PASS ****" : event.getMessage().trim()));
      }

      @Override
      public void protocolReplyReceived(ProtocolCommandEvent event) {
        logger.accept("< " + event.getMessage().trim());
      }
    });
  }

  @Override
  public void disconnect(FtpFileSystem fileSystem) {
    try {
      fileSystem.disconnect();
    } catch (IOException e) {
      // the connection is gone already
    }
  }

  @Override
  public ConnectionValidationResult validate(FtpFileSystem fileSystem) {
    try {
      return fileSystem.getClient().sendNoOp() ? ConnectionValidationResult.success()
          : ConnectionValidationResult.failure("The server answered " + fileSystem.getClient().getReplyString(), null);
    } catch (IOException e) {
      return ConnectionValidationResult.failure(e.getMessage(), e);
    }
  }
}
