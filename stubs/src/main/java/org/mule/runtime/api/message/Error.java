// Stand-in for the host API: an error a flow raised.
package org.mule.runtime.api.message;

public interface Error {

  ErrorType getErrorType();

  Throwable getCause();
}
