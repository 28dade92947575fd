/*
 * Message source for the Mule runtime that subscribes to one queue and hands each received message
 * to the owning flow. onStart checks the queue name, resolves the destination through a new
 * connection, sets up an optional named circuit breaker and builds an AnypointMQServer that
 * delivers to the saved callback, sized by the flow's max concurrency. When a flow run ends,
 * onSuccess or onError reports to the circuit breaker and, in AUTO mode, acks or nacks using
 * message, destination and ack mode read from context variables. The volatile fields server,
 * isRunning and sourceCallback are shared with reconnect and with asynchronous ack/nack observers.
 * Failures that belong to a replaced or stopped server are only logged at debug level.
 */
package com.garletia.extension.mq.internal.source;

import static com.garletia.extension.mq.api.modes.SubscriberAckMode.AUTO;
import static com.garletia.extension.mq.internal.ConnectivityErrors.isConnectionFailure;
import static java.lang.String.format;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.circuit.CircuitBreakerConfiguration;
import com.garletia.extension.mq.api.exception.MQAckException;
import com.garletia.extension.mq.api.exception.MQDestinationNotFoundException;
import com.garletia.extension.mq.api.exception.MQNackException;
import com.garletia.extension.mq.api.modes.SubscriberAckMode;
import com.garletia.extension.mq.api.source.PrefetchTypeSubscriberFactory;
import com.garletia.extension.mq.api.source.SubscriberFactory;
import com.garletia.extension.mq.internal.FlowProcessingTracker;
import com.garletia.extension.mq.internal.config.SubscriberConfig;
import com.garletia.extension.mq.internal.connection.AnypointMQConnection;
import com.garletia.extension.mq.internal.error.AnypointMQSubscriberErrorTypeProvider;
import com.garletia.extension.mq.internal.server.AnypointMQServer;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.circuit.impl.NoOpCircuitBreaker;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.extension.mq.internal.fallback.FallbackSystemProperties;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.connectivity.Reconnectable;
import org.mule.runtime.extension.api.runtime.connectivity.ReconnectionCallback;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;

@MediaType(value = "*/*", strict = false)
@Alias("subscriber")
@Throws(AnypointMQSubscriberErrorTypeProvider.class)
public class AnypointMQSource extends Source<InputStream, AnypointMQMessageAttributes> implements Reconnectable {

  /**
   * Display order of the parameters in the configuration UI; not used at runtime.
   */
  private static final int FIRST_ORDER      = 1;
  private static final int SECOND_ORDER     = 2;
  private static final int THIRD_ORDER      = 3;
  private static final int FOURTH_ORDER     = 4;
  private static final int FIFTH_ORDER      = 5;
  private static final int SIXTH_ORDER      = 6;
  /**
   * Used when the owning flow's max concurrency cannot be found or read.
   */
  private static final int DEFAULT_MAX_CONCURRENCY = 1;

  /**
   * Keys of the callback context variables; onSuccess and onError need all three, and each getter
   * throws IllegalStateException when one is missing.
   */
  public static final String ACK_MODE_CTX_VAR         = "ACKNOWLEDGEMENT_MODE";
  public static final String DESTINATION_CTX_VAR      = "DESTINATION";
  public static final String MESSAGE_CTX_VAR          = "MESSAGE";

  private static final Logger LOGGER = getLogger(AnypointMQSource.class);

  /**
   * Filled with the root container name, e.g. flow "orders" gives "_MQ_Subscriber_orders"; the
   * result is both the server name and the default circuit name.
   */
  private static final String SOURCE_NAME_MASK = "_MQ_Subscriber_%s";

  /**
   * Shared do-nothing breaker, so the notify methods can call circuitBreaker without a null check
   * when no circuit is configured.
   */
  private static final MQCircuitBreaker NO_OP_CIRCUIT = new NoOpCircuitBreaker();

  @Parameter
  @Expression(NOT_SUPPORTED)
  @DisplayName("Queue")
  @Summary("The name of the Queue from which messages will be retrieved")
  @Placement(order = FIRST_ORDER)
  private String destination;

