/*
 * Accumulates a multi-line, human-readable description of how one Cerberus algorithm was built.
 * Each method appends a line and returns this, so calls can be chained. toString yields the whole
 * text for logging.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.factory;

import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.persistence.configuration.PersistenceConfiguration;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;

public class CerberusFactoryLog {

    /**
     * One buffer that each method appends to and nothing clears, so the text only grows.
     */
    private final StringBuilder log;

    public CerberusFactoryLog(String algorithmType) {
        // The factories pass their display name here, such as "Rate Limit" or "Throttling".
        this.log = new StringBuilder().append("Building " + algorithmType + " Cerberus algorithm");
    }

    public CerberusFactoryLog standalone(Identity identity) {
        log.append("\nStandalone - Identity: " + identity);
        return this;
    }

    public CerberusFactoryLog  distributed(Identity identity) {
        log.append("\nDistributed - Identity: " + identity);
        return this;
    }

    public CerberusFactoryLog tier(SingleTier tier) {
        log.append("\nTier: " + tier);
        return this;
    }

    public CerberusFactoryLog persistence(PersistenceConfiguration configuration, State lastKnownState) {
        // Both values go through string concatenation, so a null last known state prints as
        // "null".
        log.append("\nPersistence enabled - frequency: " + configuration.frequency() + "\nLast known persistent state: " + lastKnownState);
        return this;
    }

    public CerberusFactoryLog rollingFrame() {
        log.append("\nSliding window enabled");
        return this;
    }

    public CerberusFactoryLog fatalError(String error) {
        // The error text is appended without a leading line break, so it continues the last line
        // written.
        log.append(error);
        return this;
    }

    @Override
    public String toString() {
        return log.toString();
    }
}
