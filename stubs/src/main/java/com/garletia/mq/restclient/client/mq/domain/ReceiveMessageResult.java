// Stand-in for the MQ client library: whether a receive must be made again on the primary destination.
package com.garletia.mq.restclient.client.mq.domain;

public class ReceiveMessageResult {

  private final boolean makeCallToPrimary;
  private final int retryCount;

  public ReceiveMessageResult(boolean makeCallToPrimary, int retryCount) {
    this.makeCallToPrimary = makeCallToPrimary;
    this.retryCount = retryCount;
  }

  public boolean getMakeCallToPrimary() {
    return makeCallToPrimary;
  }

  public int getRetryCount() {
    return retryCount;
  }
}
