// Stand-in for the host API: a Java version.
package org.mule.sdk.api.meta;

public enum JavaVersion {
  JAVA_8, JAVA_11, JAVA_17
}
