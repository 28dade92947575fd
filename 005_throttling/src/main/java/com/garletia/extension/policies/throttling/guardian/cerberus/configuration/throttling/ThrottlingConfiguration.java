/*
 * Single-node throttling configuration that owns a queue of pending requests and a scheduler. Each
 * TaskResolver created here receives this configuration, the retry count and delay, the completion
 * callback, the guard endpoint and the shared scheduler. The queue type depends on whether a
 * queuing limit is given. dispose shuts down the queue, then stops the scheduler, which also
 * affects every TaskResolver created from this configuration.
 */
package com.garletia.extension.policies.throttling.guardian.cerberus.configuration.throttling;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.response.XRateLimitResponse;
import com.garletia.extension.policies.throttling.api.tier.provider.TierProvider;
import com.garletia.extension.policies.throttling.guardian.GuardEndpoint;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfiguration;
import com.garletia.extension.policies.throttling.guardian.cerberus.configuration.CerberusConfigurationVisitor;
import com.garletia.extension.policies.throttling.guardian.queue.BoundedRequestQueue;
import com.garletia.extension.policies.throttling.guardian.queue.RequestQueue;
import com.garletia.extension.policies.throttling.guardian.queue.TaskScheduleQueue;
import com.garletia.extension.policies.throttling.guardian.status.operation.TaskResolver;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

public class ThrottlingConfiguration extends CerberusConfiguration {

    private final TaskScheduleQueue pendingRequests;
    private final Scheduler scheduler;

    public ThrottlingConfiguration(String muleContextId, Long queuingLimit, GuardianManager guardianManager,
            TierProvider tierProvider, Scheduler scheduler) {
        super(muleContextId, guardianManager, tierProvider);
        // A null limit selects RequestQueue; any other value, including zero, is passed unchanged
        // to BoundedRequestQueue.
        this.pendingRequests = queuingLimit == null ? new RequestQueue() : new BoundedRequestQueue(queuingLimit);
        this.scheduler = scheduler;
    }

    @Override
    public <T> T accept(CerberusConfigurationVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String algorithmType() {
        return "throttling-standalone-algorithm-";
    }

    public TaskScheduleQueue pendingRequests() {
        return pendingRequests;
    }

    @Override
    public void dispose() {
        pendingRequests.shutdown();
        // shutdownNow interrupts running tasks and drops queued ones instead of waiting for them
        // to finish.
        scheduler.shutdownNow();
    }

    public TaskResolver taskResolver(long reattempts, long reattemptsDelay,
            CompletionCallback<XRateLimitResponse, Void> operation,
            GuardEndpoint guardEndpoint) {
        return new TaskResolver(this, reattempts, reattemptsDelay, operation, guardEndpoint, scheduler);
    }
}
