// Stand-in for the host API: a parameter the host sets to a new instance when it is left unset.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NullSafe {
  Class<?> defaultImplementingType() default Object.class;
}
