// Stand-in for the host API: the connection providers of a configuration.
package org.mule.runtime.extension.api.annotation.connectivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectionProviders {
  Class<?>[] value();
}
