/*
 * Checks cross-region failover with the feature switched on: queues carrying the fallback suffix
 * are refused for direct publish and consume, and while the primary queue fails, a published
 * message still succeeds and reaches the subscriber through "orders_fb".
 */
package com.garletia.extension.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.extension.mq.api.modes.ConsumerAckMode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (the failover setting is read once a JVM).
 */
class CrossRegionFailoverTest extends BrokerTestSupport {

  static {
    // The static block sets the flag before any test in this class runs, because the setting is
    // read only once per JVM.
    System.setProperty("cross.region.failover.feature.enabled", "true");
  }

  @BeforeEach
  void startBroker() throws Exception {
    // The primary queue and its fallback are both declared before the broker starts.
    broker.queue("orders").queue("orders_fb").start(0);
  }

  @Test
  void fallbackQueuesCannotBeUsedDirectly() {
    assertThrows(IllegalArgumentException.class, () -> publish("orders_fb", "x", Map.of()));
    assertThrows(IllegalArgumentException.class, () -> consume("orders_fb", ConsumerAckMode.IMMEDIATE, 0));
  }

  @Test
  void whileThePrimaryQueueFailsMessagesGoThroughItsFallback() throws Exception {
    List<String> seen = new CopyOnWriteArrayList<>();
    start(Map.of("subscriberType", polling(5)), 1, message -> seen.add(message.getAttributes().get().getDestination()));
    // Once "orders" fails, publishing must still return the body, and the subscriber must see
    // "orders_fb" as the only destination.
    broker.fail("orders", true);
    assertEquals("sent", text(publish("orders", "sent", Map.of()).getOutput()));
    await(() -> seen.equals(List.of("orders_fb")) && drained("orders_fb"));
  }
}
