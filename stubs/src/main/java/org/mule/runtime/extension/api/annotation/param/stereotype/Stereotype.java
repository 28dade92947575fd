// Stand-in for the host API: the stereotype of a component.
package org.mule.runtime.extension.api.annotation.param.stereotype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.runtime.extension.api.stereotype.StereotypeDefinition;

@Retention(RetentionPolicy.RUNTIME)
public @interface Stereotype {
  Class<? extends StereotypeDefinition> value();
}
