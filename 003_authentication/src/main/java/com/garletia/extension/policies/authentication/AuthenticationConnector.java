package com.garletia.extension.policies.authentication;

import com.garletia.extension.policies.authentication.error.AuthenticationErrorTypes;
import com.garletia.extension.policies.authentication.exceptions.SetAuthenticationFailureException;

import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * Authentication modification extension for policies.
 *
 */
@Extension(name = "authentication")
@Operations(AuthenticationOperations.class)
@ErrorTypes(AuthenticationErrorTypes.class)
@Export(classes = {SetAuthenticationFailureException.class})
public class AuthenticationConnector {

}
