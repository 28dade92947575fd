/*
 * Holds the injected runtime services and user parameters of a throttling extension config, and
 * lazily builds two guardian configurations from them. The throttling configuration is backed by a
 * CPU-light scheduler. The rate-limit configuration also gets the cluster, lock, time and object
 * store services. The operations call throttling() or rateLimit() on each request; each method
 * builds its configuration once and then reuses it. initialise prepares the tier provider and
 * registers the throttling security provider. dispose releases the tier provider and whichever
 * configurations were built.
 */
package com.garletia.extension.policies.throttling.sdk.connector;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.tier.provider.TierProvider;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.ratelimit.RateLimitConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.throttling.ThrottlingConfiguration;
import com.garletia.extension.policies.throttling.sdk.connector.tier.ThrottlingSecurityProvider;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.time.TimeSupplier;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Operations(ExtensionOperations.class)
@Configuration(name = "config")
public class ExtensionConfiguration implements Initialisable, Disposable {

    /**
     * Volatile, so a thread that sees a non-null value in the unsynchronised first check also sees
     * a fully constructed object. Both fields stay null until first requested.
     */
    private volatile RateLimitConfiguration rateLimitConfig;
    private volatile ThrottlingConfiguration throttlingConfig;

    /**
     * Null when the runtime offers no cluster manager; it is passed on unchanged to the rate-limit
     * configuration.
     */
    private ClusterManager clusterManager;
    @Inject
    protected SchedulerService schedulerService;

    @Inject
    private ContractService contractService;
    @Inject
    private GuardianManager guardianManager;
    @Inject
    private MuleContext muleContext;

    @Inject
    @Named("_muleObjectStoreManager")
    private ObjectStoreManager objectStoreManager;

    @Inject
    @Named("_muleLocalObjectStoreManager")
    private ObjectStoreManager localObjectStoreManager;

    @Inject
    private LockFactory lockFactory;

    @Inject
    private TimeSupplier timeSupplier;

    @Parameter
    private boolean clusterizable;

    @Parameter
    private TierProvider tierProvider;

    /**
     * Optional, so it may be null; it is handed unchanged to the throttling configuration.
     */
    @Parameter
    @Optional
    private Long queuingLimit;

    public ExtensionConfiguration() {
    }

    /**
     * Sets the context and parameters directly. Injected services such as the scheduler service
     * and guardian manager remain null unless injected afterwards, and throttling() needs the
     * scheduler service.
     */
    public ExtensionConfiguration(MuleContext muleContext, TierProvider tierProvider, boolean clusterizable, Long queuingLimit) {
        this();
        this.muleContext = muleContext;
        this.tierProvider = tierProvider;
        this.clusterizable = clusterizable;
        this.queuingLimit = queuingLimit;
    }

    public ThrottlingConfiguration throttling() {
        if (throttlingConfig == null) {
            // The lock is on the class, not the instance, so creation is serialised across every
            // instance. The second null check stops a thread that waited from building a second
            // configuration.
            synchronized (ExtensionConfiguration.class) {
                if (throttlingConfig == null) {
                    // Taken only when the configuration is first built, so one scheduler serves it
                    // for its whole life.
                    final Scheduler throttlingScheduler = schedulerService.cpuLightScheduler();
                    throttlingConfig = new ThrottlingConfiguration(muleContextId(), queuingLimit, guardianManager,
                            tierProvider, throttlingScheduler);
                }
            }
        }
        return throttlingConfig;
    }

    public RateLimitConfiguration rateLimit() {
        if (rateLimitConfig == null) {
            synchronized (ExtensionConfiguration.class) {
                if (rateLimitConfig == null) {
                    rateLimitConfig = new RateLimitConfiguration(muleContextId(), guardianManager,
                            tierProvider, clusterizable, clusterManager, lockFactory, timeSupplier, objectStoreManager, localObjectStoreManager, schedulerService);
                }
            }
        }
        return rateLimitConfig;
    }

    public ContractService contractService() {
        return contractService;
    }

    public MuleContext muleContext() {
        return muleContext;
    }

    @Override
    public void initialise() {
        tierProvider.initialise(this);

        // Checked by name so that several configurations in one context register the provider only
        // once.
        if(!isProviderPresent(muleContext, ThrottlingSecurityProvider.THROTTLING_SECURITY_PROVIDER)) {
            muleContext.getSecurityManager()
                    .addProvider(new ThrottlingSecurityProvider());
        }
    }

    @Override
    public void dispose() {
        tierProvider.dispose();

        // The null checks skip configurations never requested, since they are built only on first
        // use.
        if(this.throttlingConfig != null) {
            throttlingConfig.dispose();
        }

        if(this.rateLimitConfig != null) {
            this.rateLimitConfig.dispose();
        }
    }

    @Inject
    @Named("_muleClusterManager")
    public void setClusterManager(java.util.Optional<ClusterManager> clusterManager) {
        this.clusterManager = clusterManager.orElse(null);
    }

    private String muleContextId() {
        // This configuration id is given to each guardian configuration built above.
        return muleContext.getConfiguration().getId();
    }

    private boolean isProviderPresent(MuleContext muleContext, String providerName) {
        return muleContext.getSecurityManager().getProviders().stream()
                .anyMatch(provider -> provider.getName().equals(providerName));
    }
}
