// Stand-in for the host API: a library an extension needs that the application provides.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.runtime.api.meta.ExternalLibraryType;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExternalLib {
  String name();

  String description() default "";

  String nameRegexpMatcher() default "";

  String requiredClassName() default "";

  ExternalLibraryType type();

  String coordinates() default "";

  boolean optional() default false;
}
