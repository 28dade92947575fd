// Stand-in for the host API: turns an extension's operation errors into the errors the host reports.
package org.mule.runtime.extension.api.runtime.exception;

public abstract class ExceptionHandler {

  public abstract Exception enrichException(Exception exception);
}
