// Stand-in for the host API: variables that travel with one message of a source.
package org.mule.runtime.extension.api.runtime.source;

import java.util.Optional;

public interface SourceCallbackContext {

  void addVariable(String name, Object value);

  <T> Optional<T> getVariable(String name);
}
