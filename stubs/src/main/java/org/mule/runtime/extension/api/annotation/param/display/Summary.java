// Stand-in for the host API: a short description.
package org.mule.runtime.extension.api.annotation.param.display;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Summary {
  String value();
}