  /**
   * When omitted, NullSafe supplies a PrefetchTypeSubscriberFactory instead of null.
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @Optional
  @NullSafe(defaultImplementingType = PrefetchTypeSubscriberFactory.class)
  @Summary("The strategy to be used when subscribing for messages in the Queue")
  @Placement(order = SECOND_ORDER)
  private SubscriberFactory subscriberType;

  @Parameter
  @Expression(NOT_SUPPORTED)
  @Summary("Acknowledgement mode to use for the messages retrieved")
  @Placement(order = THIRD_ORDER)
  @Optional(defaultValue = "AUTO")
  private SubscriberAckMode acknowledgementMode;

  /**
   * Read together with acknowledgementTimeoutUnit; both pass unchanged into SubscriberConfig.
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  @Summary("Duration that a message is held by a consumer waiting for an ACK or NACK, before returning to the Queue for redelivery")
  @Placement(order = FOURTH_ORDER)
  @Optional(defaultValue = "0")
  private long acknowledgementTimeout;

  @Parameter
  @Expression(NOT_SUPPORTED)
  @Summary("Time unit to be used in the acknowledgementTimeout configuration")
  @Placement(order =  FIFTH_ORDER)
  @Optional(defaultValue = "MILLISECONDS")
  private TimeUnit acknowledgementTimeoutUnit;

  /**
   * When null, circuitBreaker stays the no-op instance.
   */
  @Parameter
  @Optional
  @Alias("circuitBreaker")
  @Expression(NOT_SUPPORTED)
  @ParameterDsl(allowReferences = true)
  @Placement(order = SIXTH_ORDER, tab = Placement.ADVANCED_TAB)
  private CircuitBreakerConfiguration circuitBreakerConfig;

  @Connection
  private ConnectionProvider<AnypointMQConnection> connectionProvider;

  @Inject
  private MQCircuitsManager circuitsManager;

  @Inject
  private SchedulerService schedulerService;

  @Inject
  private ConfigurationComponentLocator componentLocator;

  /**
   * Must be set before onStart, since startServer and getMaxConcurrency read its root container
   * name.
   */
  private ComponentLocation componentLocation;

  /**
   * Replaced only when circuitBreakerConfig is present; the replacement is kept across reconnects.
   */
  private MQCircuitBreaker circuitBreaker = NO_OP_CIRCUIT;

  /**
   * Replaced on every startServer; ack/nack observers compare against it to tell whether their
   * failure belongs to the current server.
   */
  private volatile AnypointMQServer server;

  /**
   * True only between a successful server.start and the next stop or reconnect; errors seen while
   * false are logged at debug level only.
   */
  private volatile boolean isRunning;

  // Saved for reconnect() so a rebuilt server can resume delivering to the runtime.
  private volatile SourceCallback<InputStream, AnypointMQMessageAttributes> sourceCallback;

  /**
   * Read once when the class loads; later changes to the property have no effect.
   */
  private final static boolean FALLBACK_FEATURE_SYSTEM_PROPERTY_ENABLED =  FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled();

  @Override
  public void onStart(SourceCallback<InputStream, AnypointMQMessageAttributes> callback) throws ConnectionException {
    // Saved before the name check so reconnect and signalIfConnectionException can use it.
    sourceCallback = callback;
    // With the feature on, a queue such as "orders_fb" is refused here before any connection is
    // opened.
    if(FALLBACK_FEATURE_SYSTEM_PROPERTY_ENABLED && destination.endsWith("_fb")){
      throw new IllegalArgumentException("Using fallback queue directly is not supported");
    }
      startServer(callback);
  }

