/*
 * Guards one endpoint for a given selector. The tier and the id generator are resolved once from
 * the configuration at construction. Each request reuses a guardian registered under the
 * generator's master id, or has the configuration's manager create one, and then asks it for a
 * status.
 */
package com.garletia.extension.policies.throttling.guardian;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfiguration;
import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.idgenerator.IdGenerator;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import org.mule.runtime.extension.api.security.AuthenticationHandler;

public class GuardEndpoint {

  private final CerberusConfiguration configuration;
  private final Tier tier;
  private final IdGenerator<Algorithm,SingleTier> idGenerator;

  public GuardEndpoint(String id, Selector selector,
                       CerberusConfiguration configuration, AuthenticationHandler authenticationHandler) {
    this.configuration = configuration;
    tier = configuration.tiers(selector, authenticationHandler);
    idGenerator = configuration.idGenerator(id, selector, authenticationHandler);
  }

  public Status allowsRequest() {
    GuardianManager manager = configuration.guardianManager();
    // Looked up on every call rather than kept here, so the endpoint uses whatever guardian the
    // manager currently holds for this master id; creation runs only when the lookup is empty.
    Guardian guardian = manager.lookup(idGenerator.masterId())
        .orElseGet(() -> manager.createGuardian(tier, idGenerator, configuration));
    return guardian.allowsRequest();
  }

  private String compose(String id, String clientId) {
    StringBuilder sb = new StringBuilder(id);
    if(clientId != null)
      sb.append(clientId);
    return sb.toString();
  }

}
