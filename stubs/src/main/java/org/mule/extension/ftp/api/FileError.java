// Stand-in for the FTP connector: the errors of the FTP connector.
package org.mule.extension.ftp.api;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum FileError implements ErrorTypeDefinition<FileError> {
  INVALID_CREDENTIALS, CONNECTIVITY, UNKNOWN_HOST, CANNOT_REACH, CONNECTION_TIMEOUT, SERVICE_NOT_AVAILABLE, ILLEGAL_PATH
}
