/*
 * Wraps a single key, exposed as a "selector" parameter, and counts another selector as contained
 * only when it is also a key selector with the same key, ignoring case.
 */
package com.garletia.extension.policies.throttling.api.tier.selector;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Alias("selector")
public class KeySelector implements Selector {

  @Parameter
  private String key;

  /**
   * Lets the extension framework create the instance and fill key through its parameter.
   */
  public KeySelector() {}

  public KeySelector(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @Override
  public boolean contains(Selector selector) {
    return selector instanceof KeySelector && key.equalsIgnoreCase(asKey(selector).key);
  }

  @Override
  public String description() {
    return "key=" + key;
  }

  private KeySelector asKey(Selector selector) {
    return (KeySelector) selector;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KeySelector)) {
      return false;
    }
    // Unlike contains, equality and hashing compare the key case-sensitively, so "Gold" and "gold"
    // contain each other but are not equal.
    KeySelector that = (KeySelector) o;
    return key.equals(that.key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }
}
