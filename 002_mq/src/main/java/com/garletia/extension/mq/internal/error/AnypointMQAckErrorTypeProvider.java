/*
 * Declares the error types the ack operation may raise: an acknowledgement failure or a missing
 * destination. Each call builds a new Guava ImmutableSet, so callers cannot modify the returned
 * set.
 */
package com.garletia.extension.mq.internal.error;

import com.google.common.collect.ImmutableSet;
import com.garletia.extension.mq.api.exception.AnypointMQError;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class AnypointMQAckErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(AnypointMQError.ACKING)
        .add(AnypointMQError.DESTINATION_NOT_FOUND)
        .build();
  }
}
