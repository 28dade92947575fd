/*
 * Base class for the extension's MQ exceptions: it passes a message, an error type and,
 * optionally, a cause to ModuleException, which ties the failure to that error type.
 */
package com.garletia.extension.mq.api.exception;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

public class AbstractMQException extends ModuleException {

  /**
   * The type parameter links the error type definition to its own enum.
   */
  public <T extends Enum<T>> AbstractMQException(String message, ErrorTypeDefinition<T> errorTypeDefinition, Throwable cause) {
    super(message, errorTypeDefinition, cause);
  }

  public <T extends Enum<T>> AbstractMQException(String message, ErrorTypeDefinition<T> errorTypeDefinition) {
    super(message, errorTypeDefinition);
  }
}
