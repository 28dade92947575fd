// Stand-in for the MQ client library: a request the broker answered with an error.
package com.garletia.mq.restclient.exception;

import com.garletia.mq.restclient.client.Response;

import java.util.Optional;

public class RestException extends RuntimeException {

  private final transient Response response;

  public RestException(String message, Response response) {
    super(message);
    this.response = response;
  }

  public Optional<Response> getResponse() {
    return Optional.ofNullable(response);
  }
}
