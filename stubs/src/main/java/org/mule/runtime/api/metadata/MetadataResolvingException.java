// Stand-in for the host API: metadata that could not be resolved.
package org.mule.runtime.api.metadata;

public class MetadataResolvingException extends Exception {

  public MetadataResolvingException(String message) {
    super(message);
  }
}
