/*
 * SLA tier provider, configured as validate-client, that checks the client id and secret before it
 * resolves the tier.
 */
package com.garletia.extension.policies.throttling.api.tier.provider;

import com.garletia.extension.policies.throttling.api.tier.selector.ClientSelector;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import org.mule.runtime.extension.api.annotation.Alias;

@Alias("validate-client")
public class ClientSlaTierProvider extends SlaTierProvider {

    public ClientSlaTierProvider() {
    }

    /**
     * Sets the fields directly. initialise still replaces the contract service with the one from
     * the extension configuration.
     */
    public ClientSlaTierProvider(Long apiId, ContractService contractService) {
        super(apiId, contractService);
    }

    @Override
    protected Tier tier(ClientSelector selector) throws ForbiddenClientException, UnknownAPIException {
        // The SLA is looked up from what validate returns and not from the raw id, so the secret
        // is checked before any tier is chosen.
        return api().sla(api().validate(selector.getId(), selector.getSecret()));
    }
}
