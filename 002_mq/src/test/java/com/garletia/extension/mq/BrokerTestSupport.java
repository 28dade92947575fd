/*
 * Base for the MQ tests that owns a broker, a host, an operations object and every source a test
 * starts, and tears all of them down after each test. start registers a connection provider and a
 * circuits manager with the host once, declares a flow of the given name and concurrency, builds
 * the source from its parameters and starts it through the host with the test's flow lambda.
 * publish, consume and the tests' ack calls go straight to the operations over a connection of the
 * test's own, made lazily by connection() and separate from the provider the sources use.
 * restartBroker brings the broker back on the same port and drops that connection so it is made
 * anew.
 */
package com.garletia.extension.mq;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.garletia.extension.mq.api.modes.ConsumerAckMode;
import com.garletia.extension.mq.api.source.PollingTypeSubscriberFactory;
import com.garletia.extension.mq.internal.connection.AnypointMQConnection;
import com.garletia.extension.mq.internal.connection.AnypointMQConnectionProvider;
import com.garletia.extension.mq.internal.extension.AnypointMQExtension;
import com.garletia.extension.mq.internal.operation.AnypointMQMessageGroup;
import com.garletia.extension.mq.internal.operation.AnypointMQOperations;
import com.garletia.extension.mq.internal.source.AnypointMQSource;
import com.garletia.extension.mq.internal.source.MQCircuitsManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.source.scheduler.FixedFrequencyScheduler;
import org.mule.runtime.extension.api.runtime.operation.Result;

import stubs.host.Host;
import stubs.host.HostSourceCallback;
import stubs.host.HostStreamingHelper;
import stubs.mqbroker.MqBroker;

/**
 * A broker on 127.0.0.1 with the client app "app" / "secret", and the host side of the connector.
 */
abstract class BrokerTestSupport {

  /**
   * These client credentials match the ones provider() passes, so connections only succeed with
   * the secret "secret".
   */
  protected final MqBroker broker = new MqBroker().client("app", "secret");
  protected final Host host = new Host("mq-test");
  protected final AnypointMQOperations operations = new AnypointMQOperations();
  /**
   * Besides teardown, the size of this list numbers the default flow names and the queue names in
   * some tests.
   */
  protected final List<AnypointMQSource> sources = new ArrayList<>();
  private final List<HostSourceCallback<?, ?>> callbacks = new ArrayList<>();
  /**
   * Set only by connection(); restartBroker relies on it, so it assumes a connection was made
   * first.
   */
  private AnypointMQConnectionProvider provider;
  private AnypointMQConnection connection;

  @AfterEach
  void stopBroker() throws Exception {
    // Teardown runs in order: the sources, their host callbacks, the test's own connection if one
    // was made, and then the broker.
    sources.forEach(AnypointMQSource::onStop);
    for (HostSourceCallback<?, ?> callback : callbacks) {
      callback.stop();
    }
    // connection stays null in tests that never published, consumed or acked.
    if (connection != null) {
      provider.disconnect(connection);
    }
    broker.stop();
  }

  protected AnypointMQConnectionProvider provider(String secret) {
    return host.inject(new AnypointMQConnectionProvider(),
                       Map.of("url", broker.url(), "clientId", "app", "clientSecret", secret));
  }

  protected AnypointMQConnection connection() throws Exception {
    // The connection is made once per test and reused by every later publish, consume and ack.
    if (connection == null) {
      provider = provider("secret");
      connection = provider.connect();
    }
    return connection;
  }

  /**
   * Starts the stopped broker again on its port. It has forgotten the tokens it gave, so the test's own connection is
   * made anew.
   */
  protected void restartBroker() throws Exception {
    // Restarting on the old port keeps the url the providers were built with valid.
    broker.start(broker.port());
    provider.disconnect(connection);
    connection = null;
  }

  /**
   * Starts a subscriber source in a flow of its own, on the queue "orders" unless the parameters name another.
   */
  protected AnypointMQSource start(Map<String, Object> parameters, int maxConcurrency,
                                   Consumer<Result<InputStream, AnypointMQMessageAttributes>> flow) throws Exception {
    // Flow names count up, as in "flow-0" and "flow-1", so each source gets its own flow and
    // therefore its own circuit.
    return start("flow-" + sources.size(), parameters, maxConcurrency, flow);
  }

  /**
   * The same in the flow of the given name; sources in flows of one name share their circuit.
   */
  protected AnypointMQSource start(String flowName, Map<String, Object> parameters, int maxConcurrency,
                                   Consumer<Result<InputStream, AnypointMQMessageAttributes>> flow) throws Exception {
    // Only the first start of a test registers the provider and the circuits manager; sources
    // started later find them on the host.
    if (sources.isEmpty() && host.service("connectionProvider") == null) {
      host.register("connectionProvider", provider("secret")).register("circuitsManager", new MQCircuitsManager());
    }
    Map<String, Object> all = new HashMap<>(parameters);
    // Parameters without a destination get "orders".
    all.putIfAbsent("destination", "orders");
    // The flow is declared before the source is built and started in it, so that the flow's max
    // concurrency is known when the source starts.
    host.flow(flowName, maxConcurrency);
    AnypointMQSource source = host.inject(new AnypointMQSource(), all);
    // The returned callback is kept so teardown can stop it.
    callbacks.add(host.start(source, flowName, flow));
    sources.add(source);
    return source;
  }

  /**
   * A polling subscriber that polls every tenth of a second.
   */
  protected PollingTypeSubscriberFactory polling(Object fetchSize) {
    FixedFrequencyScheduler everyTenthSecond = new FixedFrequencyScheduler();
    everyTenthSecond.setFrequency(100);
    return host.inject(new PollingTypeSubscriberFactory(), Map.of("fetchSize", fetchSize, "schedulingStrategy", everyTenthSecond));
  }

  protected static void await(BooleanSupplier condition) throws InterruptedException {
    // The condition is checked every 50 ms for up to 15 s, then asserted once more, so a timeout
    // fails with a message instead of passing silently.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean(), "condition not met in time");
  }

  protected boolean drained(String queue) {
    // Both the waiting count and the in-flight count must be 0, so a message that was delivered
    // but never acked does not count as drained.
    return broker.stats(queue).get("depth").equals(0) && broker.stats(queue).get("inFlight").equals(0);
  }

  protected Result<InputStream, AnypointMQMessagePublishAttributes> publish(String destination, String body,
                                                                            Map<String, Object> parameters)
      throws Exception {
    Map<String, Object> group = new HashMap<>(parameters);
    // A null body gives a null stream; otherwise the text is sent as UTF-8 typed text/plain.
    group.put("body", new TypedValue<InputStream>(body == null ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                                                  () -> MediaType.parse("text/plain; charset=UTF-8")));
    AnypointMQMessageGroup messageGroup = host.inject(new AnypointMQMessageGroup(), group);
    // The operation is run through the host, which supplies the completion callback and returns
    // the Result passed to it.
    return host.execute(AnypointMQExtension.class,
                        callback -> operations.publish(new HostStreamingHelper(), connection(), destination, messageGroup, callback));
  }

  protected Result<InputStream, AnypointMQMessageAttributes> consume(String queue, ConsumerAckMode mode, long pollingTime)
      throws Exception {
    return host.execute(AnypointMQExtension.class, callback -> operations.consume(connection(), queue, mode, 0,
        TimeUnit.MILLISECONDS, pollingTime, TimeUnit.MILLISECONDS, callback));
  }

  protected static String text(InputStream stream) throws IOException {
    // Reads the whole stream as UTF-8.
    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
  }
}
