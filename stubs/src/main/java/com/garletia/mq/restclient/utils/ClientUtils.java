// Stand-in for the MQ client library: helpers on the client's errors.
package com.garletia.mq.restclient.utils;

import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.util.concurrent.TimeoutException;

public class ClientUtils {

  /**
   * Whether the error, or one of its causes, is a timeout.
   */
  public static boolean isTimeout(Throwable error) {
    for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      if (cause instanceof TimeoutException || cause instanceof SocketTimeoutException || cause instanceof HttpTimeoutException) {
        return true;
      }
    }
    return false;
  }
}