  private void startServer(SourceCallback<InputStream, AnypointMQMessageAttributes> callback) throws ConnectionException {
    String subscriberName = format(SOURCE_NAME_MASK, componentLocation.getRootContainerName());
    // Must run before the server is built because the server receives the breaker; on reconnect
    // the same name and configuration return the already registered circuit.
    initialiseCircuitBreaker(subscriberName);
    // Opens a connection from the provider; a missing queue surfaces as
    // MQDestinationNotFoundException.
    Destination courierDestination = getDestination();

    server = new AnypointMQServer(
        new SubscriberConfig(acknowledgementMode, acknowledgementTimeout, acknowledgementTimeoutUnit, subscriberType),
        courierDestination,
        callback,
        circuitBreaker,
        subscriberName,
        schedulerService,
        getMaxConcurrency());

    server.start();
    // Set only after start returns, so a failing start leaves the source marked as not running.
    isRunning = true;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Stops the current server, if any, and starts a new one with the saved source callback.
   */
  @Override
  public void reconnect(ConnectionException exception, ReconnectionCallback reconnectionCallback) {
    LOGGER.debug("Source requested to reconnect", exception);
    try {
      // Cleared before stopping so late ack/nack failures from the old server are treated as
      // stale.
      isRunning = false;
      if (server != null) {
        server.stop();
      }
      startServer(sourceCallback);
    } catch (Exception e) {
      // Any failure, including a missing destination, is wrapped as a ConnectionException and
      // returned to the runtime; success is reported only after the new server has started.
      LOGGER.error("Failed to reconnect Anypoint MQ subscriber", e);
      reconnectionCallback.failed(new ConnectionException(e));
      return;
    }
    reconnectionCallback.success();
  }

  /**
   * Looks up the root container as a global component; a Flow gives its maxConcurrency, while a
   * missing or non-flow component or any lookup exception gives 1.
   */
  private int getMaxConcurrency() {
    try {
      return componentLocator.find(Location.builder().globalName(componentLocation.getRootContainerName()).build())
          .filter(component -> component instanceof Flow)
          .map(component -> ((Flow) component).getMaxConcurrency()).orElse(DEFAULT_MAX_CONCURRENCY);
    } catch (Exception e) {
      LOGGER.warn("Unable to resolve maxConcurrency for '{}', defaulting to {}. Cause: {}", componentLocation.getRootContainerName(), DEFAULT_MAX_CONCURRENCY, e.getMessage());
      return DEFAULT_MAX_CONCURRENCY;
    }
  }

  private Destination getDestination() throws ConnectionException {
    try {
      return connectionProvider.connect().getDestination(destination);
    } catch (ResourceNotFoundException e) {
      throw new MQDestinationNotFoundException(format("Failed to subscribe on destination '%s'. Such destination does not exist in the configured environment", destination));
    }
  }

  /**
   * Rejects a threshold or trip timeout of 0 or less, e.g. threshold 0 throws
   * IllegalArgumentException before any server is built.
   */
  private void initialiseCircuitBreaker(String subscriberName) {
    if (circuitBreakerConfig != null) {
      if (circuitBreakerConfig.getErrorsThreshold() <= 0) {
        String msg = format("Circuit's errors threshold `%s` cannot be 0 or less", circuitBreakerConfig.getErrorsThreshold());
        throw new IllegalArgumentException(msg);
      }
      if (circuitBreakerConfig.getTripTimeout() <= 0) {
        String msg = format("Circuit's trip timeout `%s` cannot be 0 or less", circuitBreakerConfig.getTripTimeout());
        throw new IllegalArgumentException(msg);
      }

      this.circuitBreaker = circuitsManager.getOrCreateCircuit(circuitBreakerConfig, subscriberName);
    }
  }

  @Override
  public void onStop() {
    LOGGER.debug("Source requested to stop");
    if (server != null) {
      isRunning = false;
      server.stop();
    }
  }

  @OnSuccess
  public void onSuccess(SourceCallbackContext callbackContext) throws Exception {
    try {
      notifyCircuitSuccess();
      if (!AUTO.equals(getAckMode(callbackContext))) {
        return;
      }

      Destination destination = getDestination(callbackContext);
      AnypointMQMessage message = getMessage(callbackContext);
      Lock ackLock = new Lock(message);
      // Selects whether the ack or nack goes to the fallback queue instead of the primary one.
      boolean publishedToFallbackDestination = message.getPublishedToFallback();
      try {
        doAck(destination, ackLock, publishedToFallbackDestination);
      } catch (Exception e) {
        doNack(destination, ackLock, publishedToFallbackDestination);
      }
    } finally {
      notifyFlowComplete();
    }
  }

  @OnError
  public void onError(org.mule.runtime.api.message.Error error, SourceCallbackContext callbackContext) {
    try {
      notifyCircuitError(error);
      if (!AUTO.equals(getAckMode(callbackContext))) {
        return;
      }

      Destination destination = getDestination(callbackContext);
      AnypointMQMessage message = getMessage(callbackContext);
      doNack(destination, new Lock(message), message.getPublishedToFallback());
    } finally {
      notifyFlowComplete();
    }
  }

  /**
   * Signals the server's FlowProcessingTracker that a message has finished processing.
   */
  private void notifyFlowComplete() {
    // Either may be null, e.g. before the first start, in which case nothing is reported.
    if (server != null) {
      FlowProcessingTracker tracker = server.getFlowProcessingTracker();
      if (tracker != null) {
        tracker.onMessageCompleted();
      }
    }
  }

  private void notifyCircuitSuccess() {
    LOGGER.debug("Notify Circuit SUCCESS");
    circuitBreaker.onSuccess();
  }

  private void notifyCircuitError(org.mule.runtime.api.message.Error error) {
    // Builds the failure key, e.g. namespace "MULE" and identifier "EXPRESSION" give
    // "MULE:EXPRESSION"; a null error gives "UNKNOWN".
    String type = resolveErrorName(error);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Notify Circuit ERROR: {}", type);
      if (error != null) {
        LOGGER.debug("Error Cause: ", error.getCause());
      } else {
        LOGGER.debug("Error Cause: 'UNKNOWN' - Error was 'null'");
      }
    }
    circuitBreaker.onFailure(type);
  }

