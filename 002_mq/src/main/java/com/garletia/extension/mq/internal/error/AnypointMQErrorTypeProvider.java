package com.garletia.extension.mq.internal.error;

import com.garletia.extension.mq.api.exception.AnypointMQError;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Returns all available error types.
 *
 */
public class AnypointMQErrorTypeProvider
    implements ErrorTypeProvider {

  /**
   * @return the available error types in the extension.
   */
  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Every AnypointMQError constant is exposed, so a newly added constant becomes a declared
    // error type with no other change.
    return Arrays.stream(AnypointMQError.values()).collect(Collectors.toSet());
  }

}
