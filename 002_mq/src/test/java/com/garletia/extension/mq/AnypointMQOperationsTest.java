/*
 * Tests the MQ connector's connect, publish, consume, ack and nack operations against a local
 * broker. It uses the broker and the provider, publish, consume and execute helpers from the
 * inherited test support. Before each test the broker gets the queues orders and audit and an
 * exchange events that fans out to both. Failures are checked by the error type of the
 * ModuleException an operation throws, and queue state by the broker's depth and in-flight counts.
 */
package com.garletia.extension.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.garletia.extension.mq.api.exception.AnypointMQError;
import com.garletia.extension.mq.api.modes.ConsumerAckMode;
import com.garletia.extension.mq.internal.connection.AnypointMQConnectionProvider;
import com.garletia.extension.mq.internal.extension.AnypointMQExtension;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

class AnypointMQOperationsTest extends BrokerTestSupport {

  @BeforeEach
  void startBroker() throws Exception {
    // The events exchange is bound to orders and audit, so a message published to it can be read
    // from both queues.
    broker.queue("orders").queue("audit").exchange("events", "orders", "audit").start(0);
  }

  /**
   * Runs the operation, requires a ModuleException and returns its error type for comparison with
   * AnypointMQError values.
   */
  private static AnypointMQError errorOf(Executable operation) {
    return (AnypointMQError) assertThrows(ModuleException.class, operation::run).getType();
  }

  /**
   * Lets the helper take lambdas that throw checked exceptions.
   */
  private interface Executable {

    void run() throws Exception;
  }

  @Test
  void connectTakesTheRightSecretOnly() throws Exception {
    AnypointMQConnectionProvider provider = provider("secret");
    // The right secret gives a connection that validates.
    assertTrue(provider.validate(provider.connect()).isValid());

    // Threads alive before the refused attempt, so that afterwards only threads the attempt
    // started are checked.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    ConnectionException refused = assertThrows(ConnectionException.class, () -> provider("wrong").connect());
    // The message carries the service's status code, here 401 for the wrong secret.
    assertTrue(refused.getMessage().startsWith("Failed to connect with Anypoint MQ Service: [401] "), refused.getMessage());
    // The refused connection stops the HTTP client it started.
    await(() -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(thread -> thread.getName().startsWith("http-client-") && !before.contains(thread)));
  }

  @Test
  void publishSendsTheMessageToAQueueAndThroughAnExchange() throws Exception {
    Result<InputStream, AnypointMQMessagePublishAttributes> published =
        publish("orders", "hello", Map.of("messageId", "m1", "properties", Map.of("color", "red")));
    // The published result echoes the payload and the chosen message id.
    assertEquals("hello", text(published.getOutput()));
    assertEquals("m1", published.getAttributes().get().getMessageId());

    AnypointMQMessageAttributes received = consume("orders", ConsumerAckMode.IMMEDIATE, 1000).getAttributes().get();
    assertEquals("m1", received.getMessageId());
    // Besides the user property color, the received properties include the content type and
    // encoding that publishing added for the text payload.
    assertEquals(Map.of("color", "red", "contentType", "text/plain; charset=UTF-8", "MULE_ENCODING", "UTF-8"),
                 received.getProperties());

    // With sendContentType false, the message reaches both queues through the exchange, and
    // neither copy has a content type.
    publish("events", "to all", Map.of("sendContentType", "false"));
    for (String queue : new String[] {"orders", "audit"}) {
      Result<InputStream, AnypointMQMessageAttributes> fannedOut = consume(queue, ConsumerAckMode.IMMEDIATE, 1000);
      assertEquals("to all", text(fannedOut.getOutput()));
      assertNull(fannedOut.getAttributes().get().getContentType());
    }
  }

  @Test
  void publishRejectsInvalidMessagesAndUnknownDestinations() {
    // A group id with a space, a null body, a 16-minute delivery delay and an unknown destination
    // each map to their own error type.
    assertEquals(AnypointMQError.ILLEGAL_MESSAGE_GROUP_ID, errorOf(() -> publish("orders", "x", Map.of("messageGroupId", "a b"))));
    assertEquals(AnypointMQError.ILLEGAL_BODY, errorOf(() -> publish("orders", null, Map.of())));
    assertEquals(AnypointMQError.ILLEGAL_DELAY,
                 errorOf(() -> publish("orders", "x", Map.of("deliveryDelay", "16", "deliveryDelayUnit", "MINUTES"))));
    assertEquals(AnypointMQError.DESTINATION_NOT_FOUND, errorOf(() -> publish("missing", "x", Map.of())));
  }

