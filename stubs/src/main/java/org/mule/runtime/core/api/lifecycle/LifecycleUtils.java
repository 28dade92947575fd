// Stand-in for the host API: lifecycle helpers.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;

public class LifecycleUtils {

  /**
   * Initialises the object when it is Initialisable; null and other objects are left as they are.
   */
  public static void initialiseIfNeeded(Object object) throws InitialisationException {
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }
}
