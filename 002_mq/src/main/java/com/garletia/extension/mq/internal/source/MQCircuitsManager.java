/*
 * Registry of circuit breakers keyed by name, so subscribers that use the same name share one
 * breaker. A candidate breaker is built from the configuration and compared with any already
 * stored under that name; an equal one is reused, a different one is an error.
 */
package com.garletia.extension.mq.internal.source;

import com.garletia.extension.mq.api.circuit.CircuitBreakerConfiguration;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.circuit.impl.DefaultCircuitBreaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQCircuitsManager {

  private final Map<String, MQCircuitBreaker> circuits;

  public MQCircuitsManager() {
    this.circuits = new ConcurrentHashMap<>();
  }

  public MQCircuitBreaker getOrCreateCircuit(CircuitBreakerConfiguration circuitConfig, String fallbackName) {
    // Without an explicit name, the subscriber-derived name is used, so each flow gets its own
    // circuit.
    String circuitName = circuitConfig.getCircuitName().orElse(fallbackName);

    final MQCircuitBreaker circuit = createCircuit(circuitConfig, circuitName);
    // Locks the map so the lookup and insert happen as one step when subscribers register
    // concurrently.
    synchronized (circuits) {
      MQCircuitBreaker existingCircuit = circuits.get(circuitName);
      if (existingCircuit == null) {
        circuits.put(circuitName, circuit);
      } else {
        // Relies on the breaker's equals to decide whether two definitions match; a mismatch
        // throws IllegalArgumentException.
        if (!circuit.equals(existingCircuit)) {
          throw new IllegalArgumentException(String.format("Two definitions of a circuit with same name [%s] but different configurations have been found. Either change the name of one circuit or use a single circuit configuration", circuitName));
        }
        return existingCircuit;
      }
    }

    return circuit;
  }
/**
 * Creates a circuit breaker with the given name from the given configuration.
 */
  private MQCircuitBreaker createCircuit(CircuitBreakerConfiguration circuitConfig, String circuitName) {
    // An absent error-type filter is passed as null.
    return new DefaultCircuitBreaker(
        circuitName,
        circuitConfig.getOnErrorTypes().orElse(null),
        circuitConfig.getErrorsThreshold(),
        circuitConfig.getTripTimeout(),
        circuitConfig.getTripTimeoutUnit());
  }
}
