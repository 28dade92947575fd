// Stand-in for the host API: the settings of an object store.
package org.mule.runtime.api.store;

public final class ObjectStoreSettings {

  /**
   * Only persistence is kept; the host's settings also cap entry count and lifetime.
   */
  private final boolean persistent;

  private ObjectStoreSettings(boolean persistent) {
    this.persistent = persistent;
  }

  public static Builder builder() {
    return new Builder();
  }

  public boolean isPersistent() {
    return persistent;
  }

  public static final class Builder {

    private boolean persistent;

    public Builder persistent(boolean persistent) {
      this.persistent = persistent;
      return this;
    }

    public ObjectStoreSettings build() {
      return new ObjectStoreSettings(persistent);
    }
  }
}
