// Stand-in for the host API: an HTTP response.
package org.mule.runtime.http.api.domain.message.response;

/**
 * Unlike the host API's HttpResponse, carries no headers.
 */
public class HttpResponse {

  private final int statusCode;
  private final String reasonPhrase;
  private final byte[] body;

  public HttpResponse(int statusCode, String reasonPhrase, byte[] body) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.body = body;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public byte[] getBody() {
    return body;
  }
}
