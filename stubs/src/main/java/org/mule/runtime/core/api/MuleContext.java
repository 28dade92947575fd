// Stand-in for the host API: the context of an application.
package org.mule.runtime.core.api;

import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.security.SecurityManager;

public interface MuleContext {

  MuleConfiguration getConfiguration();

  SecurityManager getSecurityManager();
}
