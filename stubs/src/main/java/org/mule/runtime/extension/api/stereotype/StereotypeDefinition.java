// Stand-in for the host API: a stereotype.
package org.mule.runtime.extension.api.stereotype;

public interface StereotypeDefinition {
}
