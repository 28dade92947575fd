// Stand-in for the host API: the subtype mappings of an extension.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SubTypesMapping {
  SubTypeMapping[] value();
}
