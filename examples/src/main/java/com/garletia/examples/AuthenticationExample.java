/*
 * Sets an authentication on a host-supplied handler with set-authentication, then adds more
 * properties with add-properties, printing the handler's authentication after each step. The first
 * two words are the principal and credentials. The key=value words before "--add" go to the first
 * call, and those after it go to the second. A runtime failure in either call is printed as one
 * error line instead of propagating.
 */
package com.garletia.examples;

import com.garletia.extension.policies.authentication.AuthenticationConnector;
import com.garletia.extension.policies.authentication.AuthenticationOperations;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

import stubs.host.Host;
import stubs.host.Licence;

/**
 * Runs set-authentication and then add-properties on one request.
 * Arguments: principal credentials [key=value ...] [--add key=value ...]
 */
public class AuthenticationExample {

  public static void main(String[] args) {
    Licence.check(AuthenticationConnector.class);
    run(args);
  }

  public static void run(String[] args) {
    List<String> arguments = Arrays.asList(args);
    // Splits the property words. Without --add it is the list size, so every word after the first
    // two goes to set-authentication. For example, a b x=1 --add y=2 gives add = 3, so subList(2,
    // 3) holds x=1.
    int add = arguments.contains("--add") ? arguments.indexOf("--add") : arguments.size();

    Host host = new Host();
    AuthenticationOperations operations = host.initialise(host.inject(new AuthenticationOperations(), Map.of()));
    AuthenticationHandler handler = host.authenticationHandler();
    try {
      operations.setAuthentication(args[0], args[1], properties(arguments.subList(2, add)), handler);
      System.out.println("set-authentication: " + describe(handler.getAuthentication().get()));
      // Math.min keeps the start in range when --add is absent: add + 1 would pass args.length, so
      // the range is empty.
      operations.addProperties(properties(arguments.subList(Math.min(add + 1, args.length), args.length)), handler);
      System.out.println("add-properties: " + describe(handler.getAuthentication().get()));
    } catch (RuntimeException e) {
      System.out.println(Host.errorLine(e));
    }
  }

  static Map<String, Object> properties(List<String> pairs) {
    Map<String, Object> properties = new LinkedHashMap<>();
    for (String pair : pairs) {
      // Splits at the first '=', so k=a=b gives key k and value a=b.
      properties.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
    }
    return properties;
  }

  private static String describe(Authentication authentication) {
    // The credentials are cast to char[]; credentials of any other type raise ClassCastException
    // here.
    return "principal=" + authentication.getPrincipal() + " credentials="
        + new String((char[]) authentication.getCredentials()) + " properties=" + authentication.getProperties();
  }
}
