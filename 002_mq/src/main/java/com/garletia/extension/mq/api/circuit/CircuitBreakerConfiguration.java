/*
 * Holds circuit breaker settings that can be declared as a reusable top-level element: which error
 * types count as failures, how many of them open the circuit, and how long it stays open. The
 * runtime binds the annotated fields through the no-argument constructor, and none of the
 * parameters accept expressions. The two values that may be absent are returned wrapped in
 * Optional.
 */
package com.garletia.extension.mq.api.circuit;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Anypoint MQ Circuit Breaker Configuration
 */
@Alias("circuitBreaker")
@TypeDsl(allowTopLevelDefinition = true)
public class CircuitBreakerConfiguration {

  @RefName
  private String circuitName;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The error types whose occurrence during the flow execution will count as a failure in the circuit")
  @Example("HTTP:TIMEOUT")
  private String onErrorTypes;

  /**
   * A required primitive, so it has no null state and no default value.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("How many errors, of those considered by this circuit, have to occur for the circuit to be opened")
  private int errorsThreshold;

  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("How long will the circuit remain open once the errorsThreshold is reached")
  private long tripTimeout;

  /**
   * If omitted, the unit defaults to MILLISECONDS; for example, tripTimeout 30 with SECONDS keeps
   * the circuit open for 30 seconds.
   */
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "MILLISECONDS")
  @Summary(" The time unit bound to the tripTimeout")
  private TimeUnit tripTimeoutUnit;

  /**
   * The no-argument constructor lets the runtime create the object before it sets the fields.
   */
  public CircuitBreakerConfiguration() {
  }

  public java.util.Optional<String> getCircuitName() {
    return java.util.Optional.ofNullable(circuitName);
  }

  public int getErrorsThreshold() {
    return errorsThreshold;
  }

  public java.util.Optional<String> getOnErrorTypes() {
    return java.util.Optional.ofNullable(onErrorTypes);
  }

  public long getTripTimeout() {
    return tripTimeout;
  }

  public TimeUnit getTripTimeoutUnit() {
    return tripTimeoutUnit;
  }

}
