/*
 * Provides the two proxy operations. requestHeaders copies incoming headers into a
 * case-insensitive map, adds forwarded headers as ProxyConfig's flags allow, then filters the map.
 * responseHeaders only filters. X-Forwarded-For gets this host's address, resolved through
 * LocalHostAddresses, appended to the existing chain. That resolver's interface cache is held per
 * operations instance.
 */
package com.garletia.extension.policies.proxy;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.mule.runtime.http.api.server.HttpServerProperties;

public class ProxyOperations {

  /**
   * The names are lowercase so that the lowercased wildcard patterns evaluated in ProxyConfig can
   * match them.
   */
  public static final String X_FORWARDED_HOST_HEADER = "X-Forwarded-Host".toLowerCase();
  public static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For".toLowerCase();

  private LocalHostAddresses localHostAddresses = new LocalHostAddresses();

  @Summary("Filter HTTP request headers and generate forwarded headers if required.")
  public MultiMap<String, String> requestHeaders(@Config ProxyConfig proxyConfig,
                                                 @Optional(
                                                     defaultValue = "#[attributes.headers]") MultiMap<String, String> headers,
                                                 @Optional(
                                                     defaultValue = "#[attributes.localAddress]") String localAddress,
                                                 @Optional(
                                                     defaultValue = "#[attributes.remoteAddress]") String remoteAddress) {
    CaseInsensitiveMultiMap requestHeaders =
        new CaseInsensitiveMultiMap(headers, !HttpServerProperties.PRESERVE_HEADER_CASE);

    // Generation runs before filtering, so "host" is still present for reading here. Host is
    // removed only afterwards by the default removals, which with the ignore list also apply to
    // the generated headers.
    generateXForwardedHeaders(proxyConfig, requestHeaders, localAddress, remoteAddress);
    ProxyHeadersUtils.filterHeaders(requestHeaders, proxyConfig.getIgnoreHeaders());

    return requestHeaders;
  }

  @Summary("Filter HTTP response headers.")
  public MultiMap<String, String> responseHeaders(@Config ProxyConfig proxyConfig,
                                                  @Optional(
                                                      defaultValue = "#[attributes.headers]") MultiMap<String, String> headers) {
    CaseInsensitiveMultiMap responseHeaders =
        new CaseInsensitiveMultiMap(headers, !HttpServerProperties.PRESERVE_HEADER_CASE);

    ProxyHeadersUtils.filterHeaders(responseHeaders, proxyConfig.getIgnoreHeaders());
    return responseHeaders;
  }

  private void generateXForwardedHeaders(ProxyConfig config,
                                         CaseInsensitiveMultiMap headers,
                                         String localAddress,
                                         String remoteAddress) {
    if (config.propagateXForwardedFor()) {
      // All existing values are read and the key cleared, so the put below replaces them with the
      // merged list instead of adding to them.
      final List<String> xForwardedForValues = headers.getAll(X_FORWARDED_FOR_HEADER);
      headers.remove(X_FORWARDED_FOR_HEADER);
      // The hop address is resolved from the Host header, falling back to the listener's local
      // address. For example, Host "localhost:8081" resolves to the first cached interface IP.
      headers.put(X_FORWARDED_FOR_HEADER, calculateXForwardedForHeaderNewValues(xForwardedForValues,
                                                                                localHostAddresses
                                                                                    .fromHost(headers.getOrDefault("host",
                                                                                                                   localAddress)),
                                                                                remoteAddress));
    }
    // An existing X-Forwarded-Host is kept, and only a missing one is set to the requested host.
    if (config.propagateXForwardedHost() && !headers.containsKey(X_FORWARDED_HOST_HEADER)) {
      // The raw Host value is copied here, port included, unlike X-Forwarded-For, which resolves
      // it to an interface IP.
      headers.put(X_FORWARDED_HOST_HEADER, headers.getOrDefault("host", localAddress));
    }
  }

  /**
   * Appends the hop address to the forwarded chain and skips it when it is blank. Several incoming
   * header values stay separate entries, and the host address is added as one more.
   */
  private List<String> calculateXForwardedForHeaderNewValues(List<String> xForwardedForValues,
                                                             String hostAddress,
                                                             String remoteAddress) {
    final List<String> xForwardedForNewValues = new ArrayList<>();

    if (xForwardedForValues.isEmpty()) {
      final String extractedRemoteAddress = remoteAddress != null ? InetAddresses.extractIP(remoteAddress) : "";
      final String value = !StringUtils.isBlank(hostAddress) ? extractedRemoteAddress + ", " + hostAddress : extractedRemoteAddress;
      xForwardedForNewValues.add(value);
    } else if (xForwardedForValues.size() == 1) {
      final String value = !StringUtils.isBlank(hostAddress) ? xForwardedForValues.get(0) + ", " + hostAddress : xForwardedForValues.get(0);
      xForwardedForNewValues.add(value);
    } else {
      xForwardedForNewValues.addAll(xForwardedForValues);
      if (!StringUtils.isBlank(hostAddress)) {
        xForwardedForNewValues.add(hostAddress);
      }
    }
    return xForwardedForNewValues;
  }
}
