package com.garletia.examples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An example's arguments: "--name value" options, flags that take no value, and the words left.
 */
class Arguments {

  final Map<String, String> options = new HashMap<>();
  final List<String> words = new ArrayList<>();

  Arguments(String[] args, String... flags) {
    for (int i = 0; i < args.length; i++) {
      if (Arrays.asList(flags).contains(args[i])) {
        options.put(args[i], "true");
      } else if (args[i].startsWith("--")) {
        options.put(args[i], args[++i]);
      } else {
        words.add(args[i]);
      }
    }
  }
}
