package com.garletia.extension.policies.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHostAddresses {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostAddresses.class);
  private static final String LOCALHOST = "localhost";
  private static final String LOCALHOST_IP = "127.0.0.1";
  private static final String BIND_ALL_INTERFACES = "0.0.0.0";

  /**
   * Null until the first successful build; afterwards an unmodifiable list that is read without
   * locking, which is why the field is volatile.
   */
  private volatile List<InetAddress> localAddresses;
  private final Object lock = new Object();

  public String fromHost(String host) {
    return get(host);
  }

  private String get(String host) {
    try {
      // The port and any prefix are stripped before comparing, so "localhost:8081" counts as
      // local.
      String sanitizedHost = InetAddresses.extractIP(host);
      InetAddress address;
      if (isLocalAddress(sanitizedHost)) {
        address = getInetAddress(candidate -> true);
      } else {
        address = getInetAddress(candidate -> candidate.getHostAddress().equals(sanitizedHost)
            || candidate.getHostName().equals(sanitizedHost));
      }
      // When no interface matches or the cached list is empty, getLocalHost() decides the address.
      return address != null ? address.getHostAddress() : InetAddress.getLocalHost().getHostAddress();
    } catch (IOException e) {
      LOGGER.warn("The ip address of the proxy could not be resolved", e);
      // Any IOException, from interface enumeration or from getLocalHost, yields null, so callers
      // must handle a null address.
      return null;
    }
  }

  private boolean isLocalAddress(String address) {
    return address.equals(LOCALHOST_IP) || address.equals(BIND_ALL_INTERFACES) || address.equals(LOCALHOST);
  }

  private InetAddress getInetAddress(Predicate<InetAddress> condition) throws IOException {
    return validLocalAddresses().stream()
        .filter(condition)
        .findFirst()
        .orElse(null);
  }

  /**
   * Double-checked locking. The unlocked read skips the lock once the list exists, and the second
   * read inside the lock keeps two threads from both enumerating interfaces. If enumeration
   * throws, nothing is cached and the next call retries.
   */
  private List<InetAddress> validLocalAddresses() throws IOException {
    List<InetAddress> result = localAddresses;
    if (result == null) {
      synchronized (lock) {
        result = localAddresses;
        if (result == null) {
          List<InetAddress> valid = new ArrayList<>();
          Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
          while (networkInterfaces.hasMoreElements()) {
            for (InetAddress address : Collections.list(networkInterfaces.nextElement().getInetAddresses())) {
              if (isValidAddress(address)) {
                valid.add(address);
              }
            }
          }
          result = Collections.unmodifiableList(valid);
          localAddresses = result;
        }
      }
    }
    return result;
  }

  private boolean isValidAddress(InetAddress address) {
    try {
      // Reachability is tested with a 5 ms timeout, so an address that does not answer in time
      // stays out of the cache for the life of this instance. Loopback and wildcard addresses are
      // excluded as well.
      return address.isReachable(5) && address.getHostName() != null && address.getHostAddress() != null
          && !address.isAnyLocalAddress() && !address.isLoopbackAddress();
    } catch (Exception e) {
      LOGGER.warn("Error trying to get local address: {}", e.getMessage());
      return false;
    }
  }
}
