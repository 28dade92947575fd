/*
 * Implements a time frame with no length that never ends: it never finishes, contains every date,
 * advances to itself and has no start time.
 */
package com.garletia.extension.policies.throttling.guardian.time.frame;

import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;

public class NullTimeFrame implements TimeFrame {

	private static final long serialVersionUID = 2370478778969249477L;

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
		return 0;
	}

	@Override
	public TimeFrame next() {
		return this;
	}

	/**
	 * No start exists, so null is returned; contains does not read it.
	 */
	@Override
	public DateTime startTime() {
		return null;
	}

	@Override
	public boolean contains(DateTime dateTime) {
		return true;
	}
}
