/*
 * Declares SET_AUTHENTICATION_FAILURE, the single error type the authentication extension raises.
 */
package com.garletia.extension.policies.authentication.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Errors of the authentication extension.
 *
 */
public enum AuthenticationErrorTypes implements ErrorTypeDefinition<AuthenticationErrorTypes> {

  SET_AUTHENTICATION_FAILURE


}
