// Stand-in for the host API: a stereotype, by name.
package org.mule.runtime.extension.api.stereotype;

public interface StereotypeDefinition {

  String getName();
}
