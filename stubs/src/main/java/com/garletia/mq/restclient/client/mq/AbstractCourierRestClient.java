// Stand-in for the MQ client library: the REST calls to the broker: token, JSON, retries and the mapping of error statuses.
package com.garletia.mq.restclient.client.mq;

import com.garletia.mq.restclient.client.HttpSeam;
import com.garletia.mq.restclient.client.Request;
import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.exception.PayloadTooLargeException;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.exception.RestException;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractCourierRestClient {

  /**
   * Times a request is sent again after a server error or no response.
   */
  public static final int MAX_RETRIES = 3;
  private static final long RETRY_DELAY_MILLIS = 200;

  protected static final Gson GSON = new Gson();

  protected final String url;
  protected final OAuthCredentials credentials;
  protected final String userAgent;
  protected final HttpSeam seam;
  protected final Executor executor;
  protected volatile String token;

  protected AbstractCourierRestClient(String url, OAuthCredentials credentials, String userAgent, HttpSeam seam,
                                      Executor executor) {
    this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.credentials = credentials;
    this.userAgent = userAgent;
    this.seam = seam;
    this.executor = executor;
  }

  public Executor executor() {
    return executor;
  }

  public String encode(String name) {
    return URLEncoder.encode(name, StandardCharsets.UTF_8);
  }

  /**
   * Sends a request with the token, its body as JSON; a server error or a missing response is retried up to the
   * given times. Completes with the response of a 2xx status, else with the matching exception.
   */
  public CompletableFuture<Response> call(String method, String path, Object body, int retries) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + token);
    headers.put("User-Agent", userAgent);
    headers.put("Content-Type", "application/json");
    Request request = new Request(method, url + path, headers,
                                  body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    return send(request, retries);
  }

  protected CompletableFuture<Response> send(Request request, int retries) {
    return seam.send(request).handle((response, error) -> {
      if (retries > 0 && (error != null || response.getStatusCode() >= 500)) {
        return CompletableFuture.supplyAsync(() -> request, CompletableFuture.delayedExecutor(RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS))
            .thenCompose(again -> send(again, retries - 1));
      }
      return CompletableFuture.completedFuture(check(request, response, error));
    }).thenCompose(response -> response);
  }

  private static Response check(Request request, Response response, Throwable error) {
    if (error != null) {
      Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
      throw new MQClientConnectionException("No response from " + request.getUrl() + ": " + cause, cause);
    }
    int status = response.getStatusCode();
    String message = String.format("%s %s failed: [%s] %s %s", request.getMethod(), request.getUrl(), status,
                                   response.getStatusText(), response.getBody());
    if (status == 404) {
      throw new ResourceNotFoundException(message, response);
    } else if (status == 413) {
      throw new PayloadTooLargeException(message, response);
    } else if (status >= 300) {
      throw new RestException(message, response);
    }
    return response;
  }

  /**
   * Waits for a call, throwing its exception as it is.
   */
  public <T> T join(CompletableFuture<T> call) {
    try {
      return call.join();
    } catch (CompletionException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
    }
  }

  public <T> T fromJson(Response response, Class<T> type) {
    return GSON.fromJson(response.getBody(), type);
  }
}
