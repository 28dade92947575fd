/*
 * Reports to the Mule extension framework every error type the throttling policy can raise,
 * gathered into a new set on each call.
 */
package com.garletia.extension.policies.throttling.sdk.error;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Provides the list of all the possible throttling policy errors
 */
public class ThrottlingErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // Each of the four ThrottlingError constants is added by hand, so a constant added to the enum
    // shows up here only if it is also added below.
    Set<ErrorTypeDefinition> errorTypes = new HashSet<>();
    errorTypes.add(ThrottlingError.QUOTA_EXCEEDED);
    errorTypes.add(ThrottlingError.FORBIDDEN_CLIENT);
    errorTypes.add(ThrottlingError.UNKNOWN_API);
    errorTypes.add(ThrottlingError.QUEUING_LIMIT_REACHED);
    return errorTypes;
  }
}
