// Stand-in for the host API: the configuration prefix of an extension.
package org.mule.runtime.extension.api.annotation.dsl.xml;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Xml {
  String prefix();
}
