// Stand-in for the MQ client library: remembers until when the lock of each buffered message holds, so that a message whose lock has
// expired (the broker gives it to others then) is not dispatched.
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.internal.Destination;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMessagePreserver {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMessagePreserver.class);

  /**
   * The lock the broker gives when a receive asks for none.
   */
  static final long DEFAULT_LOCK_MILLIS = 120000;

  private final Destination destination;
  private final TimeSupplier timeSupplier;
  private final Map<String, Long> lockedUntil = new ConcurrentHashMap<>();

  public DefaultMessagePreserver(Destination destination, TimeSupplier timeSupplier) {
    this.destination = destination;
    this.timeSupplier = timeSupplier;
  }

  /**
   * Records a message received now with a lock of lockMillis (0: the broker's default).
   */
  public void preserve(AnypointMQMessage message, long lockMillis) {
    lockedUntil.put(message.getLockId(), timeSupplier.currentTimeMillis() + (lockMillis == 0 ? DEFAULT_LOCK_MILLIS : lockMillis));
  }

  /**
   * Whether the message's lock still holds; forgets the message either way.
   */
  public boolean isAlive(AnypointMQMessage message) {
    Long until = lockedUntil.remove(message.getLockId());
    boolean alive = until == null || timeSupplier.currentTimeMillis() < until;
    if (!alive) {
      LOGGER.debug("Lock of message {} on '{}' expired before dispatch, skipping it", message.getMessageId(),
                   destination.getName(message.getPublishedToFallback()));
    }
    return alive;
  }
}
