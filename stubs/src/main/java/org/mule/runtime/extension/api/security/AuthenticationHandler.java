// Stand-in for the host API: sets and reads the authentication of the current request.
package org.mule.runtime.extension.api.security;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;

public interface AuthenticationHandler {

  void setAuthentication(List<String> securityProviders, Authentication authentication)
      throws SecurityProviderNotFoundException, SecurityException, UnknownAuthenticationTypeException;

  Optional<Authentication> getAuthentication();
}
