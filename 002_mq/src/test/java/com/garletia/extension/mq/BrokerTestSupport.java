package com.garletia.extension.mq;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.garletia.extension.mq.api.modes.ConsumerAckMode;
import com.garletia.extension.mq.internal.connection.AnypointMQConnection;
import com.garletia.extension.mq.internal.connection.AnypointMQConnectionProvider;
import com.garletia.extension.mq.internal.extension.AnypointMQExtension;
import com.garletia.extension.mq.internal.operation.AnypointMQMessageGroup;
import com.garletia.extension.mq.internal.operation.AnypointMQOperations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

import stubs.host.Host;
import stubs.host.HostStreamingHelper;
import stubs.mqbroker.MqBroker;

/**
 * A broker on 127.0.0.1 with the client app "app" / "secret", and the host side of the connector.
 */
abstract class BrokerTestSupport {

  protected final MqBroker broker = new MqBroker().client("app", "secret");
  protected final Host host = new Host("mq-test");
  protected final AnypointMQOperations operations = new AnypointMQOperations();
  private AnypointMQConnectionProvider provider;
  private AnypointMQConnection connection;

  @AfterEach
  void stopBroker() {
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
    if (connection == null) {
      provider = provider("secret");
      connection = provider.connect();
    }
    return connection;
  }

  protected Result<InputStream, AnypointMQMessagePublishAttributes> publish(String destination, String body,
                                                                            Map<String, Object> parameters)
      throws Exception {
    Map<String, Object> group = new HashMap<>(parameters);
    group.put("body", new TypedValue<InputStream>(body == null ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                                                  () -> MediaType.parse("text/plain; charset=UTF-8")));
    AnypointMQMessageGroup messageGroup = host.inject(new AnypointMQMessageGroup(), group);
    return host.execute(AnypointMQExtension.class,
                        callback -> operations.publish(new HostStreamingHelper(), connection(), destination, messageGroup, callback));
  }

  protected Result<InputStream, AnypointMQMessageAttributes> consume(String queue, ConsumerAckMode mode, long pollingTime)
      throws Exception {
    return host.execute(AnypointMQExtension.class, callback -> operations.consume(connection(), queue, mode, 0,
        TimeUnit.MILLISECONDS, pollingTime, TimeUnit.MILLISECONDS, callback));
  }

  protected static String text(InputStream stream) throws IOException {
    return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
  }
}
