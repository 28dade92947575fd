/*
 * Declares the error types the publish operation may raise: a publishing failure, a missing
 * destination, or an illegal body. The last one covers the null-body check that publish performs
 * before sending.
 */
package com.garletia.extension.mq.internal.error;

import com.google.common.collect.ImmutableSet;
import com.garletia.extension.mq.api.exception.AnypointMQError;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class AnypointMQPublishErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder()
        .add(AnypointMQError.PUBLISHING)
        .add(AnypointMQError.DESTINATION_NOT_FOUND)
        .add(AnypointMQError.ILLEGAL_BODY)
        .build();
  }
}
