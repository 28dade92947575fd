// Stand-in for the host API: a failed object store operation.
package org.mule.runtime.api.store;

public class ObjectStoreException extends Exception {

  public ObjectStoreException(String message) {
    super(message);
  }

  public ObjectStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
