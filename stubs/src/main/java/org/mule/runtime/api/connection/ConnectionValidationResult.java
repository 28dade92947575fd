// Stand-in for the host API: the outcome of validating a connection.
package org.mule.runtime.api.connection;

public final class ConnectionValidationResult {

  private final boolean valid;
  private final String message;

  private ConnectionValidationResult(boolean valid, String message) {
    this.valid = valid;
    this.message = message;
  }

  public static ConnectionValidationResult success() {
    return new ConnectionValidationResult(true, null);
  }

  /**
   * This stub drops the exception; Mule's class keeps it for getException().
   */
  public static ConnectionValidationResult failure(String message, Exception exception) {
    return new ConnectionValidationResult(false, message);
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }
}
