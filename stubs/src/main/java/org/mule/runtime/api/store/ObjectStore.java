// Stand-in for the host API: a store of serializable values by key.
package org.mule.runtime.api.store;

import java.io.Serializable;

public interface ObjectStore<T extends Serializable> {

  boolean contains(String key) throws ObjectStoreException;

  /**
   * @throws ObjectStoreException when the key already holds a value.
   */
  void store(String key, T value) throws ObjectStoreException;

  /**
   * @throws ObjectStoreException when the key holds no value.
   */
  T retrieve(String key) throws ObjectStoreException;

  T remove(String key) throws ObjectStoreException;
}
