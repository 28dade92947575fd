/*
 * Drives the MQ connector from the command line. The publish, consume, ack and nack commands each
 * run once on a connection, while subscribe starts a message source that runs a small flow for a
 * set time. The first three words give the broker URL, client id and secret, which are injected
 * into one connection provider used by every command. One-shot commands connect, validate, run the
 * operation through host.execute with a completion callback, print the result's output, media type
 * and attributes, and disconnect in finally. In subscribe, the flow prints each message, may wait
 * or fail on chosen text, and acks over a fresh connection when the message carries an ack token.
 */
package com.garletia.examples;

import com.garletia.extension.mq.api.attributes.AnypointMQMessageAttributes;
import com.garletia.extension.mq.api.attributes.AnypointMQMessagePublishAttributes;
import com.garletia.extension.mq.api.circuit.CircuitBreakerConfiguration;
import com.garletia.extension.mq.api.modes.ConsumerAckMode;
import com.garletia.extension.mq.api.source.PollingTypeSubscriberFactory;
import com.garletia.extension.mq.internal.connection.AnypointMQConnection;
import com.garletia.extension.mq.internal.connection.AnypointMQConnectionProvider;
import com.garletia.extension.mq.internal.extension.AnypointMQExtension;
import com.garletia.extension.mq.internal.operation.AnypointMQMessageGroup;
import com.garletia.extension.mq.internal.operation.AnypointMQOperations;
import com.garletia.extension.mq.internal.source.AnypointMQSource;
import com.garletia.extension.mq.internal.source.MQCircuitsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

import stubs.host.Host;
import stubs.host.HostSourceCallback;
import stubs.host.HostStreamingHelper;
import stubs.host.Licence;

/**
 * Runs the MQ connector against a broker.
 * Arguments: brokerUrl clientId clientSecret command, the command one of
 * publish destination body [key=value ...] [--message-id id] [--group id] [--delay millis] [--media-type type]
 * [--send-content-type true|false] [--no-body];
 * consume queue IMMEDIATE|MANUAL [--polling millis] [--ack-timeout millis];
 * ack token; nack token;
 * subscribe queue [prefetch|polling:fetchSize] [AUTO|MANUAL|IMMEDIATE] [--fail-on text]
 * [--circuit threshold:tripMillis[:errorTypes]] [--max-concurrency n] [--flow-millis n] [--seconds n].
 */
public class MqExample {

  public static void main(String[] args) throws Exception {
    Licence.check(AnypointMQExtension.class);
    run(args);
  }

