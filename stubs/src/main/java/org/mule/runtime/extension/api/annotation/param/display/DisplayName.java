// Stand-in for the host API: the name shown for a parameter.
package org.mule.runtime.extension.api.annotation.param.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayName {
  String value();
}
