/*
 * Limits delay durations to three units, and each constant converts by delegating to the
 * java.util.concurrent.TimeUnit of the same name.
 */
package com.garletia.extension.mq.api.config;

import java.util.concurrent.TimeUnit;

public enum DelayTimeUnit {
  MILLISECONDS {

    @Override
    public long toMillis(long d) {
      return TimeUnit.MILLISECONDS.toMillis(d);
    }

    @Override
    public long toSeconds(long d) {
      return TimeUnit.MILLISECONDS.toSeconds(d);
    }

    @Override
    public long toMinutes(long d) {
      return TimeUnit.MILLISECONDS.toMinutes(d);
    }
  },
  /**
   * Conversions truncate toward zero; for example, SECONDS.toMillis(3) returns 3000 and
   * SECONDS.toMinutes(90) returns 1.
   */
  SECONDS {

    @Override
    public long toMillis(long d) {
      return TimeUnit.SECONDS.toMillis(d);
    }

    @Override
    public long toSeconds(long d) {
      return TimeUnit.SECONDS.toSeconds(d);
    }

    @Override
    public long toMinutes(long d) {
      return TimeUnit.SECONDS.toMinutes(d);
    }
  },
  MINUTES {

    @Override
    public long toMillis(long d) {
      return TimeUnit.MINUTES.toMillis(d);
    }

    @Override
    public long toSeconds(long d) {
      return TimeUnit.MINUTES.toSeconds(d);
    }

    @Override
    public long toMinutes(long d) {
      return TimeUnit.MINUTES.toMinutes(d);
    }
  };

  /**
   * Every constant overrides all three base methods, so these throwing bodies run only for a
   * constant that leaves one out.
   */
  public long toMillis(long duration) {
    throw new AbstractMethodError();
  }

  public long toSeconds(long duration) {
    throw new AbstractMethodError();
  }

  public long toMinutes(long duration) {
    throw new AbstractMethodError();
  }

}
