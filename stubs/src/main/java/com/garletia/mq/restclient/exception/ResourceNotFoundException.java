// Stand-in for the MQ client library: a destination or lock the broker does not know.
package com.garletia.mq.restclient.exception;

import com.garletia.mq.restclient.client.Response;

public class ResourceNotFoundException extends RestException {

  public ResourceNotFoundException(String message, Response response) {
    super(message, response);
  }
}
