// Stand-in for the host API: classes an extension exports.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Export {
  Class<?>[] classes() default {};
}
