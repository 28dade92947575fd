// Stand-in for the host API: the location of a global component, by name.
package org.mule.runtime.api.component.location;

public final class Location {

  private final String globalName;

  private Location(String globalName) {
    this.globalName = globalName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getGlobalName() {
    return globalName;
  }

  public static final class Builder {

    private String globalName;

    public Builder globalName(String globalName) {
      this.globalName = globalName;
      return this;
    }

    public Location build() {
      return new Location(globalName);
    }
  }
}
