// Stand-in for the host API: a parameter that may be left unset, with its default.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Optional {
  String defaultValue() default "";
}
