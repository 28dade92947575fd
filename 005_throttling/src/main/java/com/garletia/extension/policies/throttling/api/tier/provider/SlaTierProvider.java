/*
 * Base for tier providers that draw tiers from API contracts held by a ContractService. initialise
 * gets the service from the extension configuration and registers this API for tracking, and
 * dispose unregisters it. Between those calls, tiers resolves a client's tier through the
 * subclass, maps lookup failures to module errors and records the client on the authentication
 * handler.
 */
package com.garletia.extension.policies.throttling.api.tier.provider;

import com.garletia.extension.policies.throttling.api.response.ForbiddenClient;
import com.garletia.extension.policies.throttling.api.response.UnknownAPI;
import com.garletia.extension.policies.throttling.api.tier.selector.ClientSelector;
import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.sdk.connector.ExtensionConfiguration;
import com.garletia.extension.policies.throttling.sdk.connector.tier.ThrottlingSecurityProvider;
import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.security.ClientAuthentication;
import com.garletia.mule.runtime.gw.api.security.ClientAuthenticationBuilder;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("sla")
public abstract class SlaTierProvider extends TierProvider {

    /**
     * Both track and untrack use this description, so the two calls must pass the same value.
     */
    public static final String TRACKER_DESCRIPTION = "THROTTLING/RATELIMIT";

    private static final Logger LOGGER = LoggerFactory.getLogger(SlaTierProvider.class);

    @Parameter
    @Optional(defaultValue = "${apiId}")
    private Long apiId;
    /**
     * Not a parameter. It is set by initialise or by the two-argument constructor; with the
     * default constructor it stays null until initialise runs.
     */
    private ContractService contractService;

    public SlaTierProvider() {
        super(new ArrayList<>());
    }

    public SlaTierProvider(Long apiId, ContractService contractService) {
        // Calls the default constructor so that keys starts as an empty list.
        this();

        this.apiId = apiId;
        this.contractService = contractService;
    }

    @Override
    public void initialise(ExtensionConfiguration configuration) {
        this.contractService = configuration.contractService();
        // Must run before tiers or dispose, because both use the service.
        this.contractService.track(apiKey(), TRACKER_DESCRIPTION);
    }

    @Override
    public void dispose() {
        this.contractService.untrack(apiKey(), TRACKER_DESCRIPTION);
    }

    @Override
    public Tier tiers(Selector selector, AuthenticationHandler authenticationHandler) {
        // Only a ClientSelector carries the id and secret that a contract lookup needs, so any
        // other selector raises IllegalArgumentException.
        if (!(selector instanceof ClientSelector)) {
            throw new IllegalArgumentException("An SLA Tier Configuration must use a Client Selector");
        }

        ClientSelector clientSelector = (ClientSelector) selector;
        Tier tier;
        try {
            tier = tier(clientSelector);
        } catch (ForbiddenClientException e) {
            LOGGER.debug("Invalid client id or secret");
            throw new ForbiddenClient(clientSelector.getId(), apiKey());
        } catch (UnknownAPIException e) {
            ApiKey apiKey = apiKey();
            LOGGER.debug("There is no API matching: " + apiKey);
            throw new UnknownAPI(apiKey);
        }

        try {
            // The client's credentials are attached along with a copy of any properties already on
            // the current authentication, so those properties are kept.
            ClientAuthentication authentication = new ClientAuthenticationBuilder()
                    .withClientId(clientSelector.getId())
                    .withClientSecret(clientSelector.getSecret())
                    .withProperties(authenticationProperties(authenticationHandler))
                    .build();

            authenticationHandler.setAuthentication(Collections.singletonList(ThrottlingSecurityProvider.THROTTLING_SECURITY_PROVIDER), authentication);
        } catch (SecurityProviderNotFoundException | org.mule.runtime.api.security.SecurityException | UnknownAuthenticationTypeException e) {
            LOGGER.debug("Authentication not set for API: {}", apiKey());
        }

        return tier;
    }

    protected abstract Tier tier(ClientSelector selector) throws ForbiddenClientException, UnknownAPIException;

    protected ApiContracts api() throws UnknownAPIException {
        // Declares UnknownAPIException, which tiers maps to UnknownAPI.
        return contractService.contracts(apiKey());
    }

    private Map<String, Object> authenticationProperties(AuthenticationHandler authenticationHandler) {
        // Returns a mutable copy of the existing authentication's properties, or an empty map when
        // there is no authentication or its properties are null.
        return authenticationHandler.getAuthentication().isPresent() && authenticationHandler.getAuthentication().get().getProperties() != null
                ? new HashMap<>(authenticationHandler.getAuthentication().get().getProperties())
                : new HashMap<>();
    }

    private ApiKey apiKey() {
        // Builds a new key from apiId on each call.
        return new ApiKey(apiId);
    }
}
