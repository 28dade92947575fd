// Stand-in for the host API: an extension that runs only under an enterprise licence.
package org.mule.runtime.extension.api.annotation.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresEnterpriseLicense {

  boolean allowEvaluationLicense() default false;
}
