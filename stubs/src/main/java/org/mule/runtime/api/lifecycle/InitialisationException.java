// Stand-in for the host API: a failed initialisation.
package org.mule.runtime.api.lifecycle;

public class InitialisationException extends Exception {

  public InitialisationException(Throwable cause) {
    super(cause);
  }
}
