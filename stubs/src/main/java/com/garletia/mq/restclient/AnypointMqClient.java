// Stand-in for the MQ client library: the client of the broker. It gets a token with the app's credentials and reaches the
// broker only through the HTTP seam it is given; observers are called on the given executor.
package com.garletia.mq.restclient;

import com.garletia.mq.restclient.client.HttpSeam;
import com.garletia.mq.restclient.client.Request;
import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.internal.DestinationLocator;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;

public class AnypointMqClient extends AbstractCourierRestClient {

  public AnypointMqClient(String url, OAuthCredentials credentials, String userAgent, HttpSeam seam, Executor executor) {
    super(url, credentials, userAgent, seam, executor);
  }

  /**
   * Gets the token.
   *
   * @throws com.garletia.mq.restclient.exception.RestException when the broker refuses the credentials.
   */
  public void init() {
    String form = "grant_type=client_credentials&client_id=" + encode(credentials.getClientId()) + "&client_secret="
        + encode(credentials.getClientSecret());
    Response response = join(send(new Request("POST", url + "/oauth/token",
                                              Map.of("Content-Type", "application/x-www-form-urlencoded", "User-Agent", userAgent),
                                              form.getBytes(StandardCharsets.UTF_8)), MAX_RETRIES));
    token = (String) fromJson(response, Map.class).get("access_token");
  }

  /**
   * Checks that the broker answers and still takes the token.
   */
  public void validate() {
    join(call("GET", "/ping", null, 0));
  }

  public void dispose() {
    token = null;
  }

  public DestinationLocator createDestinationLocator() {
    return new DestinationLocator(this);
  }
}
