// Stand-in for the host API: declares an extension.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.runtime.api.meta.Category;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {
  String name();

  Category category() default Category.COMMUNITY;
}
