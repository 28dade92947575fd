// Stand-in for the MQ client library: the only way the client reaches the broker: a request in, a future response out. The program that
// uses the client implements it on its own HTTP client.
package com.garletia.mq.restclient.client;

import java.util.concurrent.CompletableFuture;

public interface HttpSeam {

  /**
   * Completes with the response, whatever its status, or exceptionally when none came.
   */
  CompletableFuture<Response> send(Request request);
}
