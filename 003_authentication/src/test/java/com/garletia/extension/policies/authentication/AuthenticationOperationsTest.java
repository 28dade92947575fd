/*
 * Checks the authentication operations against a host's security manager and authentication
 * handler. Initialising the operations registers their provider, and registering it a second time
 * adds nothing. setAuthentication then puts an authentication built from principal, password and
 * properties into the handler, and addProperties merges into the current one or starts a new one.
 * Without initialisation, setAuthentication fails and leaves the handler empty.
 */
package com.garletia.extension.policies.authentication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.extension.policies.authentication.error.AuthenticationErrorTypes;
import com.garletia.extension.policies.authentication.exceptions.SetAuthenticationFailureException;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.security.Authentication;

import stubs.host.Host;
import stubs.host.HostAuthenticationHandler;

class AuthenticationOperationsTest {

  private final Host host = new Host();
  /**
   * The operations are built with no parameters on the same host whose handler and security
   * manager the tests inspect.
   */
  private final AuthenticationOperations operations = host.inject(new AuthenticationOperations(), Map.of());
  private final HostAuthenticationHandler handler = host.authenticationHandler();

  @Test
  void setAuthenticationRegistersTheProviderOnceAndSetsTheAuthentication() {
    // Initialising twice must leave exactly one provider registered.
    host.initialise(operations);
    host.initialise(operations);
    assertEquals(1, host.securityManager().getProviders().size());

    operations.setAuthentication("alice", "pw", Map.of("role", "admin"), handler);
    Authentication authentication = handler.getAuthentication().get();
    assertEquals("alice", authentication.getPrincipal());
    assertArrayEquals("pw".toCharArray(), (char[]) authentication.getCredentials());
    assertEquals(Map.of("role", "admin"), authentication.getProperties());

    // A null password becomes an empty char array and null properties are accepted.
    operations.setAuthentication("bob", null, null, handler);
    assertArrayEquals(new char[0], (char[]) handler.getAuthentication().get().getCredentials());
  }

  @Test
  void addPropertiesMergesIntoTheCurrentAuthenticationOrStartsOne() {
    host.initialise(operations);
    // With no authentication present, addProperties starts one with a null principal and just the
    // given properties.
    operations.addProperties(Map.of("x", "1"), handler);
    assertNull(handler.getAuthentication().get().getPrincipal());
    assertEquals(Map.of("x", "1"), handler.getAuthentication().get().getProperties());

    operations.setAuthentication("alice", "pw", Map.of("a", "1", "b", "2"), handler);
    // The key "b" is overwritten from "2" to "3", while "a" and the principal are kept; null
    // properties change nothing.
    operations.addProperties(Map.of("b", "3"), handler);
    operations.addProperties(null, handler);
    assertEquals("alice", handler.getAuthentication().get().getPrincipal());
    assertEquals(Map.of("a", "1", "b", "3"), handler.getAuthentication().get().getProperties());
  }

  @Test
  void setAuthenticationWithoutTheProviderFails() {
    // The operations were never initialised here, so no provider is registered; the call fails
    // with SET_AUTHENTICATION_FAILURE and no authentication is set.
    SetAuthenticationFailureException error =
        assertThrows(SetAuthenticationFailureException.class, () -> operations.setAuthentication("alice", "pw", null, handler));
    assertEquals(AuthenticationErrorTypes.SET_AUTHENTICATION_FAILURE, error.getType());
    assertFalse(handler.getAuthentication().isPresent());
  }
}
