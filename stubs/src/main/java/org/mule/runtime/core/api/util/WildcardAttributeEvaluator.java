// Stand-in for the host API: matches names against a pattern in which '*' stands for any run of characters.
package org.mule.runtime.core.api.util;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class WildcardAttributeEvaluator {

  private final String pattern;

  public WildcardAttributeEvaluator(String pattern) {
    this.pattern = pattern;
  }

  public boolean hasWildcards() {
    return pattern.contains("*");
  }

  public void processValues(Collection<String> values, Consumer<String> matched) {
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.split("\\*", -1)) {
      regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
    }
    Pattern compiled = Pattern.compile(regex.toString());
    values.stream().filter(value -> compiled.matcher(value).matches()).forEach(matched);
  }
}
