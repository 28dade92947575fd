// Stand-in for the host API: an object the host initialises after setting it up.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
