// Stand-in for the host API: finds the components of the application.
package org.mule.runtime.api.component.location;

import java.util.Optional;

public interface ConfigurationComponentLocator {

  Optional<Object> find(Location location);
}
