// Stand-in for the host API: a multi-map of HTTP headers whose lookups ignore case.
package org.mule.runtime.http.api.domain;

import static java.lang.String.CASE_INSENSITIVE_ORDER;

import java.util.TreeMap;

import org.mule.runtime.api.util.MultiMap;

public class CaseInsensitiveMultiMap extends MultiMap<String, String> {

  private final boolean optimized;

  /**
   * @param optimized when true the key set shows the keys in lower case, else as they were given.
   */
  public CaseInsensitiveMultiMap(MultiMap<String, String> headers, boolean optimized) {
    super(new TreeMap<>(CASE_INSENSITIVE_ORDER));
    this.optimized = optimized;
    headers.entryList().forEach(entry -> put(entry.getKey(), entry.getValue()));
  }

  @Override
  protected String key(String key) {
    return optimized ? key.toLowerCase() : key;
  }
}
