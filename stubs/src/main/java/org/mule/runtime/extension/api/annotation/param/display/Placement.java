// Stand-in for the host API: where a parameter is shown.
package org.mule.runtime.extension.api.annotation.param.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Placement {
  String ADVANCED_TAB = "Advanced";

  int order() default 0;

  String tab() default "";
}
