/*
 * Builds the throttling Guardian for one tier. It always uses the standalone builder with a
 * rolling frame, whatever the cluster setting, and never sets up persistence. The build
 * description is written at debug after the algorithm is built.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.factory.throttling;

import com.garletia.extension.policies.throttling.guardian.Guardian;
import com.garletia.extension.policies.throttling.guardian.cerberus.builder.StandaloneCerberusBuilder;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.throttling.ThrottlingConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.factory.CerberusFactory;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;

public class ThrottlingFactory extends CerberusFactory<ThrottlingConfiguration> {

    public ThrottlingFactory(ThrottlingConfiguration configuration) {
        super("Throttling", configuration);
    }

    @Override
    public Guardian create(String uniqueId, SingleTier tier) {
        // The context id serves as the node id, as in the standalone rate-limit path.
        Identity identity = identity(uniqueId, configuration.muleContextId(), configuration);
        // The log is filled before building, but it is only emitted after build returns, so a
        // failed build leaves no debug text.
        log.standalone(identity)
                .tier(tier)
                .rollingFrame();

        Guardian algorithm = new StandaloneCerberusBuilder(identity, configuration.clock())
                .requests(tier.requests(), tier.period())
                .startingAt(configuration.startingTime())
                .withRollingFrame()
                .build();

        LOGGER.debug(log.toString());

        return algorithm;
    }

}
