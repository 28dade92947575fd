/*
 * Checks the MQ subscriber source against an in-process broker. Each test publishes to a queue and
 * starts a source whose flow is a lambda. It then waits until the flow has recorded the expected
 * entries and the queue shows nothing waiting or in flight. The recording flow writes
 * "body#deliveryCount" entries into the shared seen list, and the assertions are made on that list
 * and on counters read from the broker. The tests cover acknowledgement modes, polling fetch-size
 * checks, circuit breakers, backpressure, an unknown queue and reconnection after the broker
 * restarts.
 */
package com.garletia.extension.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.circuit.CircuitBreakerConfiguration;
import com.garletia.extension.mq.api.exception.AnypointMQError;
import com.garletia.extension.mq.api.exception.MQDestinationNotFoundException;
import com.garletia.extension.mq.api.source.PrefetchTypeSubscriberFactory;
import com.garletia.extension.mq.internal.extension.AnypointMQExtension;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.extension.api.runtime.operation.Result;

class AnypointMQSourceTest extends BrokerTestSupport {

  /**
   * Flows on the source's threads write to this list while the test thread reads it in await, so
   * it is a copy-on-write list.
   */
  private final List<String> seen = new CopyOnWriteArrayList<>();

  @BeforeEach
  void startBroker() throws Exception {
    // Every test starts with the queue "orders" declared; the base class stops the broker after
    // each test.
    broker.queue("orders").start(0);
  }

  @AfterEach
  void clearBackpressure() {
    // Only the backpressure test sets this property, and clearing it after every test keeps it
    // from reaching later tests.
    System.clearProperty("anypoint.mq.subscriber.backpressure.enabled");
  }

