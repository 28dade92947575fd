/*
 * Builds a subscriber that pulls messages from a destination on a schedule. createSubscriber first
 * checks fetchSize, then sets up a default schedule if none was configured. Next it creates a
 * single-task executor named after the subscriber. Finally it passes these, together with a
 * listener that wraps the flow callback, to a PollingSubscriber. The default schedule is stored in
 * the factory's own field, so it stays in place for any later call on the same instance.
 */
package com.garletia.extension.mq.api.source;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.internal.FlowProcessingTracker;
import com.garletia.extension.mq.internal.PollingSubscriber;
import com.garletia.extension.mq.internal.server.ExtensionMessageListener;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.internal.Destination;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.source.scheduler.FixedFrequencyScheduler;
import org.mule.runtime.core.api.source.scheduler.Scheduler;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Alias("polling")
@DisplayName("Polling")
public class PollingTypeSubscriberFactory implements SubscriberFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(PollingTypeSubscriberFactory.class);
  /**
   * Used only when no scheduling strategy is configured: the default polls every 1000
   * milliseconds, and the first run starts 1000 milliseconds after start-up.
   */
  private static final long DEFAULT_FREQUENCY = 1000;
  private static final long DEFAULT_START_DELAY = 1000;
  /**
   * An exclusive upper bound, so the valid fetchSize values are 1 through 10.
   */
  private static final int MAX_FETCH_SIZE = 11;
  private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

  /**
   * The default of 10 is the largest allowed value; the range is checked only when
   * createSubscriber runs, not when the parameter is bound.
   */
  @Parameter
  @Summary("Sets the maximum amount of messages to be fetched on each polling execution, in range from 1 to 10 messages")
  @Optional(defaultValue = "10")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private int fetchSize;

  @Parameter
  @Summary("Configures the scheduler that triggers the polling")
  @ParameterDsl(allowReferences = false)
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private Scheduler schedulingStrategy;

  public PollingTypeSubscriberFactory() {
  }

  public Scheduler getSchedulingStrategy() {
    return schedulingStrategy;
  }

  public void setSchedulingStrategy(Scheduler schedulingStrategy) {
    this.schedulingStrategy = schedulingStrategy;
  }

  @Override
  public MQSubscriber createSubscriber(String subscriberName, Destination destination, SubscriberAckMode ackMode,
                                       long ackTimeout, MQCircuitBreaker circuitBreaker,
                                       SchedulerService schedulerService,
                                       SourceCallback<InputStream, AnypointMQMessageAttributes> callback,
                                       int primaryRegionStatusCheckIntervalMs, int fallbackMessagesCheckIntervalMs,
                                       boolean fallbackFeatureSystemPropertyEnabled,
                                       FlowProcessingTracker flowProcessingTracker) {
    LOGGER.debug("Enabling fixed polling for: " + subscriberName);

    // For example, a fetchSize of 0 or 11 fails this check, and the message reports the configured
    // value; a fetchSize of 1 or 10 passes.
    Preconditions.checkArgument(fetchSize > 0 && fetchSize < MAX_FETCH_SIZE,
                                String.format("Invalid 'fetchSize' configuration for PollingSubscriber. Valid range is from 1 to 10, "
                                    + "but was configured with %s", fetchSize));

    // This must run before the subscriber is built, so that the strategy handed to it is never
    // null.
    initialiseStrategy();

    // The executor allows at most one task at a time and does not allow waiting, so polling runs
    // for this subscriber cannot overlap on it.
    org.mule.runtime.api.scheduler.Scheduler executor = schedulerService.customScheduler(SchedulerConfig.config()
        .withName(subscriberName)
        .withMaxConcurrentTasks(1)
        .withWaitAllowed(false));

    // The listener gets the same ack mode and destination as the subscriber, and both share one
    // flow processing tracker.
    return new PollingSubscriber(ackMode,
                                 ackTimeout,
                                 fetchSize,
                                 destination,
                                 new ExtensionMessageListener(ackMode, destination, callback, flowProcessingTracker),
                                 circuitBreaker,
                                 executor,
                                 schedulingStrategy,
                                 flowProcessingTracker,
                                 primaryRegionStatusCheckIntervalMs,
                                 fallbackMessagesCheckIntervalMs,
                                 fallbackFeatureSystemPropertyEnabled);
  }

  /**
   * Replaces the strategy only when it is null, so a configured strategy always takes precedence
   * over the fixed-frequency default.
   */
  private void initialiseStrategy() {
    if (schedulingStrategy == null) {
      FixedFrequencyScheduler strategy = new FixedFrequencyScheduler();
      strategy.setTimeUnit(DEFAULT_TIME_UNIT);
      strategy.setFrequency(DEFAULT_FREQUENCY);
      strategy.setStartDelay(DEFAULT_START_DELAY);
      this.schedulingStrategy = strategy;
    }
  }
}
