// Stand-in for the host API: the type of an error: namespace and identifier.
package org.mule.runtime.api.message;

public interface ErrorType {

  String getNamespace();

  String getIdentifier();
}
