// Stand-in for the host API: builds TLS settings from a trust store (path, password, type).
package org.mule.runtime.api.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.mule.runtime.api.lifecycle.InitialisationException;

public class TlsContextFactoryBuilder {

  private String trustStorePath;
  private String trustStorePassword;
  private String trustStoreType = KeyStore.getDefaultType();

  public TlsContextFactoryBuilder trustStorePath(String path) {
    this.trustStorePath = path;
    return this;
  }

  public TlsContextFactoryBuilder trustStorePassword(String password) {
    this.trustStorePassword = password;
    return this;
  }

  public TlsContextFactoryBuilder trustStoreType(String type) {
    this.trustStoreType = type;
    return this;
  }

  /**
   * Only the trust store reaches the result; the host's builder also takes a key store, enabled
   * protocols and cipher suites.
   */
  public TlsContextFactory build() {
    return new Settings(this);
  }

  /**
   * The JVM's own trust material.
   */
  public TlsContextFactory buildDefault() {
    return new TlsContextFactoryBuilder().build();
  }

  private static class Settings implements TlsContextFactory {

    private final String trustStorePath;
    private final String trustStorePassword;
    private final String trustStoreType;

    Settings(TlsContextFactoryBuilder builder) {
      this.trustStorePath = builder.trustStorePath;
      this.trustStorePassword = builder.trustStorePassword;
      this.trustStoreType = builder.trustStoreType;
    }

    /**
     * Checks that the configured trust store can be read.
     */
    @Override
    public void initialise() throws InitialisationException {
      try {
        load(trustStorePath, trustStorePassword, trustStoreType);
      } catch (IOException | GeneralSecurityException e) {
        throw new InitialisationException(e);
      }
    }

    private static KeyStore load(String path, String password, String type) throws IOException, GeneralSecurityException {
      if (path == null) {
        return null;
      }
      KeyStore store = KeyStore.getInstance(type);
      try (InputStream in = new FileInputStream(path)) {
        store.load(in, password == null ? null : password.toCharArray());
      }
      return store;
    }

    @Override
    public SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException {
      try {
        TrustManager[] trustManagers = null;
        KeyStore trustStore = load(trustStorePath, trustStorePassword, trustStoreType);
        if (trustStore != null) {
          TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
          trust.init(trustStore);
          trustManagers = trust.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so this context never presents a client certificate, unlike a
        // host context built with a key store.
        context.init(null, trustManagers, null);
        return context;
      } catch (IOException | GeneralSecurityException e) {
        if (e instanceof KeyManagementException) {
          throw (KeyManagementException) e;
        }
        throw new KeyManagementException("Could not read the trust store", e);
      }
    }

    /**
     * None are configured through this builder: the context's defaults apply.
     */
    @Override
    public String[] getEnabledProtocols() {
      return null;
    }

    @Override
    public String[] getEnabledCipherSuites() {
      return null;
    }
  }
}
