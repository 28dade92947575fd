/*
 * SLA tier provider, configured as validate-client-id, that resolves the tier from the client id
 * alone and checks no secret. Its lookup failures propagate to SlaTierProvider.tiers, which turns
 * them into module errors.
 */
package com.garletia.extension.policies.throttling.api.tier.provider;

import com.garletia.extension.policies.throttling.api.tier.selector.ClientSelector;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import org.mule.runtime.extension.api.annotation.Alias;

@Alias("validate-client-id")
public class ClientIdSlaTierProvider extends SlaTierProvider {

    @Override
    protected Tier tier(ClientSelector selector) throws ForbiddenClientException, UnknownAPIException {
        return api().sla(selector.getId());
    }

}
