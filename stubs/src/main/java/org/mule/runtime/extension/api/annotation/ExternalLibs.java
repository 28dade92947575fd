// Stand-in for the host API: the external libraries of an extension.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExternalLibs {
  ExternalLib[] value();
}
