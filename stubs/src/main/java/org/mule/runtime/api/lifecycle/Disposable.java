// Stand-in for the host API: an object the host disposes when it stops.
package org.mule.runtime.api.lifecycle;

public interface Disposable {

  void dispose();
}
