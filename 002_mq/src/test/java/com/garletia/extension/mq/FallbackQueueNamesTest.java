package com.garletia.extension.mq;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.extension.mq.api.modes.ConsumerAckMode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (the failover setting is read once a JVM).
 */
class FallbackQueueNamesTest extends BrokerTestSupport {

  static {
    System.setProperty("cross.region.failover.feature.enabled", "true");
  }

  @Test
  void fallbackQueuesCannotBeUsedDirectly() throws Exception {
    broker.queue("orders").queue("orders_fb").start(0);
    assertThrows(IllegalArgumentException.class, () -> publish("orders_fb", "x", Map.of()));
    assertThrows(IllegalArgumentException.class, () -> consume("orders_fb", ConsumerAckMode.IMMEDIATE, 0));
  }
}
