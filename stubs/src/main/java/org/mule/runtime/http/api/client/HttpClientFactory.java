// Stand-in for the host API: makes HTTP clients.
package org.mule.runtime.http.api.client;

public interface HttpClientFactory {

  HttpClient create(HttpClientConfiguration configuration);
}
