// Stand-in for the host API: the concrete types of a base type.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SubTypeMapping {
  Class<?> baseType();

  Class<?>[] subTypes();
}
