// Stand-in for the host API: the configuration of an application.
package org.mule.runtime.core.api.config;

public interface MuleConfiguration {

  String getId();
}
