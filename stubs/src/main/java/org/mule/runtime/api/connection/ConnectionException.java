// Stand-in for the host API: a connection that failed.
package org.mule.runtime.api.connection;

public class ConnectionException extends Exception {

  public ConnectionException(String message) {
    super(message);
  }

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConnectionException(Throwable cause) {
    super(cause);
  }
}
