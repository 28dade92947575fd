/*
 * Declares the error types the nack operation may raise: a negative-acknowledgement failure or a
 * missing destination. Each call returns a newly built immutable Guava set.
 */
package com.garletia.extension.mq.internal.error;

import com.google.common.collect.ImmutableSet;
import com.garletia.extension.mq.api.exception.AnypointMQError;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class AnypointMQNackErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(AnypointMQError.NACKING)
        .add(AnypointMQError.DESTINATION_NOT_FOUND)
        .build();
  }
}
