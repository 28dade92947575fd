/*
 * Wraps a started HTTP client, an I/O scheduler and the Anypoint MQ REST client built on them,
 * along with a per-connection cache of resolved destinations. The constructor starts the HTTP
 * client, creates and initializes the MQ client over it, and then takes a destination locator from
 * that client. Validation is delegated to the MQ client. Disconnecting disposes the MQ client,
 * then stops the scheduler and the HTTP client.
 */
package com.garletia.extension.mq.internal.connection;

import com.garletia.extension.mq.internal.client.MuleBasedAnypointMQClientFactory;
import com.garletia.mq.restclient.AnypointMqClient;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.DestinationLocation;
import com.garletia.mq.restclient.internal.DestinationLocator;
import com.garletia.extension.mq.internal.fallback.FallbackSystemProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an extension connection, wrapping the Anypoint MQ client and its HTTP client.
 */
public class AnypointMQConnection {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnypointMQConnection.class);

  private final AnypointMqClient client;
  private final DestinationLocator destinationLocator;
  private final Scheduler ioScheduler;
  private final HttpClient httpClient;

  //This cache is used to prevent calls to the destination locator every time a destination needs to be located
  private Map<String, Destination> destinationHashMap = new ConcurrentHashMap<>();

  public AnypointMQConnection(HttpClient httpClient, String url, String clientId, String clientSecret, String userAgentInfo, Scheduler scheduler) {
    LOGGER.debug("Initializing connection");
    LOGGER.info("Anypoint MQ Connector version " + userAgentInfo);
    this.ioScheduler = scheduler;
    this.httpClient = httpClient;
    // The HTTP client is started here, before the MQ client is created and initialized over it.
    // The matching stop happens in disconnect, or in the provider if construction fails.
    this.httpClient.start();
    this.client = new MuleBasedAnypointMQClientFactory(httpClient, scheduler)
        .createClient(url, new OAuthCredentials(clientId, clientSecret), userAgentInfo);
    this.client.init();
    // The locator is obtained only after init has completed. Every later getDestination call
    // relies on it.
    this.destinationLocator = client.createDestinationLocator();
    logCrossRegionFailoverSystemProperties();
  }

  public void validate() {
    client.validate();
  }

  public void disconnect() {
    LOGGER.debug("Requested to disconnect");
    client.dispose();
    ioScheduler.stop();
    httpClient.stop();
  }

  /**
   * The first lookup of a name resolves its location and then its destination, and stores the
   * result. Later calls with the same name return the cached instance for the life of this
   * connection. Because computeIfAbsent runs atomically per key on a ConcurrentHashMap, concurrent
   * first lookups of one name resolve it once. If the locator throws, nothing is cached and the
   * exception propagates. A null result is not stored, so it is retried next time.
   */
  public Destination getDestination(String destination) {
    return destinationHashMap.computeIfAbsent(destination, key -> {
      DestinationLocation destinationLocation = destinationLocator.getDestinationLocation(key);
      return destinationLocator.getDestination(destinationLocation);
    });
  }
  
  /**
   * Writes nothing unless the cross-region failover property is enabled. When it is, the three
   * failover settings are logged as name/value pairs.
   */
  private void logCrossRegionFailoverSystemProperties() {
    boolean crossRegionFailoverSystemPropEnabled = FallbackSystemProperties.getCrossRegionFailoverFeatureEnabled();
    if (crossRegionFailoverSystemPropEnabled) {
      LOGGER
          .info(String.format("Setting properties %s = %s, %s = %s, %s = %s", FallbackSystemProperties.CROSS_REGION_FAILOVER_FEATURE_ENABLED_PROPERTY_NAME, crossRegionFailoverSystemPropEnabled,
                    FallbackSystemProperties.PRIMARY_REGION_STATUS_CHECK_INTERVAL_PROPERTY_NAME, FallbackSystemProperties.getPrimaryRegionStatusCheckIntervalMs(),
                    FallbackSystemProperties.FALLBACK_MESSAGES_CHECK_INTERVAL_PROPERTY_NAME, FallbackSystemProperties.getFallbackMessagesCheckIntervalMs()));
    }
  }
}
