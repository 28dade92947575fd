// Stand-in for the host API: an extension that runs only when the licence holds the named entitlement.
package org.mule.runtime.extension.api.annotation.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresEntitlement {

  String name();
}
