package com.garletia.extension.mq.internal;

import com.garletia.mq.restclient.exception.MQClientConnectionException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.mule.runtime.api.connection.ConnectionException;

/**
 * Classifies errors as <em>connection-class</em> (refused, DNS, timeout, peer hang-up, a broken
 * client connection) versus <em>application-class</em> (an HTTP error returned by a healthy server).
 */
public final class ConnectivityErrors {

  /**
   * Static-only utility.
   */
  private ConnectivityErrors() {}

  /**
   * Whether the throwable itself is a connection-class failure:
   * {@link MQClientConnectionException}, a {@link ConnectionException}, a socket-level failure
   * ({@link SocketException} or {@link SocketTimeoutException}), or {@link UnknownHostException}
   * (a DNS failure).
   */
  public static boolean isConnectionFailure(Throwable throwable) {
    // Only the throwable itself is tested, not its cause chain, so a socket failure wrapped in
    // another exception counts as application-class. SocketTimeoutException is listed on its own
    // because it is not a SocketException.
    return throwable instanceof MQClientConnectionException
        || throwable instanceof ConnectionException
        || throwable instanceof SocketException
        || throwable instanceof SocketTimeoutException
        || throwable instanceof UnknownHostException;
  }
}
