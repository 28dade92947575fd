// Stand-in for the host API: gives the object stores of an application by name.
package org.mule.runtime.api.store;

import java.io.Serializable;

public interface ObjectStoreManager {

  <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings);
}
