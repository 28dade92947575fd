/*
 * Strips headers from a message being proxied. Any non-empty header map loses a fixed set of
 * connection-level headers. It also loses the configured ignore list, resolved against the header
 * names actually present, with wildcard patterns expanded. All name sets are TreeSets ordered by
 * CASE_INSENSITIVE_ORDER, so matching ignores case.
 */
package com.garletia.extension.policies.proxy;

import static java.lang.String.CASE_INSENSITIVE_ORDER;
import static java.util.Collections.emptySet;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.mule.runtime.core.api.util.WildcardAttributeEvaluator;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;

public class ProxyHeadersUtils {

  private static final Set<String> DEFAULT_HEADERS_TO_REMOVE = new TreeSet<>(CASE_INSENSITIVE_ORDER);

  static {
    Collections.addAll(DEFAULT_HEADERS_TO_REMOVE, "Connection",
                       "Content-Length",
                       "Host",
                       "Server",
                       "Transfer-Encoding");
  }

  public static void filterHeaders(CaseInsensitiveMultiMap headers, List<String> wildcardsAndCandidatesToIgnore) {
    // Wildcards are expanded against the headers present, so a pattern removes only names the
    // message actually carries.
    Set<String> headersToRemove = wildcardsEvaluation(wildcardsAndCandidatesToIgnore, headers.keySet());

    if (!headers.isEmpty()) {
      for (String key : DEFAULT_HEADERS_TO_REMOVE) {
        headers.remove(key);
      }
      for (String key : headersToRemove) {
        headers.remove(key);
      }
    }
  }

  public static Set<String> wildcardsEvaluation(List<String> wildcardsCandidatesToIgnore, Set<String> affectedProperties) {
    if (wildcardsCandidatesToIgnore != null) {
      Set<String> headersMarkedToIgnore = new TreeSet<>(CASE_INSENSITIVE_ORDER);
      for (String property : wildcardsCandidatesToIgnore) {

        // The pattern is lowercased before evaluation, while literal names are added unchanged and
        // rely on the case-insensitive set for matching.
        WildcardAttributeEvaluator wildcardAttributeEvaluator = new WildcardAttributeEvaluator(property.toLowerCase());
        if (wildcardAttributeEvaluator.hasWildcards()) {
          wildcardAttributeEvaluator.processValues(affectedProperties, headersMarkedToIgnore::add);
        } else {
          headersMarkedToIgnore.add(property);
        }
      }
      return headersMarkedToIgnore;
    }
    // A null ignore list yields an immutable empty set, so callers only read the result.
    return emptySet();
  }
}
