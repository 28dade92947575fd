/*
 * Lifecycle contract for a subscriber, which its caller starts and later stops.
 */
package com.garletia.extension.mq.api.source;

public interface MQSubscriber {

  void start();

  void stop();

}
