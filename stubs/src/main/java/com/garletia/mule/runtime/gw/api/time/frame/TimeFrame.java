// Stand-in for the gateway runtime API: a span of time in which requests are counted.
package com.garletia.mule.runtime.gw.api.time.frame;

import com.garletia.mule.runtime.gw.api.time.DateTime;

import java.io.Serializable;

public interface TimeFrame extends Serializable {

  boolean hasFinished();

  long millisUntilNextTimeFrame();

  long inMillis();

  TimeFrame next();

  DateTime startTime();

  boolean contains(DateTime dateTime);
}
