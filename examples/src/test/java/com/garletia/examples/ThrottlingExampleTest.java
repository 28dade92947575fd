/*
 * Runs ThrottlingExample.run on fixed throttle arguments with standard output captured, and passes
 * only if the run returns within twenty seconds and its output starts with a FORBIDDEN_CLIENT
 * error for call 1.
 */
package com.garletia.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ThrottlingExampleTest {

  @Test
  void aThrottleRefusedBeforeItIsQueuedIsPrintedAndTheRunEnds() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ThrottlingExample.run(
          new String[] {"throttle", "--contract", "31:alpha:pw-a:2/60000", "--client", "alpha:bad"}));
    } finally {
      // Restored in finally, so that after a timeout or a failure later tests still print to the
      // console and not into this buffer.
      System.setOut(out);
    }
    assertTrue(printed.toString().startsWith("call 1: ERROR FORBIDDEN_CLIENT: "), printed.toString());
  }
}
