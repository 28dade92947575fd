// Stand-in for the MQ client library: a destination reached over the broker's REST API.
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.Destination;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RestDestination implements Destination {

  private final AbstractCourierRestClient client;
  private final String name;
  private final FallbackConfiguration fallbackConfiguration;

  public RestDestination(AbstractCourierRestClient client, String name, FallbackConfiguration fallbackConfiguration) {
    this.client = client;
    this.name = name;
    this.fallbackConfiguration = fallbackConfiguration;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public FallbackConfiguration getFallbackConfiguration() {
    return fallbackConfiguration;
  }

  private <T> CourierObservable<T> observable(Supplier<CompletableFuture<T>> request) {
    return new CourierObservable<>(request, client.executor());
  }

  private String path(boolean useFallback) {
    return "/destinations/" + client.encode(getName(useFallback));
  }

  @Override
  public CourierObservable<MessageIdResult> send(AnypointMQMessage message, boolean useFallback, int retries) {
    return observable(() -> {
      Map<String, Object> body = new HashMap<>();
      try {
        body.put("body", Base64.getEncoder().encodeToString(message.getBody().readAllBytes()));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      body.put("messageId", message.getMessageId());
      body.put("properties", message.getProperties());
      message.getDeliveryDelay().ifPresent(delay -> body.put("deliveryDelay", delay));
      message.getMessageGroupId().ifPresent(group -> body.put("messageGroupId", group));
      return client.call("POST", path(useFallback) + "/messages", body, retries)
          .thenApply(response -> new MessageIdResult((String) client.fromJson(response, Map.class).get("messageId")));
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public CourierObservable<List<AnypointMQMessage>> receive(int max, long pollingMillis, long ackTimeoutMillis,
                                                            boolean useFallback, boolean shortPolling, int retries) {
    String query = String.format("?max=%s&pollingTime=%s&lockTtl=%s", max, shortPolling ? 0 : pollingMillis, ackTimeoutMillis);
    return observable(() -> client.call("GET", path(useFallback) + "/messages" + query, null, retries)
        .thenApply(response -> {
          List<AnypointMQMessage> messages = new ArrayList<>();
          for (Map<String, Object> received : (List<Map<String, Object>>) client.fromJson(response, List.class)) {
            AnypointMQMessage message = new AnypointMQMessage(
                new ByteArrayInputStream(Base64.getDecoder().decode((String) received.get("body"))),
                (String) received.get("messageId"), (Map<String, Object>) received.get("properties"),
                (Map<String, Object>) received.get("headers"), Optional.empty(),
                Optional.ofNullable((String) received.get("messageGroupId")));
            message.setPublishedToFallback(useFallback);
            messages.add(message);
          }
          return messages;
        }));
  }

  @Override
  public CourierObservable<MessageIdResult> ack(Lock lock, boolean useFallback) {
    return observable(() -> lockCall("DELETE", lock, "", useFallback));
  }

  @Override
  public CourierObservable<MessageIdResult> nack(Lock lock, boolean useFallback) {
    return observable(() -> lockCall("POST", lock, "/nack", useFallback));
  }

  @Override
  public CourierObservable<List<MessageIdResult>> nack(List<Lock> locks, boolean useFallback) {
    return observable(() -> {
      List<CompletableFuture<MessageIdResult>> calls =
          locks.stream().map(lock -> lockCall("POST", lock, "/nack", useFallback)).collect(Collectors.toList());
      return CompletableFuture.allOf(calls.toArray(new CompletableFuture[0]))
          .thenApply(done -> calls.stream().map(CompletableFuture::join).collect(Collectors.toList()));
    });
  }

  private CompletableFuture<MessageIdResult> lockCall(String method, Lock lock, String action, boolean useFallback) {
    return client.call(method, path(useFallback) + "/locks/" + client.encode(lock.getLockId()) + action, null,
                       AbstractCourierRestClient.MAX_RETRIES)
        .thenApply(response -> new MessageIdResult(lock.getMessageId()));
  }
}
