// Stand-in for the host API: the Java versions an extension supports.
package org.mule.sdk.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.sdk.api.meta.JavaVersion;

@Retention(RetentionPolicy.RUNTIME)
public @interface JavaVersionSupport {
  JavaVersion[] value();
}
