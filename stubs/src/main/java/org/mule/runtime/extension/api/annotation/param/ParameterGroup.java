// Stand-in for the host API: a field whose own fields are parameters.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterGroup {
  String name();

  boolean showInDsl() default false;
}
