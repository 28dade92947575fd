/*
 * Creates MQ REST clients whose transport is the runtime HTTP client, with the scheduler passed to
 * each client for its callbacks. Each request a client makes goes through send, which converts it
 * to the runtime's request type, sends it asynchronously and converts the reply back.
 */
package com.garletia.extension.mq.internal.client;

import com.garletia.mq.restclient.AnypointMqClient;
import com.garletia.mq.restclient.client.Request;
import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Builds Anypoint MQ clients that send their requests through the runtime's HTTP client and
 * complete their callbacks on the given scheduler.
 */
public class MuleBasedAnypointMQClientFactory {

  private final HttpClient httpClient;
  private final Scheduler scheduler;

  public MuleBasedAnypointMQClientFactory(HttpClient httpClient, Scheduler scheduler) {
    this.httpClient = httpClient;
    this.scheduler = scheduler;
  }

  public AnypointMqClient createClient(String url, OAuthCredentials credentials, String userAgentInfo) {
    return new AnypointMqClient(url, credentials, userAgentInfo, this::send, scheduler);
  }

  /**
   * The future completes with whatever status the server returned. Only the status code, reason
   * phrase and body are carried over, so response headers do not reach the client.
   */
  private CompletableFuture<Response> send(Request request) {
    return httpClient
        .sendAsync(new HttpRequest(request.getMethod(), URI.create(request.getUrl()), request.getHeaders(), request.getBody()))
        .thenApply(response -> new Response(response.getStatusCode(), response.getReasonPhrase(), response.getBody()));
  }
}
