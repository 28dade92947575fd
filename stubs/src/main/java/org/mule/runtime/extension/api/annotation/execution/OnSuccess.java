// Stand-in for the host API: the source method the host calls once the flow has processed a message.
package org.mule.runtime.extension.api.annotation.execution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnSuccess {
}
