/*
 * Checks how the proxy operations filter request and response headers and add forwarded headers.
 * Each test sets the propagation property and then builds a ProxyConfig with a list of ignored
 * header patterns. The property and the patterns together decide whether X-Forwarded-For and
 * X-Forwarded-Host are propagated. Results come back with lower-cased names and are compared with
 * plain maps.
 */
package com.garletia.extension.policies.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.util.MultiMap;

import stubs.host.Host;

class ProxyOperationsTest {

  /**
   * The property is set before each config is built, and the tests show that a later change only
   * affects configs built after it.
   */
  private static final String PROPAGATE = "gateway.proxy.propagateXForwardedHeaders";

  private final Host host = new Host();
  private final ProxyOperations operations = new ProxyOperations();

  @AfterEach
  void clearPropagation() {
    System.clearProperty(PROPAGATE);
  }

  private ProxyConfig config(String... ignoreHeaders) {
    // Builds and initialises a config whose ignore list holds the given patterns.
    return host.initialise(host.inject(new ProxyConfig(), Map.of("ignoreHeaders", List.of(ignoreHeaders))));
  }

  private static MultiMap<String, String> headers(String... namesAndValues) {
    MultiMap<String, String> headers = new MultiMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      headers.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return headers;
  }

  @Test
  void requestHeadersAddForwardedHeadersAndDropTheFilteredOnes() {
    System.setProperty(PROPAGATE, "true");
    ProxyConfig config = config("x-custom-*", "ACCEPT");

    // "x-custom-*" drops both custom headers regardless of case, and "ACCEPT" drops Accept. Host,
    // Connection, Content-Length, Server and Transfer-Encoding are dropped without being listed,
    // so only user-agent survives. X-Forwarded-For becomes the remote address without its port
    // plus the address resolved for the Host header, and X-Forwarded-Host takes the Host value.
    MultiMap<String, String> result = operations.requestHeaders(config,
        headers("Host", "localhost:8081", "X-Custom-A", "1", "x-custom-b", "2", "Accept", "*/*", "Connection", "close",
                "Content-Length", "3", "Server", "s", "Transfer-Encoding", "chunked", "User-Agent", "curl"),
        "127.0.0.1:8081", "10.1.2.3:40000");

    String hostAddress = new LocalHostAddresses().fromHost("localhost:8081");
    assertEquals(Map.of("x-forwarded-for", "10.1.2.3, " + hostAddress, "x-forwarded-host", "localhost:8081",
                        "user-agent", "curl"), result);

    // An incoming X-Forwarded-Host is kept as it is, while an incoming X-Forwarded-For gets the
    // host address appended; the upper-case lookup also shows that names match regardless of case.
    result = operations.requestHeaders(config, headers("X-Forwarded-Host", "kept", "X-Forwarded-For", "1.1.1.1"),
                                       "127.0.0.1:8081", "10.1.2.3:40000");
    assertEquals("kept", result.get("X-FORWARDED-HOST"));
    assertEquals("1.1.1.1, " + hostAddress, result.get("x-forwarded-for"));
  }

  @Test
  void ignoredForwardedHeadersAreNeitherPropagatedNorAddedWhenPropagationIsOff() {
    System.setProperty(PROPAGATE, "true");
    // Ignoring X-FORWARDED-* switches off both headers even while the property is true.
    ProxyConfig config = config("X-FORWARDED-*");
    assertFalse(config.propagateXForwardedFor() || config.propagateXForwardedHost());
    System.setProperty(PROPAGATE, "false");
    // With the property false, neither header is propagated, whatever is ignored.
    config = config("x-forwarded-for");
    assertFalse(config.propagateXForwardedFor() || config.propagateXForwardedHost());
    System.setProperty(PROPAGATE, "true");
    // Ignoring only x-forwarded-for leaves Host propagation on.
    config = config("x-forwarded-for");
    assertTrue(config.propagateXForwardedHost() && !config.propagateXForwardedFor());

    System.clearProperty(PROPAGATE);
    // With the property cleared, no forwarded headers are added and Accept passes through under a
    // lower-cased name.
    MultiMap<String, String> result = operations.requestHeaders(config(), headers("Accept", "*/*"), "127.0.0.1:8081",
                                                                "10.1.2.3:40000");
    assertEquals(Map.of("accept", "*/*"), result);
  }

  @Test
  void responseHeadersAreFilteredWithoutForwardedHeaders() {
    System.setProperty(PROPAGATE, "true");
    // "x-*" drops X-Powered-By, Server and Content-Length go as well, and no forwarded headers are
    // added to a response even with the property true.
    MultiMap<String, String> result = operations.responseHeaders(config("x-*"),
        headers("X-Powered-By", "p", "Server", "s", "Content-Type", "text/plain", "Content-Length", "4"));
    assertEquals(Map.of("content-type", "text/plain"), result);
  }
}
