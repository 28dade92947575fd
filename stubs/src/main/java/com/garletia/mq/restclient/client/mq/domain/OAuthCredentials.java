// Stand-in for the MQ client library: the client app id and secret the client gets its token with.
package com.garletia.mq.restclient.client.mq.domain;

public class OAuthCredentials {

  private final String clientId;
  private final String clientSecret;

  public OAuthCredentials(String clientId, String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }
}
