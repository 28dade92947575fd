package com.garletia.extension.mq.internal.config;

import static java.util.Optional.ofNullable;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Contains the circuit breaker configuration
 *
 */
public class CircuitBreakerConfiguration {

  /**
   * Name of the circuit breaker. If not informed, the name of the source is used. It when defined, the flow name and the
   * source name are used
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  private String circuitName;

  /**
   * Only message receiving errors that match any of these criteria will be taken into account for keeping track of the
   * failures. If any non matching error happens, the circuit breaker will be ignored. If not informed, all errors result in the
   * circuit breaker state update. Accepts a comma separated list of error identifiers. *Example*: ANY, MULE:RETRY_EXHAUSTED,
   * MULE:EXPRESSION, MULE:REDELIVERY_EXHAUSTED, MULE:CUSTOM. If the given list contains ANY, then any error will match and the
   * rest of the list, including ANY, will be ignored.
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  private String onErrorTypes;

  /**
   * The amount of errors that will trigger the circuit to be opened. Once the circuit is opened, the source will not consume any
   * more messages from the listening destination until the circuit is closed
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  private int errorsThreshold;

  /**
   * Amount of time (using the time unit) that the breaker will stay open. After this time expires, the source will try again to
   * consume from the messages destination. If an error happens after a retry, the time out is restarted and the circuit breaker
   * goes back to open state
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  private long tripTimeout;

  /**
   * Unit of the for the trip time out
   */
  @Parameter
  @Expression(NOT_SUPPORTED)
  @Optional(defaultValue = "MILLISECONDS")
  private TimeUnit tripTimeoutUnit;

  /**
   * @return the name of the circuit breaker, if one was defined.
   */
  public java.util.Optional<String> getCircuitName() {
    // Empty when no name was configured, so callers must fall back to a name of their own.
    return ofNullable(circuitName);
  }

  /**
   * @return the threshold for the circuit breaker to be opened
   */
  public int getErrorsThreshold() {
    // A required primitive, so the value always comes from the configuration.
    return errorsThreshold;
  }

  /**
   * @return a value that indicates when the circuit breaker will be triggered depending on the errors that happen in the
   *         processing. It can be a comma separated list of error names.
   */
  public java.util.Optional<String> getOnErrorTypes() {
    // Empty means no filter was set, so every error updates the breaker state.
    return ofNullable(onErrorTypes);
  }

  /**
   * @return the time out to consider after a failure for retrying the opening of the circuit breaker
   */
  public long getTripTimeout() {
    // Counted in the trip timeout unit, not always in milliseconds. For example, 30 with SECONDS
    // means 30000 ms.
    return tripTimeout;
  }

  /**
   * @return the time unit for the timeout
   */
  public TimeUnit getTripTimeoutUnit() {
    // Falls back to MILLISECONDS when the unit is omitted, so a bare 500 means half a second.
    return tripTimeoutUnit;
  }
}
