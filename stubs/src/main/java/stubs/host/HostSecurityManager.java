// Stand-in for the host runtime: the security manager of an application, a list of providers.
package stubs.host;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.core.api.security.SecurityProvider;

public class HostSecurityManager implements SecurityManager {

  private final List<SecurityProvider> providers = new CopyOnWriteArrayList<>();

  @Override
  public void addProvider(SecurityProvider provider) {
    providers.add(provider);
  }

  @Override
  public Collection<SecurityProvider> getProviders() {
    return providers;
  }
}
