// Stand-in for the gateway runtime API: describes an exception and its causes on one line.
package com.garletia.mule.runtime.gw.api.logging;

public class ExceptionDescriptor {

  public static String errorMessage(Throwable exception) {
    StringBuilder description = new StringBuilder();
    for (Throwable cause = exception; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      description.append(description.length() == 0 ? "" : " Caused by: ")
          .append(cause.getClass().getName()).append(": ").append(cause.getMessage());
    }
    return description.toString();
  }
}
