// Stand-in for the host API: TLS settings (a trust store) that make SSL contexts.
package org.mule.runtime.api.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.mule.runtime.api.lifecycle.Initialisable;

public interface TlsContextFactory extends Initialisable {

  static TlsContextFactoryBuilder builder() {
    return new TlsContextFactoryBuilder();
  }

  /**
   * A context for the TLS protocol from the registered providers, with the configured trust store (else the JVM's
   * default).
   */
  SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException;

  /**
   * Null when none are configured.
   */
  String[] getEnabledProtocols();

  /**
   * Null when none are configured.
   */
  String[] getEnabledCipherSuites();
}
