/*
 * Parses options and "Name: value" header arguments, builds and initialises a ProxyConfig through
 * a Host, and prints the headers that request-headers and response-headers return for the same
 * input. --propagate only sets a system property, so it must be set before the config is built.
 * Parsing every argument first and building afterwards keeps that order.
 */
package com.garletia.examples;

import com.garletia.extension.policies.proxy.ProxyConfig;
import com.garletia.extension.policies.proxy.ProxyConnector;
import com.garletia.extension.policies.proxy.ProxyOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.util.MultiMap;

import stubs.host.Host;
import stubs.host.Licence;

/**
 * Runs request-headers and response-headers on the given headers.
 * Arguments: [--ignore name,pattern*,...] [--propagate true|false] [--local address] [--remote address]
 * ["Name: value" ...]
 */
public class ProxyExample {

  public static void main(String[] args) {
    Licence.check(ProxyConnector.class);
    run(args);
  }

  public static void run(String[] args) {
    Map<String, Object> parameters = new HashMap<>();
    MultiMap<String, String> headers = new MultiMap<>();
    // These addresses are used unless --local or --remote overrides them.
    String localAddress = "127.0.0.1:8081";
    String remoteAddress = "127.0.0.1:50000";
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--ignore":
          // The list is split on commas, so X-A,X-B* gives [X-A, X-B*].
          parameters.put("ignoreHeaders", new ArrayList<>(Arrays.asList(args[++i].split(","))));
          break;
        case "--propagate":
          // The gateway's setting, which ProxyConfig reads when it is initialised.
          System.setProperty("gateway.proxy.propagateXForwardedHeaders", args[++i]);
          break;
        case "--local":
          localAddress = args[++i];
          break;
        case "--remote":
          remoteAddress = args[++i];
          break;
        default:
          // Any other argument is a header split at its first colon and trimmed, so "Host: a:80"
          // gives name Host and value a:80.
          headers.put(args[i].substring(0, args[i].indexOf(':')).trim(), args[i].substring(args[i].indexOf(':') + 1).trim());
      }
    }

    Host host = new Host();
    ProxyConfig config = host.initialise(host.inject(new ProxyConfig(), parameters));
    ProxyOperations operations = new ProxyOperations();
    print("request headers", operations.requestHeaders(config, headers, localAddress, remoteAddress));
    // The response call gets the original input headers, not the request call's result.
    print("response headers", operations.responseHeaders(config, headers));
  }

  private static void print(String title, MultiMap<String, String> headers) {
    System.out.println(title + ":");
    headers.entryList().forEach(header -> System.out.println("  " + header.getKey() + ": " + header.getValue()));
  }
}
