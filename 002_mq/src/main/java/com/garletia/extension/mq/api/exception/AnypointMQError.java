/*
 * Lists the error types the extension can raise, arranged as a hierarchy.
 * ILLEGAL_MESSAGE_GROUP_ID, ILLEGAL_BODY and ILLEGAL_DELAY are children of PUBLISHING, and TIMEOUT
 * is a child of CONSUMING.
 */
package com.garletia.extension.mq.api.exception;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * AnypointMQ errors definition
 */
public enum AnypointMQError implements ErrorTypeDefinition<AnypointMQError> {
  PUBLISHING,
  CONSUMING,
  ACKING,
  NACKING,
  DESTINATION_NOT_FOUND,
  ILLEGAL_MESSAGE_GROUP_ID(PUBLISHING),
  ILLEGAL_BODY(PUBLISHING),
  ILLEGAL_DELAY(PUBLISHING),
  TIMEOUT(CONSUMING);

  private ErrorTypeDefinition<?> parentErrorType;

  AnypointMQError() {}

  AnypointMQError(final ErrorTypeDefinition parentErrorType) {
    this.parentErrorType = parentErrorType;
  }

  /**
   * Constants created with the no-argument constructor have a null parent, so this returns an
   * empty Optional for them.
   */
  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.ofNullable(parentErrorType);
  }
}
