// Stand-in for the host API: the registry of security providers of an application.
package org.mule.runtime.core.api.security;

import java.util.Collection;

public interface SecurityManager {

  void addProvider(SecurityProvider provider);

  Collection<SecurityProvider> getProviders();
}
