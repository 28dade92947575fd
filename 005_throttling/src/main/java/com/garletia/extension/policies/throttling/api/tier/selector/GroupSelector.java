/*
 * Describes a selector made of a group name and a comma-separated set of values, normalised once
 * at construction, and decides whether another group selector is covered by it.
 */
package com.garletia.extension.policies.throttling.api.tier.selector;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Selects tiers using values from a group
 */
public class GroupSelector implements Selector {

  private final String group;
  private final List<String> values;

  public GroupSelector(String group, String value) {
    this.group = group;
    // Splits on commas, then trims and lowercases each value, so " Admin, User" becomes [admin,
    // user]; contains relies on this lowercase form.
    this.values = Arrays.stream(value.split(","))
        .map(String::trim)
        .map(String::toLowerCase)
        .collect(Collectors.toList());
  }

  @Override
  public boolean contains(Selector selector) {
    if (!(selector instanceof GroupSelector)) {
      return false;
    }

    GroupSelector otherSelector = (GroupSelector) selector;
    // Group names match ignoring case, and every value of the other selector must be among these
    // values: with [admin, user], other values [user] pass but [user, guest] fail.
    return group.equalsIgnoreCase(otherSelector.group) &&
        otherSelector.values.stream()
            .allMatch(otherSelectorValue -> values.contains(otherSelectorValue.toLowerCase()));
  }

  @Override
  public String description() {
    return group;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GroupSelector)) {
      return false;
    }
    GroupSelector that = (GroupSelector) o;
    if (!group.equals(that.group)) {
      return false;
    }
    return values.equals(that.values);
  }

  @Override
  public int hashCode() {
    int result = group.hashCode();
    result = 31 * result + values.hashCode();
    return result;
  }
}
