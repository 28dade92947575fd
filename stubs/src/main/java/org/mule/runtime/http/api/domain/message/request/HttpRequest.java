// Stand-in for the host API: an HTTP request.
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.util.Map;

public class HttpRequest {

  private final String method;
  private final URI uri;
  private final Map<String, String> headers;
  private final byte[] body;

  public HttpRequest(String method, URI uri, Map<String, String> headers, byte[] body) {
    this.method = method;
    this.uri = uri;
    this.headers = headers;
    this.body = body;
  }

  public String getMethod() {
    return method;
  }

  public URI getUri() {
    return uri;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * Null when the request has no body.
   */
  public byte[] getBody() {
    return body;
  }
}
