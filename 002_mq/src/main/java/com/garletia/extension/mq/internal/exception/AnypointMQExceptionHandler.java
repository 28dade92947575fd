/*
 * Translates the REST client's ResourceNotFoundException into MQDestinationNotFoundException, so
 * the failure surfaces as a missing destination. It checks the exception itself first, then only
 * its direct cause, and returns any other exception unchanged.
 */
package com.garletia.extension.mq.internal.exception;

import com.garletia.extension.mq.api.exception.MQDestinationNotFoundException;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;

import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

public class AnypointMQExceptionHandler extends ExceptionHandler {

  @Override
  public Exception enrichException(Exception exception) {
    if (exception instanceof ResourceNotFoundException) {
      return new MQDestinationNotFoundException(exception.getMessage(), exception);
    } else if (exception.getCause() instanceof ResourceNotFoundException) {
      // Keeps the outer exception's message but attaches the not-found cause directly, so the
      // wrapping exception is left out of the chain.
      return new MQDestinationNotFoundException(exception.getMessage(), exception.getCause());
    }
    return exception;
  }
}
