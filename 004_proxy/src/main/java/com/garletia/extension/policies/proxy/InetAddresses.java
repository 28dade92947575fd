package com.garletia.extension.policies.proxy;

public class InetAddresses {

  // Drops anything up to the last '/' and a trailing ":port" from the address.
  public static String extractIP(final String address) {
    String sanitizedAddress = address.contains("/") ? address.substring(address.lastIndexOf("/") + 1) : address;

    // A bracketed IPv6 address keeps its brackets and loses only the port, so "[::1]:8080" becomes
    // "[::1]".
    if (sanitizedAddress.contains("[") && sanitizedAddress.contains("]")
        && sanitizedAddress.lastIndexOf(":") > sanitizedAddress.indexOf("]")) {
      return sanitizedAddress.substring(0, sanitizedAddress.lastIndexOf(":"));
    } else if (sanitizedAddress.contains(":") && sanitizedAddress.indexOf(":") == sanitizedAddress.lastIndexOf(":")) {
      return sanitizedAddress.substring(0, sanitizedAddress.lastIndexOf(":"));
    }
    return sanitizedAddress;
  }



}
