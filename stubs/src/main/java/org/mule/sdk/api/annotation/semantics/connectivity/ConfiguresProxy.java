// Stand-in for the host API: a type that configures a proxy.
package org.mule.sdk.api.annotation.semantics.connectivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfiguresProxy {
}
