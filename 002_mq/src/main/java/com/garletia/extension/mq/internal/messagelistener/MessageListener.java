/*
 * Callbacks Subscriber invokes: onReceive per polled message, onError for non-timeout poll
 * failures.
 */
package com.garletia.extension.mq.internal.messagelistener;

import com.garletia.mq.restclient.api.AnypointMQMessage;

public interface MessageListener {

  void onReceive(AnypointMQMessage message);

  void onError(Throwable throwable);

  void onStop();
}
