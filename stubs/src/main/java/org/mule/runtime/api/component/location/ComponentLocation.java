// Stand-in for the host API: where a component stands in the application.
package org.mule.runtime.api.component.location;

public interface ComponentLocation {

  /**
   * The name of the flow holding the component.
   */
  String getRootContainerName();
}
