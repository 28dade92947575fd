/*
 * Builds connections from user parameters and injected runtime services. Each connect creates a
 * named HTTP client configured with TLS, proxy and socket settings, plus a fresh I/O scheduler. It
 * passes both to a new AnypointMQConnection along with a User-Agent string. As a
 * CachedConnectionProvider, it lets the runtime reuse the connections it returns, while validate
 * and disconnect simply delegate to the connection. If construction fails, the HTTP client and
 * scheduler are stopped before the error is rethrown. Some REST failures are turned into
 * ConnectionException.
 */
package com.garletia.extension.mq.internal.connection;

import com.garletia.extension.mq.api.config.ProxyParameterGroup;
import com.garletia.extension.mq.api.config.TcpClientSocketParameterGroup;
import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.exception.RestException;

import java.io.InputStream;
import java.util.Properties;

import javax.inject.Inject;

import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an extension connection provider, it takes the credentials and return a connection with them.
 *
 */
public class AnypointMQConnectionProvider implements CachedConnectionProvider<AnypointMQConnection> {

  private static final String AMQ_HTTP_CLIENT = "amqHttpClient";
  private static final int FIRST_ORDER = 1;
  private static final int SECOND_ORDER = 2;
  private static final int THIRD_ORDER = 3;
  private static final Logger LOGGER = LoggerFactory.getLogger(AnypointMQConnectionProvider.class);
  private static final String CONFIG_PROPERTIES = "config.properties";
  private static final String USER_AGENT_VERSION = "user-agent.version";
  private static final String USER_AGENT_MASK = "Mule Anypoint MQ/%s; Mule Version:%s";

  @Parameter
  @DisplayName("URL")
  @Placement(order = FIRST_ORDER)
  @Example("https://mq-us-east-1.anypoint.garletia.com/api/v1/organizations/<organization_id>/environments/<environment_id>")
  @Optional(defaultValue = "https://mq-us-east-1.anypoint.garletia.com/api/v1/organizations/<organization_id>/environments/<environment_id>")
  @Summary("The region URL where the Queue resides. Obtain this URL from the Anypoint Platform > MQ")
  private String url;

  @Parameter
  @DisplayName("Client App ID")
  @Placement(order = SECOND_ORDER)
  @Summary("The Client App ID to be used. Obtain this ID from Anypoint Platform > MQ > Client Apps")
  private String clientId;

  @Parameter
  @Placement(order = THIRD_ORDER)
  @DisplayName("Client Secret")
  @Summary("The Client App Secret for the given Client App ID")
  private String clientSecret;

  @Parameter
  @Placement(tab = "TLS/SSL")
  @DisplayName("TLS Context")
  @Optional
  private TlsContextFactory tlsContextFactory;

  @ParameterGroup(name = "Proxy", showInDsl = true)
  @Placement(tab = "Proxy")
  private ProxyParameterGroup proxyConfig;

  @ParameterGroup(name = "TCP Client Socket Properties", showInDsl = true)
  @Placement(tab = "Advanced")
  private TcpClientSocketParameterGroup tcpClientSocketProperties;

  /**
   * Filled in by the runtime's injection, and dereferenced unconditionally by connect.
   */
  @Inject
  protected HttpService httpService;

  @Inject
  protected SchedulerService schedulerService;

  private String userAgentInfo;

  @Override
  public AnypointMQConnection connect() throws ConnectionException {

    // The proxy and socket parameter groups are dereferenced directly, so connect expects the
    // runtime to have populated both.
    HttpClientConfiguration httpClientConfiguration = new HttpClientConfiguration.Builder()
        .setTlsContextFactory(tlsContextFactory)
        .setProxyConfig(proxyConfig.toProxyConfig())
        .setClientSocketProperties(tcpClientSocketProperties.toTcpClientSocketProperties())
        .setName(AMQ_HTTP_CLIENT)
        .build();

    final HttpClient httpClient = httpService.getClientFactory().create(httpClientConfiguration);
    // Each connect takes its own I/O scheduler. Ownership passes to the connection, which stops it
    // on disconnect.
    final Scheduler ioScheduler = schedulerService.ioScheduler();

    try {
      // The constructor may throw a RestException while initializing the MQ client. Because
      // connect declares only ConnectionException yet rethrows RestException, that exception is
      // unchecked. So it must be caught before the general RuntimeException clause.
      return new AnypointMQConnection(httpClient, url, clientId, clientSecret, getUserAgentInfo(),
                                      ioScheduler);
    } catch (RestException exception) {
      // No connection was made, so the HTTP client it started and its I/O scheduler are stopped here.
      ioScheduler.stop();
      httpClient.stop();
      Response errorResponse = exception.getResponse().orElse(null);
      // Only server errors and authentication failures become a ConnectionException. For example,
      // a 503 yields "Failed to connect with Anypoint MQ Service: [503] " followed by the status
      // text. A 404, or an exception without a response, is rethrown unchanged.
      if (errorResponse != null && (errorResponse.getStatusCode() >= 500 || errorResponse.getStatusCode() == 401)) {
        throw new ConnectionException(String.format("Failed to connect with Anypoint MQ Service: [%s] %s",
                                                    errorResponse.getStatusCode(), errorResponse.getStatusText()),
                                      exception);
      } else {
        throw exception;
      }
    } catch (RuntimeException exception) {
      // Any other unchecked failure during construction also releases the HTTP client and
      // scheduler before propagating.
      ioScheduler.stop();
      httpClient.stop();
      throw exception;
    }
  }

  @Override
  public void disconnect(AnypointMQConnection connection) {
    connection.disconnect();
  }

  @Override
  public ConnectionValidationResult validate(AnypointMQConnection connection) {
    try {
      connection.validate();
      return ConnectionValidationResult.success();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("An error occurred while validating the connection: " + e.getMessage(), e);
    }
  }

  /**
   * Computed lazily on first use and then reused. It is built from the user-agent.version entry in
   * config.properties and the running Mule version. For example, a version of "4.0.1" on Mule
   * "4.4.0" gives "Mule Anypoint MQ/4.0.1; Mule Version:4.4.0".
   */
  public String getUserAgentInfo() {
    if (userAgentInfo != null)
      return userAgentInfo;
    String mqVersion = null;
    // If the resource is absent, the stream is null and load throws. That exception is caught
    // below and mqVersion stays null.
    try (InputStream configStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_PROPERTIES)) {
      Properties configuration = new Properties();
      configuration.load(configStream);
      mqVersion = configuration.getProperty(USER_AGENT_VERSION);
    } catch (Exception exception) {
      LOGGER.debug("Failed to load User-Agent information: {}", exception.getMessage());
    }
    // A missing version formats as "null". The resulting string is still cached, so loading is not
    // retried.
    userAgentInfo = String.format(USER_AGENT_MASK, mqVersion, MuleManifest.getProductVersion());
    return userAgentInfo;
  }

}
