/*
 * Base class for factories that turn one configuration of a given type into a Guardian for a
 * single tier. Subclasses implement create. The base holds the configuration, a build log named
 * after the factory, and a shared helper that builds the Identity from an algorithm id and a node
 * id. The algorithm id joins the algorithm type, the context id, a dash and the caller's unique
 * id.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.factory;

import com.garletia.extension.policies.throttling.guardian.Guardian;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.identity.CerberusIdentity;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CerberusFactory<Configuration extends CerberusConfiguration> {

    /**
     * Static and bound to CerberusFactory.class, so every subclass logs under the base class's
     * logger name.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(CerberusFactory.class);
    /**
     * Created once per factory instance, so every create call on the same factory appends to the
     * same buffer.
     */
    protected final CerberusFactoryLog log;
    protected final Configuration configuration;

    public CerberusFactory(String factoryName, Configuration configuration) {
        this.log = new CerberusFactoryLog(factoryName);
        this.configuration = configuration;
    }

    public abstract Guardian create(String uniqueId, SingleTier tier);

    /**
     * The configuration parameter shadows the field; callers in this code pass the field itself.
     */
    protected Identity identity(String uniqueId, String nodeId, CerberusConfiguration configuration) {
        return new CerberusIdentity(createAlgorithmId(configuration, uniqueId), nodeId);
    }

    private String createAlgorithmId(CerberusConfiguration configuration, String uniqueId) {
        // Worked example: algorithmType() "A", muleContextId() "ctx" and uniqueId "u1" give
        // "Actx-u1", with the type and context id joined directly.
        return configuration.algorithmType() + configuration.muleContextId() + "-" + uniqueId;
    }
}
