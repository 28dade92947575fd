// Stand-in for the gateway runtime API: the id of an API.
package com.garletia.mule.runtime.gw.api.key;

import java.io.Serializable;
import java.util.Objects;

public class ApiKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Long id;

  public ApiKey(Long id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ApiKey && Objects.equals(((ApiKey) other).id, id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "ApiKey{" + id + "}";
  }
}