  @Test
  void consumeImmediateRemovesTheMessageAndManualLocksIt() throws Exception {
    publish("orders", "first", Map.of());
    // IMMEDIATE acknowledges on receipt: delivery count 1, no ack token, and nothing left waiting
    // or in flight.
    Result<InputStream, AnypointMQMessageAttributes> immediate = consume("orders", ConsumerAckMode.IMMEDIATE, 1000);
    assertEquals("first", text(immediate.getOutput()));
    assertEquals("text/plain; charset=UTF-8", immediate.getMediaType().get().toString());
    assertEquals(1, immediate.getAttributes().get().getDeliveryCount());
    assertNull(immediate.getAttributes().get().getAckToken());
    assertEquals(Map.of("depth", 0, "inFlight", 0), figures("orders"));

    publish("orders", "second", Map.of());
    // MANUAL gives an ack token and leaves the message in flight, so depth is 0 and inFlight is 1.
    assertNotNull(consume("orders", ConsumerAckMode.MANUAL, 1000).getAttributes().get().getAckToken());
    assertEquals(Map.of("depth", 0, "inFlight", 1), figures("orders"));
  }

  private Map<String, Object> figures(String queue) {
    // Takes only depth and inFlight from the queue stats, so the comparison ignores any other
    // figures.
    return Map.of("depth", broker.stats(queue).get("depth"), "inFlight", broker.stats(queue).get("inFlight"));
  }

  @Test
  void consumeFailsOnTimeoutAndOutOfRangeSettings() {
    // A 200 ms wait on the empty queue times out. 20001 is outside the accepted range and fails
    // with CONSUMING instead, as does a direct call with -1 and 0 as its time settings.
    assertEquals(AnypointMQError.TIMEOUT, errorOf(() -> consume("orders", ConsumerAckMode.IMMEDIATE, 200)));
    assertEquals(AnypointMQError.CONSUMING, errorOf(() -> consume("orders", ConsumerAckMode.IMMEDIATE, 20001)));
    assertEquals(AnypointMQError.CONSUMING, errorOf(() -> host.<InputStream, AnypointMQMessageAttributes>execute(AnypointMQExtension.class,
        callback -> operations.consume(connection(), "orders", ConsumerAckMode.IMMEDIATE, -1, TimeUnit.MILLISECONDS, 0,
                                       TimeUnit.MILLISECONDS, callback))));
  }

  @Test
  void ackRemovesTheMessageAndNackReturnsIt() throws Exception {
    publish("orders", "m", Map.of());
    String token = consume("orders", ConsumerAckMode.MANUAL, 1000).getAttributes().get().getAckToken();
    // Nack puts the message back on the queue, so the next consume sees delivery count 2.
    host.<Void, Void>execute(AnypointMQExtension.class, callback -> operations.nack(connection(), token, callback));
    AnypointMQMessageAttributes again = consume("orders", ConsumerAckMode.MANUAL, 1000).getAttributes().get();
    assertEquals(2, again.getDeliveryCount());
    // Acking the second delivery's token removes the message, leaving depth and inFlight both at
    // 0.
    host.<Void, Void>execute(AnypointMQExtension.class, callback -> operations.ack(connection(), again.getAckToken(), callback));
    assertEquals(Map.of("depth", 0, "inFlight", 0), figures("orders"));

    // A blank token fails acking with ACKING, and a malformed one fails nacking with NACKING.
    assertEquals(AnypointMQError.ACKING,
                 errorOf(() -> host.<Void, Void>execute(AnypointMQExtension.class, callback -> operations.ack(connection(), " ", callback))));
    assertEquals(AnypointMQError.NACKING, errorOf(() -> host.<Void, Void>execute(AnypointMQExtension.class,
        callback -> operations.nack(connection(), "not-a-token", callback))));
  }
}
