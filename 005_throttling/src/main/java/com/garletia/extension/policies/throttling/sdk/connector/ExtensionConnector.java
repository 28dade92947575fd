/*
 * Declares the throttling Mule extension. It binds ExtensionConfiguration as its configuration and
 * lists the concrete types the runtime may use for abstract parameters. It exports GuardianManager
 * and QuotaExceeded beyond the extension and takes its error types from ThrottlingError. The class
 * has no body; all its behaviour comes from the annotations.
 */
package com.garletia.extension.policies.throttling.sdk.connector;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.response.QuotaExceeded;
import com.garletia.extension.policies.throttling.api.tier.provider.ClientIdSlaTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.ClientSlaTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.ExplicitTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.TierProvider;
import com.garletia.extension.policies.throttling.api.tier.selector.ClientSelector;
import com.garletia.extension.policies.throttling.api.tier.selector.KeySelector;
import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.sdk.error.ThrottlingError;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Export;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.SubTypeMapping;
import org.mule.runtime.extension.api.annotation.SubTypesMapping;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

@Extension(name = "throttling")
@Configurations(ExtensionConfiguration.class)
@SubTypesMapping(
        {
                // A Tier parameter can only be a SingleTier. A TierProvider is one of the three
                // SLA or explicit providers, and a Selector is either a key or a client selector.
                // A new implementation must be listed here to be usable as these parameters.
                @SubTypeMapping( baseType = Tier.class, subTypes = SingleTier.class),
                @SubTypeMapping( baseType = TierProvider.class, subTypes = {ClientSlaTierProvider.class, ClientIdSlaTierProvider.class, ExplicitTierProvider.class}),
                @SubTypeMapping( baseType = Selector.class, subTypes = {KeySelector.class, ClientSelector.class})
        }
)
@Export( classes = {GuardianManager.class, QuotaExceeded.class})
@ErrorTypes(ThrottlingError.class)
public class ExtensionConnector {
}
