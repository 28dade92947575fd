/*
 * Declares the error types for a subscriber: consuming, missing destination and acking. It matches
 * the consume provider's set except that it leaves out TIMEOUT, and each call builds a new
 * immutable set.
 */
package com.garletia.extension.mq.internal.error;

import com.google.common.collect.ImmutableSet;
import com.garletia.extension.mq.api.exception.AnypointMQError;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class AnypointMQSubscriberErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(AnypointMQError.CONSUMING)
        .add(AnypointMQError.DESTINATION_NOT_FOUND)
        .add(AnypointMQError.ACKING)
        .build();
  }
}
