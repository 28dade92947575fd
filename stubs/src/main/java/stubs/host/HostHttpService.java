// Stand-in for the host runtime: the HTTP service; its clients send requests with the JDK's HttpURLConnection, through
// the configured proxy, TLS context and connection timeout.
package stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public class HostHttpService implements HttpService {

  @Override
  public HttpClientFactory getClientFactory() {
    return Client::new;
  }

  private static class Client implements HttpClient {

    private final HttpClientConfiguration configuration;
    private ExecutorService executor;

    Client(HttpClientConfiguration configuration) {
      this.configuration = configuration;
    }

    @Override
    public synchronized void start() {
      executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "http-client-" + configuration.getName());
        thread.setDaemon(true);
        return thread;
      });
    }

    @Override
    public synchronized void stop() {
      if (executor != null) {
        executor.shutdownNow();
      }
    }

    @Override
    public CompletableFuture<HttpResponse> sendAsync(HttpRequest request) {
      CompletableFuture<HttpResponse> response = new CompletableFuture<>();
      executor.execute(() -> {
        try {
          response.complete(send(request));
        } catch (Exception e) {
          response.completeExceptionally(e);
        }
      });
      return response;
    }

    private HttpResponse send(HttpRequest request) throws Exception {
      ProxyConfig proxy = configuration.getProxyConfig();
      HttpURLConnection connection = (HttpURLConnection) (proxy == null ? request.getUri().toURL().openConnection()
          : request.getUri().toURL().openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()))));
      if (proxy != null && proxy.getUsername() != null) {
        connection.setAuthenticator(new Authenticator() {

          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(proxy.getUsername(), String.valueOf(proxy.getPassword()).toCharArray());
          }
        });
      }
      if (connection instanceof HttpsURLConnection && configuration.getTlsContextFactory() != null) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(configuration.getTlsContextFactory().createSslContext().getSocketFactory());
      }
      if (configuration.getClientSocketProperties() != null) {
        connection.setConnectTimeout(configuration.getClientSocketProperties().getConnectionTimeout());
      }
      connection.setRequestMethod(request.getMethod());
      request.getHeaders().forEach(connection::setRequestProperty);
      if (request.getBody() != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(request.getBody());
        }
      }
      int status = connection.getResponseCode();
      try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
        return new HttpResponse(status, connection.getResponseMessage(), in == null ? new byte[0] : in.readAllBytes());
      } catch (IOException e) {
        return new HttpResponse(status, connection.getResponseMessage(), new byte[0]);
      }
    }
  }
}
