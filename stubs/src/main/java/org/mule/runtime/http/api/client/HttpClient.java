// Stand-in for the host API: an HTTP client of the host; it sends requests between start() and stop().
package org.mule.runtime.http.api.client;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public interface HttpClient {

  void start();

  void stop();

  /**
   * Completes with the response, whatever its status, or exceptionally when no response came.
   */
  CompletableFuture<HttpResponse> sendAsync(HttpRequest request);
}
