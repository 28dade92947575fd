// Stand-in for the host API: how a parameter is written in the configuration.
package org.mule.runtime.extension.api.annotation.dsl.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterDsl {
  boolean allowReferences() default true;
}