  public static void run(String[] args) throws Exception {
    // The source logs each AUTO ack and nack it does at debug level.
    System.setProperty("org.slf4j.simpleLogger.log." + AnypointMQSource.class.getName(), "debug");
    // --no-body is the only value-less flag; other --name options take the next argument.
    Arguments arguments = new Arguments(args, "--no-body");
    Map<String, String> options = arguments.options;
    List<String> words = arguments.words;
    Host host = new Host("mq-example");
    AnypointMQConnectionProvider provider = host.inject(new AnypointMQConnectionProvider(),
        Map.of("url", words.get(0), "clientId", words.get(1), "clientSecret", words.get(2)));
    String command = words.get(3);
    // subscribe returns before any connection is opened here; it registers the provider with the
    // host for the source instead.
    if (command.equals("subscribe")) {
      subscribe(host, provider, words.subList(4, words.size()), options);
      return;
    }
    AnypointMQConnection connection;
    try {
      connection = provider.connect();
    } catch (Exception e) {
      System.out.println(Host.errorLine(e));
      return;
    }
    try {
      // A connection that opens but fails validation prints the validation message and still
      // reaches the disconnect in finally.
      ConnectionValidationResult validation = provider.validate(connection);
      if (!validation.isValid()) {
        System.out.println("ERROR CONNECTIVITY: " + validation.getMessage());
        return;
      }
      AnypointMQOperations operations = new AnypointMQOperations();
      Result<?, ?> result;
      switch (command) {
        case "publish":
          // Word 4 is the destination; messageGroup reads the body and properties from words 5
          // onward.
          result = host.<InputStream, AnypointMQMessagePublishAttributes>execute(AnypointMQExtension.class,
              callback -> operations.publish(new HostStreamingHelper(), connection, words.get(4),
                                             messageGroup(host, words, options), callback));
          break;
        case "consume":
          result = host.<InputStream, AnypointMQMessageAttributes>execute(AnypointMQExtension.class,
              callback -> operations.consume(connection, words.get(4), ConsumerAckMode.valueOf(words.get(5)),
                                             Long.parseLong(options.getOrDefault("--ack-timeout", "0")), TimeUnit.MILLISECONDS,
                                             Long.parseLong(options.getOrDefault("--polling", "10000")), TimeUnit.MILLISECONDS,
                                             callback));
          break;
        case "ack":
          result = host.<Void, Void>execute(AnypointMQExtension.class, callback -> operations.ack(connection, words.get(4), callback));
          break;
        case "nack":
          result = host.<Void, Void>execute(AnypointMQExtension.class, callback -> operations.nack(connection, words.get(4), callback));
          break;
        default:
          throw new IllegalArgumentException("Unknown command " + command);
      }
      System.out.println(command + ": done");
      // ack and nack are typed Void, so their output can only be null and is skipped. Publish and
      // consume outputs are read as UTF-8 text.
      if (result.getOutput() != null) {
        System.out.println("output: " + text((InputStream) result.getOutput()));
      }
      result.getMediaType().ifPresent(mediaType -> System.out.println("media type: " + mediaType));
      result.getAttributes().ifPresent(attributes -> System.out.println("attributes: " + describe(attributes)));
    } catch (Exception e) {
      System.out.println(Host.errorLine(e));
    } finally {
      provider.disconnect(connection);
    }
  }

  /**
   * Collects the publish parameters. Words from index 6 are key=value properties; Math.min keeps
   * the sublist start in range, so a list of six words gives the empty subList(6, 6).
   */
  private static AnypointMQMessageGroup messageGroup(Host host, List<String> words, Map<String, String> options) {
    Map<String, Object> properties = new LinkedHashMap<>();
    for (String pair : words.subList(Math.min(6, words.size()), words.size())) {
      properties.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    }
    Map<String, Object> parameters = new HashMap<>();
    // Without --media-type the body is labelled text/plain with UTF-8.
    MediaType mediaType = MediaType.parse(options.getOrDefault("--media-type", "text/plain; charset=UTF-8"));
    // With --no-body word 5 is never read, and the TypedValue carries a null stream but still the
    // media type.
    parameters.put("body", new TypedValue<InputStream>(options.containsKey("--no-body") ? null
        : new ByteArrayInputStream(words.get(5).getBytes(StandardCharsets.UTF_8)), () -> mediaType));
    parameters.put("properties", properties);
    // Only options given on the command line are added, so unset ones never reach inject as null
    // entries.
    putOption(parameters, "messageId", options.get("--message-id"));
    putOption(parameters, "messageGroupId", options.get("--group"));
    putOption(parameters, "deliveryDelay", options.get("--delay"));
    putOption(parameters, "sendContentType", options.get("--send-content-type"));
    return host.inject(new AnypointMQMessageGroup(), parameters);
  }

  private static void putOption(Map<String, Object> parameters, String name, String value) {
    if (value != null) {
      parameters.put(name, value);
    }
  }

