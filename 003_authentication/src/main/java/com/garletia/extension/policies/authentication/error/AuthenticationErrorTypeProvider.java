/*
 * Reports the errors the authentication operations may raise: a fresh set holding only
 * SET_AUTHENTICATION_FAILURE, which the operations reference through their Throws annotation.
 */
package com.garletia.extension.policies.authentication.error;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Provides the errors thrown by the authentication operations.
 *
 */
public class AuthenticationErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    Set<ErrorTypeDefinition> errorTypes = new HashSet<ErrorTypeDefinition>();
    errorTypes.add(AuthenticationErrorTypes.SET_AUTHENTICATION_FAILURE);
    return errorTypes;
  }

}
