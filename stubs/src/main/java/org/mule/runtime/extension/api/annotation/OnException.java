// Stand-in for the host API: the handler the host applies to an extension's operation errors.
package org.mule.runtime.extension.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.runtime.extension.api.runtime.exception.ExceptionHandler;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnException {
  Class<? extends ExceptionHandler> value();
}
