/*
 * Module exception that tags a failure to set authentication with the SET_AUTHENTICATION_FAILURE
 * error type and a fixed message. The second constructor also keeps the cause, as it is used when
 * the handler rejects an authentication.
 */
package com.garletia.extension.policies.authentication.exceptions;

import com.garletia.extension.policies.authentication.error.AuthenticationErrorTypes;

import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Exception thrown when the authentication can't be set.
 *
 */
public class SetAuthenticationFailureException extends ModuleException {

  private static final long serialVersionUID = 4392666009589363912L;

  public SetAuthenticationFailureException() {
    super("Failure trying to set authentication", AuthenticationErrorTypes.SET_AUTHENTICATION_FAILURE);
  }

  public SetAuthenticationFailureException(Exception e) {
    super("Failure trying to set authentication", AuthenticationErrorTypes.SET_AUTHENTICATION_FAILURE,
          e);
  }

}
