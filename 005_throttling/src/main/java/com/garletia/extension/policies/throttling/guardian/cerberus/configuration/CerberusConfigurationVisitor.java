/*
 * Double-dispatch interface: each concrete configuration's accept calls the visit overload for its
 * own type, so a visitor supplies one result per configuration kind.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.configuration;

import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ratelimit.RateLimitConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.throttling.ThrottlingConfiguration;

public interface CerberusConfigurationVisitor<T> {

    T visit(RateLimitConfiguration rateLimitConfiguration);

    T visit(ThrottlingConfiguration throttlingConfiguration);
}
