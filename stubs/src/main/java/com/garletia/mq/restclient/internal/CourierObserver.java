// Stand-in for the MQ client library: receives the outcome of a request.
package com.garletia.mq.restclient.internal;

public interface CourierObserver<T> {

  void onSuccess(T value);

  void onError(Throwable error);
}
