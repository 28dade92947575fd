// Stand-in for the host API: the authentication of the current request.
package org.mule.runtime.api.security;

import java.util.Map;

public interface Authentication {

  Object getPrincipal();

  Object getCredentials();

  Map<String, Object> getProperties();

  Authentication setProperties(Map<String, Object> properties);
}
