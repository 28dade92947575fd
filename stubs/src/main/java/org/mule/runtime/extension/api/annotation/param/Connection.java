// Stand-in for the host API: the connection the host hands to an operation or source.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Connection {
}
