// Stand-in for the host API: TLS settings that make SSL contexts.
package org.mule.runtime.api.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public interface TlsContextFactory {

  SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException;
}
