// Stand-in for the gateway runtime API: makes time frames read with a clock.
package com.garletia.mule.runtime.gw.api.time.frame;

import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.period.Period;

public abstract class TimeFrameFactory {

  protected final Clock clock;

  public TimeFrameFactory(Clock clock) {
    this.clock = clock;
  }

  /**
   * The frame that holds the clock's current time.
   */
  public abstract TimeFrame createCurrentWith(Period period);

  public abstract TimeFrame createWith(Period period);

  /**
   * Frames laid end to end from start: createWith gives the one that begins at start.
   */
  public static TimeFrameFactory fixed(Clock clock, DateTime start) {
    return new TimeFrameFactory(clock) {

      @Override
      public TimeFrame createCurrentWith(Period period) {
        return new FixedTimeFrame(clock, start.getMillis(), period.inMillis()).holding(clock.now().getMillis());
      }

      @Override
      public TimeFrame createWith(Period period) {
        return new FixedTimeFrame(clock, start.getMillis(), period.inMillis());
      }
    };
  }

  private static class FixedTimeFrame implements TimeFrame {

    private static final long serialVersionUID = 1L;

    private final Clock clock;
    private final long start;
    private final long length;

    FixedTimeFrame(Clock clock, long start, long length) {
      this.clock = clock;
      this.start = start;
      this.length = length;
    }

    /**
     * The frame of the same grid that holds the given time.
     */
    FixedTimeFrame holding(long millis) {
      return new FixedTimeFrame(clock, start + Math.floorDiv(millis - start, length) * length, length);
    }

    @Override
    public boolean hasFinished() {
      return clock.now().getMillis() >= start + length;
    }

    @Override
    public long millisUntilNextTimeFrame() {
      return Math.max(0, start + length - clock.now().getMillis());
    }

    @Override
    public long inMillis() {
      return length;
    }

    @Override
    public TimeFrame next() {
      return holding(clock.now().getMillis());
    }

    @Override
    public DateTime startTime() {
      return new DateTime(start);
    }

    @Override
    public boolean contains(DateTime dateTime) {
      return dateTime.getMillis() >= start && dateTime.getMillis() < start + length;
    }

    @Override
    public String toString() {
      return "FixedTimeFrame{start=" + startTime() + ", length=" + length + " ms}";
    }
  }
}
