// Stand-in for the host API: the kind of an external library.
package org.mule.runtime.api.meta;

public enum ExternalLibraryType {
  JAR
}
