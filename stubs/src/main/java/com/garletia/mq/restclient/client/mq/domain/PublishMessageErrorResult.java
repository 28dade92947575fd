// Stand-in for the MQ client library: what to do after a failed publish.
package com.garletia.mq.restclient.client.mq.domain;

public class PublishMessageErrorResult {

  private final String msg;
  private final boolean makeCallToFallback;

  public PublishMessageErrorResult(String msg, boolean makeCallToFallback) {
    this.msg = msg;
    this.makeCallToFallback = makeCallToFallback;
  }

  public String getMsg() {
    return msg;
  }

  public boolean getMakeCallToFallback() {
    return makeCallToFallback;
  }
}
