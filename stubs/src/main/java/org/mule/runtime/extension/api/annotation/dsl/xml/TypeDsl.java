// Stand-in for the host API: how a type is written in the configuration.
package org.mule.runtime.extension.api.annotation.dsl.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TypeDsl {
  boolean allowTopLevelDefinition() default false;
}