  private String resolveErrorName(org.mule.runtime.api.message.Error error) {
    return error != null ? (error.getErrorType().getNamespace() + ":" + error.getErrorType().getIdentifier()) : "UNKNOWN";
  }

  /**
   * Captures the server at issue time; an asynchronous failure is logged as an error, may trigger
   * reconnection and is rethrown as MQAckException only while running and that server is still
   * current.
   */
  private void doAck(final Destination destination, final Lock ackLock, boolean publishedToFallbackDestination) {
    LOGGER.debug("Doing a ACK on destination '{}' with lockId '{}'", destination.getName(publishedToFallbackDestination), ackLock.getLockId());
    final AnypointMQServer issuingServer = server;
    destination.ack(ackLock, publishedToFallbackDestination)
        .subscribe(new CourierObserver<MessageIdResult>() {

          @Override
          public void onSuccess(MessageIdResult successValue) {}

          @Override
          public void onError(Throwable e) {
            String msg = format("Failed to do AUTO 'ACK' on the message with id '%s' on destination '%s': %s", ackLock.getMessageId(), destination.getName(publishedToFallbackDestination), e.getMessage());
            if (isRunning && issuingServer == server) {
              LOGGER.error(msg, e);
              signalIfConnectionException(e);
              throw new MQAckException(msg, e);
            } else {
              LOGGER.debug(msg);
            }
          }
        });
  }

  /**
   * Same stale-server rule as doAck, and additionally any synchronous exception is logged here so
   * it never escapes onSuccess or onError.
   */
  private void doNack(final Destination destination, final Lock ackLock, boolean publishedToFallbackDestination) {
    LOGGER.debug("Doing a NACK on destination '{}' with lockId '{}'", destination.getName(publishedToFallbackDestination), ackLock.getLockId());
    final AnypointMQServer issuingServer = server;
    try {
      destination.nack(ackLock,publishedToFallbackDestination)
          .subscribe(new CourierObserver<MessageIdResult>() {

            @Override
            public void onSuccess(MessageIdResult successValue) {}

            @Override
            public void onError(Throwable e) {
              String msg = format("Failed to do AUTO 'NACK' on the message with id '%s' on destination '%s': %s", ackLock.getMessageId(), destination.getName(publishedToFallbackDestination), e.getMessage());
              if (isRunning && issuingServer == server) {
                LOGGER.error(msg, e);
                signalIfConnectionException(e);
                throw new MQNackException(msg, e);
              } else {
                LOGGER.debug(msg);
              }
            }
          });
    } catch (Exception e) {
      LOGGER.error("An error occurred while trying to perform an AUTO 'NACK' on message with id '{}' on destination '{}': {}", ackLock.getMessageId(), destination.getName(publishedToFallbackDestination), e.getMessage(), e);
    }
  }

  /**
   * Only connectivity failures, and only once a callback has been saved, ask the runtime to
   * reconnect.
   */
  private void signalIfConnectionException(Throwable e) {
    if (isConnectionFailure(e) && sourceCallback != null) {
      LOGGER.debug("Connectivity error on ack/nack path; signalling runtime to reconnect: {}", e.getMessage());
      sourceCallback.onConnectionException(new ConnectionException(e));
    }
  }

  private AnypointMQMessage getMessage(SourceCallbackContext callbackContext) {
    return callbackContext.<AnypointMQMessage>getVariable(MESSAGE_CTX_VAR)
        .orElseThrow(() -> new IllegalStateException("Missing 'Message' information on callback"));
  }

  private Destination getDestination(SourceCallbackContext callbackContext) {
    return callbackContext.<Destination>getVariable(DESTINATION_CTX_VAR)
        .orElseThrow(() -> new IllegalStateException("Missing 'Destination' information on callback"));
  }

  private SubscriberAckMode getAckMode(SourceCallbackContext callbackContext) {
    return callbackContext.<SubscriberAckMode>getVariable(ACK_MODE_CTX_VAR)
        .orElseThrow(() -> new IllegalStateException("Missing 'Acknowledgment Mode' information on callback"));
  }

}
