/*
 * Supplies a Mule security provider that returns whatever authentication it is given, so
 * throttling tiers using it pass security checks without any credentials being verified.
 */
package com.garletia.extension.policies.throttling.sdk.connector.tier;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.core.api.security.AbstractSecurityProvider;

/**
 * Throttling security implementation for some throttling tiers which must not perform any authentication.
 */
public class ThrottlingSecurityProvider extends AbstractSecurityProvider {

  public static final String THROTTLING_SECURITY_PROVIDER = "throttling-security-provider";

  /**
   * The no-argument constructor registers under the fixed provider name.
   */
  public ThrottlingSecurityProvider() {
    this(THROTTLING_SECURITY_PROVIDER);
  }

  public ThrottlingSecurityProvider(String name) {
    super(name);
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws org.mule.runtime.api.security.SecurityException {
    // Returns the input unchanged without checking it.
    return authentication;
  }

}
