// Stand-in for the FTP connector: a failed FTP connection, with its error.
package org.mule.extension.ftp.api;

import org.mule.runtime.api.connection.ConnectionException;

public class FTPConnectionException extends ConnectionException {

  private final FileError errorType;

  public FTPConnectionException(String message, Throwable cause, FileError errorType) {
    super(message, cause);
    this.errorType = errorType;
  }

  public FileError getErrorType() {
    return errorType;
  }
}
