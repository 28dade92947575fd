/*
 * Implements a sliding window of one period that ends at the clock's current time. The window is
 * recomputed on each call rather than stored. It never finishes and next returns the same
 * instance, so one object keeps serving as the window moves with the clock. Only startTime and
 * contains depend on the clock.
 */
package com.garletia.extension.policies.throttling.guardian.time.frame;

import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;
import com.garletia.mule.runtime.gw.api.time.period.Period;

public class RollingTimeFrame implements TimeFrame {

	private static final long serialVersionUID = -4214506348764902484L;

	/**
	 * Read on every startTime call, which is what makes the window slide.
	 */
	private final Clock clock;
	private final Period period;

	public RollingTimeFrame(Clock clock, Period period) {
		this.clock = clock;
		this.period = period;
	}

	@Override
	public boolean hasFinished() {
		return false;
	}

	@Override
	public long millisUntilNextTimeFrame() {
		return 0;
	}

	@Override
	public long inMillis() {
		return period.inMillis();
	}

	@Override
	public TimeFrame next() {
		return this;
	}

	@Override
	public DateTime startTime() {
		// Example: a period of 60000 ms with the clock at 100000 ms gives a start of 40000 ms.
		return clock.now().minus(inMillis());
	}

	@Override
	public boolean contains(DateTime dateTime) {
		// Only a lower bound is checked. With a start of 40000, dates at 40000 or later are
		// inside, including ones after now, and 39999 is outside.
		return startTime().getMillis() <= dateTime.getMillis();
	}

	@Override
	public String toString() {
		return "RollingTimeFrame{" +
				"period=" + period +
				'}';
	}
}
