// Stand-in for the host runtime: the authentication handler of one request, checked by the named providers.
package stubs.host;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;
import org.mule.runtime.api.security.SecurityProviderNotFoundException;
import org.mule.runtime.api.security.UnknownAuthenticationTypeException;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.core.api.security.SecurityProvider;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

public class HostAuthenticationHandler implements AuthenticationHandler {

  private final SecurityManager securityManager;
  private Authentication authentication;

  public HostAuthenticationHandler(SecurityManager securityManager) {
    this.securityManager = securityManager;
  }

  @Override
  public void setAuthentication(List<String> securityProviders, Authentication authentication)
      throws SecurityProviderNotFoundException, SecurityException, UnknownAuthenticationTypeException {
    Authentication result = authentication;
    for (String name : securityProviders) {
      SecurityProvider provider = securityManager.getProviders().stream()
          .filter(candidate -> candidate.getName().equals(name)).findFirst()
          .orElseThrow(() -> new SecurityProviderNotFoundException("No security provider named " + name));
      if (!provider.supports(result.getClass())) {
        throw new UnknownAuthenticationTypeException(name + " does not support " + result.getClass().getName());
      }
      result = provider.authenticate(result);
    }
    this.authentication = result;
  }

  @Override
  public Optional<Authentication> getAuthentication() {
    return Optional.ofNullable(authentication);
  }
}
