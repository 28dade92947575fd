// Stand-in for the MQ client library: a message body the broker refuses for its size.
package com.garletia.mq.restclient.exception;

import com.garletia.mq.restclient.client.Response;

public class PayloadTooLargeException extends RestException {

  public PayloadTooLargeException(String message, Response response) {
    super(message, response);
  }
}
