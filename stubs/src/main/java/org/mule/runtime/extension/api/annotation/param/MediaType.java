// Stand-in for the host API: the media type of what an operation or source gives.
package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MediaType {
  String value();

  boolean strict() default true;
}