  /**
   * A flow that records "body#deliveryCount" and fails the first delivery of a body starting with "bad".
   */
  private Consumer<Result<InputStream, AnypointMQMessageAttributes>> recording() {
    return message -> {
      String body;
      try {
        body = text(message.getOutput());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      // A first delivery has count 1, so a "bad" body fails once and passes on its redelivery with
      // count 2; without that the queue could never drain.
      int deliveryCount = message.getAttributes().get().getDeliveryCount();
      seen.add(body + "#" + deliveryCount);
      if (body.startsWith("bad") && deliveryCount == 1) {
        // A thrown exception makes the flow fail, which the tests rely on to cause nacks and to
        // feed the circuit breaker.
        throw new IllegalStateException("failed on " + body);
      }
    };
  }

  private boolean drained() {
    return drained("orders");
  }

  @Test
  void prefetchAcksAfterTheFlowAndNacksWhenItFails() throws Exception {
    publish("orders", "good", Map.of());
    publish("orders", "bad", Map.of());
    start(Map.of(), 1, recording());
    await(() -> seen.contains("bad#2") && drained());
    assertTrue(seen.contains("good#1") && seen.contains("bad#1"), seen.toString());
  }

  @Test
  void pollingTakesBatchesOfOneToTenMessages() throws Exception {
    for (int i = 0; i < 3; i++) {
      publish("orders", "m" + i, Map.of());
    }
    // With a fetch size of 10, all three messages fit in one poll.
    start(Map.of("subscriberType", polling(10)), 1, recording());
    await(() -> seen.size() == 3 && drained());

    // 0 and 11 lie just outside the accepted range of 1 to 10, and each must be refused at start
    // with an "Invalid 'fetchSize'" message.
    for (int fetchSize : new int[] {0, 11}) {
      IllegalArgumentException refused =
          assertThrows(IllegalArgumentException.class, () -> start(Map.of("subscriberType", polling(fetchSize)), 1, recording()));
      assertTrue(refused.getMessage().startsWith("Invalid 'fetchSize'"), refused.getMessage());
    }
  }

  @Test
  void manualLeavesTheMessageToTheAckOperationAndImmediateAcksBeforeTheFlow() throws Exception {
    List<String> tokens = new CopyOnWriteArrayList<>();
    publish("orders", "manual", Map.of());
    start(Map.of("acknowledgementMode", "MANUAL"), 1, message -> tokens.add(message.getAttributes().get().getAckToken()));
    await(() -> tokens.size() == 1);
    // The pause gives the source time to ack if it were going to; an inFlight count of 1
    // afterwards shows that it left the ack to the operation.
    Thread.sleep(200);
    assertEquals(1, broker.stats("orders").get("inFlight"));
    // The ack operation is given the stored token, after which the queue must be drained.
    host.<Void, Void>execute(AnypointMQExtension.class, callback -> operations.ack(connection(), tokens.get(0), callback));
    assertTrue(drained());

    List<Object> inFlightDuringFlow = new CopyOnWriteArrayList<>();
    broker.queue("immediate");
    // The flow reads the inFlight count while it runs; seeing 0 there shows the message was acked
    // before the flow started.
    start(Map.of("destination", "immediate", "acknowledgementMode", "IMMEDIATE"), 1, message -> {
      inFlightDuringFlow.add(broker.stats("immediate").get("inFlight"));
      throw new IllegalStateException("a failing flow does not bring the message back");
    });
    publish("immediate", "immediate", Map.of());
    await(() -> inFlightDuringFlow.size() == 1);
    // The pause leaves room for a redelivery; the list staying [0] shows that the failing flow did
    // not return the message.
    Thread.sleep(500);
    assertEquals(List.of(0), inFlightDuringFlow);
    assertTrue(drained("immediate"));
  }

  private CircuitBreakerConfiguration circuit(Object errorsThreshold, Object tripTimeout, String errorTypes) {
    // Map.of gives an immutable map that refuses nulls, so the settings are copied into a HashMap
    // and onErrorTypes is added only when given.
    Map<String, Object> settings = new HashMap<>(Map.of("errorsThreshold", errorsThreshold, "tripTimeout", tripTimeout));
    if (errorTypes != null) {
      settings.put("onErrorTypes", errorTypes);
    }
    return host.inject(new CircuitBreakerConfiguration(), settings);
  }

  @Test
  void anOpenCircuitStopsFetchingUntilItsTripTimeoutThenTestsOneMessage() throws Exception {
    // The same scenario runs once for the prefetch subscriber and once for polling; naming the
    // queue from sources.size() gives each round a fresh queue.
    for (Object subscriberType : new Object[] {host.inject(new PrefetchTypeSubscriberFactory(), Map.of()), polling(10)}) {
      String queue = "circuit-" + sources.size();
      broker.queue(queue);
      seen.clear();
      publish(queue, "bad 1", Map.of());
      publish(queue, "bad 2", Map.of());
      // An errors threshold of 2 opens the circuit after the two "bad" first deliveries.
      start(Map.of("destination", queue, "subscriberType", subscriberType,
                   "circuitBreaker", circuit(2, 3000, "HTTP:TIMEOUT, MULE:UNKNOWN")), 1, recording());
      await(() -> seen.size() == 2);
      publish(queue, "good", Map.of());
      Thread.sleep(500);
      // The delivered counter is read after the circuit opens and read again 2000 ms later; equal
      // values mean no fetch happened while the circuit was open.
      Object deliveries = broker.stats(queue).get("delivered");
      Thread.sleep(2000);
      assertEquals(deliveries, broker.stats(queue).get("delivered"), "fetched while the circuit was open");
      // Five entries are needed: both first failures, "good", and both redeliveries, which can
      // only happen after the trip timeout lets a test message through.
      await(() -> seen.size() == 5 && drained(queue));
    }
  }

  @Test
  void aSubscriberThatFindsTheCircuitTestTakenReturnsItsMessages() throws Exception {
    // Two polling subscribers in flows of one name share a circuit that one failure opens for a second.
    for (int i = 0; i < 2; i++) {
      // Both sources use fetch size 1, a threshold of 1 and a flow concurrency of 2; the sleep in
      // the flow keeps the test message in progress while the other subscriber polls.
      start("shared", Map.of("subscriberType", polling(1), "circuitBreaker", circuit(1, 1000, "MULE:UNKNOWN")), 2, message -> {
        recording().accept(message);
        try {
          // The test message keeps the circuit's lock while the other subscriber polls.
          Thread.sleep(500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      });
    }
    publish("orders", "bad", Map.of());
    await(() -> seen.contains("bad#1"));
    for (int i = 1; i <= 3; i++) {
      publish("orders", "good " + i, Map.of());
    }
    // The delivery count is stripped before counting distinct bodies, since redeliveries repeat a
    // body; "bad" plus the three "good" bodies make 4.
    await(() -> seen.stream().map(body -> body.split("#")[0]).distinct().count() == 4 && drained());
  }

  @Test
  void circuitSettingsAreChecked() throws Exception {
    // A threshold of 0 and a trip timeout of 0 are each refused at start.
    assertThrows(IllegalArgumentException.class, () -> start(Map.of("circuitBreaker", circuit(0, 1000, null)), 1, recording()));
    assertThrows(IllegalArgumentException.class, () -> start(Map.of("circuitBreaker", circuit(2, 0, null)), 1, recording()));
    start(Map.of("circuitBreaker", circuit(2, 1000, null)), 1, recording());
    // Both sources stand in flows of the same name, so their circuits share a name.
    start("shared", Map.of("circuitBreaker", circuit(2, 1000, null)), 1, recording());
    // The "shared" circuit already exists with a threshold of 2, so a third source asking for 3
    // under the same name is refused.
    assertThrows(IllegalArgumentException.class, () -> start("shared", Map.of("circuitBreaker", circuit(3, 1000, null)), 1, recording()));
  }

  @Test
  void backpressureKeepsAPollingSubscriberWithinTheFlowsMaxConcurrency() throws Exception {
    System.setProperty("anypoint.mq.subscriber.backpressure.enabled", "true");
    for (int i = 0; i < 8; i++) {
      publish("orders", "m" + i, Map.of());
    }
    // With fetch size 10 and a flow that sleeps 200 ms, deliveries would pile up without
    // backpressure; maxInFlight of 2 shows the flow's max concurrency held.
    start(Map.of("subscriberType", polling(10)), 2, message -> {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      recording().accept(message);
    });
    await(() -> seen.size() == 8 && drained());
    assertEquals(2, broker.stats("orders").get("maxInFlight"));
  }

  @Test
  void anUnknownQueueFailsTheStart() {
    MQDestinationNotFoundException refused =
        assertThrows(MQDestinationNotFoundException.class, () -> start(Map.of("destination", "missing"), 1, recording()));
    assertEquals(AnypointMQError.DESTINATION_NOT_FOUND, refused.getType());
  }

  @Test
  void theSourceReconnectsWhenTheBrokerComesBack() throws Exception {
    publish("orders", "slow", Map.of());
    start(Map.of(), 1, message -> {
      recording().accept(message);
      if (seen.size() == 1) {
        // The broker goes away while the flow runs, so the ack after it fails.
        broker.stop();
      }
    });
    await(() -> seen.size() == 1);
    // The broker stays down for 3 s, during which the ack for "slow" fails; after the restart a
    // new message must arrive as a first delivery.
    Thread.sleep(3000);
    restartBroker();
    publish("orders", "after", Map.of());
    await(() -> seen.contains("after#1"));

    // An idle prefetch subscriber learns from its prefetcher that the broker was lost.
    broker.stop();
    // This time no flow is running when the broker goes away, so the reconnect has to come from
    // the idle subscriber side.
    Thread.sleep(2000);
    restartBroker();
    publish("orders", "idle", Map.of());
    await(() -> seen.contains("idle#1"));
  }
}