  /**
   * Registers the flow with the given maximum concurrency (default 1), the provider and a circuits
   * manager before the source is injected. words here starts at the queue name.
   */
  private static void subscribe(Host host, AnypointMQConnectionProvider provider, List<String> words,
                                Map<String, String> options) throws Exception {
    host.flow("subscriber-flow", Integer.parseInt(options.getOrDefault("--max-concurrency", "1")));
    host.register("connectionProvider", provider).register("circuitsManager", new MQCircuitsManager());
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("destination", words.get(0));
    // Only the polling:N form sets a subscriber type; for example, polling:5 gives fetchSize "5".
    // prefetch or any other word adds no subscriberType parameter.
    if (words.size() > 1 && words.get(1).startsWith("polling:")) {
      parameters.put("subscriberType",
                     host.inject(new PollingTypeSubscriberFactory(), Map.of("fetchSize", words.get(1).substring(8))));
    }
    // The third word is passed as the acknowledgement mode string, unchecked here.
    if (words.size() > 2) {
      parameters.put("acknowledgementMode", words.get(2));
    }
    if (options.containsKey("--circuit")) {
      // The limit of 3 keeps colons inside the error types. For example, 5:30000:MQ:CONNECTIVITY
      // gives threshold 5, trip timeout 30000 and error types MQ:CONNECTIVITY.
      String[] circuit = options.get("--circuit").split(":", 3);
      Map<String, Object> settings = new HashMap<>(Map.of("errorsThreshold", circuit[0], "tripTimeout", circuit[1]));
      if (circuit.length > 2) {
        settings.put("onErrorTypes", circuit[2]);
      }
      parameters.put("circuitBreaker", host.inject(new CircuitBreakerConfiguration(), settings));
    }
    AnypointMQSource source = host.inject(new AnypointMQSource(), parameters);
    String failOn = options.get("--fail-on");
    long flowMillis = Long.parseLong(options.getOrDefault("--flow-millis", "0"));
    AnypointMQOperations operations = new AnypointMQOperations();
    HostSourceCallback<InputStream, AnypointMQMessageAttributes> callback;
    try {
      // The lambda runs once for each delivered message. If start fails, the error is printed and
      // nothing is stopped.
      callback = host.start(source, "subscriber-flow", message -> {
        String body = text(message.getOutput());
        AnypointMQMessageAttributes attributes = message.getAttributes().get();
        System.out.println("flow got: " + body + " " + describe(attributes));
        // Holds the message for --flow-millis (default 0) before the fail check and the ack.
        sleep(flowMillis);
        // The exception leaves the lambda before any ack is attempted.
        if (failOn != null && body.contains(failOn)) {
          System.out.println("flow failed on: " + body);
          throw new IllegalStateException("The flow failed on " + body);
        }
        // Only messages that carry an ack token are acked by the flow.
        if (attributes.getAckToken() != null) {
          ack(host, provider, operations, attributes);
        }
      });
    } catch (Exception e) {
      System.out.println(Host.errorLine(e));
      return;
    }
    // The main thread keeps the source running for --seconds (default 10), then stops the source
    // before the callback.
    Thread.sleep(TimeUnit.SECONDS.toMillis(Long.parseLong(options.getOrDefault("--seconds", "10"))));
    source.onStop();
    callback.stop();
  }

  /**
   * In MANUAL mode the flow acks with the ack operation.
   */
  private static void ack(Host host, AnypointMQConnectionProvider provider, AnypointMQOperations operations,
                          AnypointMQMessageAttributes attributes) {
    try {
      // Opens a connection for each ack and disconnects it in finally. Any failure, including the
      // connect, is printed rather than rethrown, so an ack failure does not fail the flow.
      AnypointMQConnection connection = provider.connect();
      try {
        host.<Void, Void>execute(AnypointMQExtension.class, done -> operations.ack(connection, attributes.getAckToken(), done));
        System.out.println("ack: done for " + attributes.getMessageId());
      } finally {
        provider.disconnect(connection);
      }
    } catch (Exception e) {
      System.out.println(Host.errorLine(e));
    }
  }

  /**
   * Any object that is not consume attributes is cast to publish attributes, which carry only a
   * message id.
   */
  private static String describe(Object attributes) {
    if (attributes instanceof AnypointMQMessageAttributes) {
      AnypointMQMessageAttributes received = (AnypointMQMessageAttributes) attributes;
      return "messageId=" + received.getMessageId() + " deliveryCount=" + received.getDeliveryCount() + " contentType="
          + received.getContentType() + " properties=" + received.getProperties()
          + (received.getAckToken() != null ? " ackToken=" + received.getAckToken() : "");
    }
    return "messageId=" + ((AnypointMQMessagePublishAttributes) attributes).getMessageId();
  }

  /**
   * Reads the whole stream as UTF-8 and rethrows an IOException unchecked, so lambdas can call it.
   */
  private static String text(InputStream stream) {
    try {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * An interrupt ends the wait early and restores the thread's interrupt flag.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
