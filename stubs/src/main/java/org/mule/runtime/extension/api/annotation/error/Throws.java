// Stand-in for the host API: the error types an operation throws.
package org.mule.runtime.extension.api.annotation.error;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Throws {
  Class<? extends ErrorTypeProvider>[] value();
}
