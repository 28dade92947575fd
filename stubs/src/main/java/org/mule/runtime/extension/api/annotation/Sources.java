// Stand-in for the host API: the message sources of a configuration.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Sources {
  Class<?>[] value();
}
