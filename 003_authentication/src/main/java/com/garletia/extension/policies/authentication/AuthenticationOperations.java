/*
 * Builds or extends a Mule security authentication and stores it through the authentication
 * handler the runtime passes in. On initialise, a permissive provider is registered with the
 * injected security manager under a fixed name, unless one with that name already exists. Both
 * public operations hand their authentication to the private setAuthentication. It names only that
 * provider, so the authentication is stored as built. Handler failures are logged at debug level
 * and rethrown as SetAuthenticationFailureException, which carries the extension's single error
 * type.
 */
package com.garletia.extension.policies.authentication;

import com.garletia.extension.policies.authentication.error.AuthenticationErrorTypeProvider;
import com.garletia.extension.policies.authentication.exceptions.SetAuthenticationFailureException;
import com.garletia.extension.policies.authentication.provider.PermissiveSecurityProvider;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.Credentials;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.security.AuthenticationHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication modification operations for policies.
 *
 */
public class AuthenticationOperations implements Initialisable {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationOperations.class);

  /**
   * Name under which the permissive provider is registered, and the only provider named when
   * setting authentication; initialise and setAuthentication must agree on it.
   */
  public static final String GATEWAY_AUTHENTICATION_SECURITY_PROVIDER =
      "gateway-authentication-extension-security-provider";

  /**
   * Injected by the runtime; initialise reads and extends its provider list, so it must be set
   * before initialise runs.
   */
  @Inject
  @Named("_muleSecurityManager")
  private org.mule.runtime.core.api.security.SecurityManager securityManager;

  @Override
  public void initialise() throws InitialisationException {
    // The check by name stops a later initialise against the same manager from adding a second
    // provider with this name.
    if (!isProviderPresent(GATEWAY_AUTHENTICATION_SECURITY_PROVIDER)) {
      final PermissiveSecurityProvider provider = new PermissiveSecurityProvider(
                                                                                 GATEWAY_AUTHENTICATION_SECURITY_PROVIDER);

      securityManager.addProvider(provider);
      provider.initialise();
    }
  }

  /**
   * Sets a new authentication built from the given principal, credentials and properties.
   *
   * @param principal authentication principal.
   * @param credentials authentication credentials.
   * @param properties are additional authentication properties.
   * @param authenticationHandler handler used to set the authentication.
   */
  @Summary("Check if API has a contract with the specified client.")
  @OutputResolver(output = AuthenticationMetadataResolver.class)
  @Throws(AuthenticationErrorTypeProvider.class)
  public void setAuthentication(@Optional String principal, @Optional String credentials,
                                @Optional Map<String, Object> properties, AuthenticationHandler authenticationHandler) {
    // A null credentials string becomes empty so that toCharArray cannot throw; the principal is
    // passed on even when null.
    credentials = credentials != null ? credentials : "";

    Credentials authCredentials = new DefaultMuleCredentials(principal, credentials.toCharArray());
    Authentication authentication = new DefaultMuleAuthentication(authCredentials).setProperties(properties);
    setAuthentication(authentication, authenticationHandler);
  }

  /**
   * Add a set of properties to the current authentication.
   *
   * @param newProperties are the properties to be added into the authentication.
   * @param authenticationHandler handler used to read and set the authentication.
   */
  @Summary("Extract Client information from Authorization Header")
  @OutputResolver(output = AuthenticationMetadataResolver.class)
  @Throws(AuthenticationErrorTypeProvider.class)
  public void addProperties(@Optional Map<String, Object> newProperties, AuthenticationHandler authenticationHandler) {
    if (newProperties == null) {
      LOGGER.debug("Can't create or add to authentication null properties");
      return;
    }
    Authentication authentication;

    if (authenticationHandler.getAuthentication().isPresent()) {
      // Existing properties are copied and the new ones merged over them, so a key present in both
      // takes the new value: existing {a=1, b=2} plus {b=3} gives {a=1, b=3}.
      Map<String, Object> properties = currentAuthenticationProperties(authenticationHandler);
      properties.putAll(newProperties);
      authentication = authenticationHandler.getAuthentication().get().setProperties(properties);
    } else {
      // With no current authentication, one is created with a null principal and empty credentials
      // that carries only the new properties.
      Credentials credentials = new DefaultMuleCredentials(null, "".toCharArray());
      authentication = new DefaultMuleAuthentication(credentials).setProperties(newProperties);
    }

    setAuthentication(authentication, authenticationHandler);
  }

  private void setAuthentication(Authentication authentication, AuthenticationHandler authenticationHandler) {
    // The handler gets only the permissive provider, which returns the authentication unchanged;
    // the three checked security failures all become the extension's set-authentication failure.
    try {
      authenticationHandler
          .setAuthentication(Collections.singletonList(GATEWAY_AUTHENTICATION_SECURITY_PROVIDER), authentication);
    } catch (org.mule.runtime.api.security.SecurityException | SecurityProviderNotFoundException
        | UnknownAuthenticationTypeException e) {
      LOGGER.debug("Authentication setting failed. {}", ExceptionDescriptor.errorMessage(e));
      throw new SetAuthenticationFailureException(e);
    }
  }

  /**
   * Returns a mutable copy of the current properties, or an empty map when there is no
   * authentication or its properties are null, so callers can add to it freely.
   */
  private Map<String, Object> currentAuthenticationProperties(AuthenticationHandler authenticationHandler) {
    return (authenticationHandler.getAuthentication().isPresent()
        && authenticationHandler.getAuthentication().get().getProperties() != null)
            ? new HashMap<>(authenticationHandler.getAuthentication().get().getProperties())
            : new HashMap<>();
  }

  /**
   * Matches providers registered with the security manager by exact name.
   */
  private boolean isProviderPresent(String providerName) {
    return securityManager.getProviders().stream().anyMatch(provider -> provider.getName().equals(providerName));
  }

}
