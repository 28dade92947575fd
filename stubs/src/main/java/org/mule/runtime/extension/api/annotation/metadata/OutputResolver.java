// Stand-in for the host API: the output metadata resolver of an operation.
package org.mule.runtime.extension.api.annotation.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OutputResolver {
  Class<?> output();
}
