package com.garletia.extension.policies.throttling.sdk.connector;

import com.garletia.extension.policies.throttling.api.response.RequestAccepted;
import com.garletia.extension.policies.throttling.api.response.XRateLimitResponse;
import com.garletia.extension.policies.throttling.api.tier.selector.NoSelector;
import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.guardian.GuardEndpoint;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.extension.policies.throttling.guardian.status.operation.ProcessStatistics;
import com.garletia.extension.policies.throttling.guardian.status.operation.TaskResolver;
import com.garletia.extension.policies.throttling.sdk.error.ThrottlingErrorTypeProvider;
import com.garletia.extension.policies.throttling.sdk.output.resolver.ThrottlingMetadataResolver;

import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

public class ExtensionOperations {
    private static final long NOW = 0;
    /**
     * Delay passed to the first scheduleTask call in throttle(), so the first attempt is not run
     * at once.
     */
    private static final long INITIAL_DELAY_TIME = 20L;

    /**
     * This operation receives a guard identifier, a tier selector and the
     * extension configuration.
     * If the tier selector is null, a NoSelector instance is created for
     * ensuring not null values.
     *
     * Then, the guard endpoint is created, and using it the limits are resolved and processed.
     *
     * @param id                   			the guard identifier.
     * @param tierSelector         			the tier selector.
     * @param configuration 		            the extension configuration.
     * @param authenticationHandler         the handler for authenticating the request.
     * @return                    			the accepted response of the operation.
     */
    @Throws(ThrottlingErrorTypeProvider.class)
    @OutputResolver(output = ThrottlingMetadataResolver.class)
    public XRateLimitResponse rateLimit(String id,
                                         @Optional Selector tierSelector,
                                         @Config ExtensionConfiguration configuration,
                                         AuthenticationHandler authenticationHandler){

        // Synchronous: one check runs in the caller's thread. The status passes through
        // ProcessStatistics before it is wrapped, and the result is always a RequestAccepted.
        final GuardEndpoint endpoint = new GuardEndpoint(id, orNoSelector(tierSelector), configuration.rateLimit(), authenticationHandler);
        final ProcessStatistics statistics = new ProcessStatistics();

        Status status = endpoint.allowsRequest();
        status = statistics.process(status);

        return new RequestAccepted(status);
    }

    /**
     * This operation receives a guard identifier, a tier selector and the
     * extension configuration.
     * If the tier selector is null, a NoSelector instance is created for
     * ensuring not null values.
     *
     * Then, the guard endpoint is created, and a task that resolves and
     * processes the limits is scheduled.
     *
     * @param id                   			the guard identifier.
     * @param reattempts           			the maximum number of reattempts.
     * @param reattemptsDelay      			the delay between each reattempt.
     * @param tierSelector         			the tier selector.
     * @param configuration 		            the extension configuration.
     * @param operation						the callback used to return from this operation.
     * @param authenticationHandler         the handler for authenticating the request.
     */
    @Throws(ThrottlingErrorTypeProvider.class)
    @OutputResolver(output = ThrottlingMetadataResolver.class)
    public void throttle(String id,
                         long reattempts,
                         long reattemptsDelay,
                         @Optional Selector tierSelector,
                         @Config ExtensionConfiguration configuration,
                         CompletionCallback<XRateLimitResponse, Void> operation,
                         AuthenticationHandler authenticationHandler) {
        // Non-blocking: the result reaches the caller through the completion callback, not a
        // return value. throttling() returns the same lazily built instance on both calls.
        final GuardEndpoint guardEndpoint = new GuardEndpoint(id,
                orNoSelector(tierSelector),
                configuration.throttling(),
                authenticationHandler);
        final TaskResolver taskResolver = configuration.throttling()
                .taskResolver(reattempts, reattemptsDelay, operation, guardEndpoint);
        // The resolver handles reattempts and reattemptsDelay after this first, delayed attempt.
        taskResolver.scheduleTask(INITIAL_DELAY_TIME);
    }

    /**
     * A null selector is replaced by a new NoSelector on each call, so GuardEndpoint never
     * receives null.
     */
    private Selector orNoSelector(Selector selector) {
        return selector != null ? selector : new NoSelector();
    }
}
