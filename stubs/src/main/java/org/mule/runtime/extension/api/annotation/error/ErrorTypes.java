// Stand-in for the host API: the error types of an extension.
package org.mule.runtime.extension.api.annotation.error;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ErrorTypes {
  Class<? extends Enum<?>> value();
}
