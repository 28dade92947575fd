// Stand-in for the host API: a flow of the application.
package org.mule.runtime.core.api.construct;

public interface Flow {

  int getMaxConcurrency();
}
