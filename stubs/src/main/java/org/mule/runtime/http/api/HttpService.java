// Stand-in for the host API: the host's HTTP service.
package org.mule.runtime.http.api;

import org.mule.runtime.http.api.client.HttpClientFactory;

public interface HttpService {

  HttpClientFactory getClientFactory();
}
