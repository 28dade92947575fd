/*
 * Security provider that accepts every authentication unchanged: authenticate returns its
 * argument, and supports answers true for Authentication and any subtype, so authentications
 * handed to it pass through as built.
 */
package com.garletia.extension.policies.authentication.provider;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.api.security.AbstractSecurityProvider;

/**
 * Permissive security provider that accepts any authentication as it is.
 *
 */
public class PermissiveSecurityProvider extends AbstractSecurityProvider {

  public PermissiveSecurityProvider(String name) {
    super(name);
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws org.mule.runtime.api.security.SecurityException {
    return authentication;
  }

  @Override
  public boolean supports(Class<?> aClass) {
    return Authentication.class.isAssignableFrom(aClass);
  }

}
