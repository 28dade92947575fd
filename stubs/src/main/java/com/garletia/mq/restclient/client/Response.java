// Stand-in for the MQ client library: a response that came back through the client's HTTP seam.
package com.garletia.mq.restclient.client;

import java.nio.charset.StandardCharsets;

public class Response {

  private final int statusCode;
  private final String statusText;
  private final byte[] body;

  public Response(int statusCode, String statusText, byte[] body) {
    this.statusCode = statusCode;
    this.statusText = statusText;
    this.body = body;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusText() {
    return statusText;
  }

  public String getBody() {
    return new String(body, StandardCharsets.UTF_8);
  }
}
