// Stand-in for the MQ client library: helpers on error messages.
package com.garletia.mq.restclient.utils;

public class MessageUtils {

  /**
   * The messages of the error and its causes, joined.
   */
  public static String getCompleteMessage(Throwable error) {
    StringBuilder message = new StringBuilder();
    for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      message.append(message.length() == 0 ? "" : ": ").append(cause.getMessage());
    }
    return message.toString();
  }
}
