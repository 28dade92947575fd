/*
 * Supplies FTPS connections for the FTP connector. initialise runs first: outside a FIPS
 * environment it installs the Bouncy Castle JCE and JSSE providers at the top of the JVM-wide
 * security provider list, and it fills in a default TLS context when none is configured.
 * createClient then builds an FTPS client, either direct or tunnelled through the configured
 * proxy, from that context's SSL context, protocols and cipher suites. connect hands the resulting
 * client to the chosen FTPS mode, and reply-code failures are mapped to connection errors, with
 * handshake failures reported as invalid credentials.
 */
package com.garletia.extension.ftps.api;

import com.garletia.extension.ftps.api.mode.FtpsExplicitMode;
import com.garletia.extension.ftps.api.mode.FtpsMode;
import com.garletia.extension.ftps.api.proxy.ProxySettings;
import com.garletia.extension.ftps.api.util.FipsUtil;
import com.garletia.extension.ftps.internal.FTPSHTTPClient;
import com.garletia.extension.ftps.internal.FTPSSessionReuseClient;
import com.garletia.extension.ftps.internal.FtpsConnectionStereotype;

import java.security.Provider;
import java.security.Security;
import java.util.function.Consumer;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.mule.extension.ftp.api.FTPConnectionException;
import org.mule.extension.ftp.api.FileError;
import org.mule.extension.ftp.internal.connection.FtpAbstractConnectionProvider;
import org.mule.extension.ftp.internal.connection.FtpFileSystem;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.stereotype.Stereotype;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisplayName("FTPS Connection")
@Summary("FTP Connection with support of SSL")
@Stereotype(FtpsConnectionStereotype.class)
public class FtpsConnectionProvider extends FtpAbstractConnectionProvider implements Initialisable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FtpsConnectionProvider.class);

  /**
   * Used only by initialise, and only to build a default TLS context when none was configured.
   */
  private final TlsContextFactoryBuilder tlsContextFactoryBuilder = TlsContextFactory.builder();

  /**
   * Mule TLS / SSL context which contains the key material to connect to the FTPS server
   */
  @Parameter
  @Optional
  @Placement(tab = "TLS", order = 5)
  @DisplayName("TLS Configuration")
  private TlsContextFactory tlsContextFactory;

  /**
   * When set, createClient tunnels through this proxy instead of connecting directly, and
   * initialise runs its lifecycle.
   */
  @Parameter
  @Optional
  @Summary("Enables you to set HTTP or HTTPS tunnel proxy.")
  protected ProxySettings proxy;

  /**
   * NullSafe makes the runtime supply an FtpsExplicitMode when the parameter is omitted, so
   * connect and createClient dereference it without a null check.
   */
  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @ParameterDsl(allowReferences = false)
  @NullSafe(defaultImplementingType = FtpsExplicitMode.class)
  public FtpsMode ftpsMode;

  @Override
  public void initialise() throws InitialisationException {
    // Outside FIPS environments, register the Bouncy Castle providers ahead of any others
    if (!FipsUtil.isFipsEnabledEnvironment()) {
      // Both stay null until reflection succeeds; the catch rethrows, so the insertions below
      // never receive null.
      Provider bcProvider = null;
      Provider bcJsseProvider = null;

      try {
        // The class is loaded by name through this class's loader, so the jar can stay an optional
        // external library; a missing class surfaces here as an exception.
        bcProvider = (Provider) FtpsConnectionProvider.class
            .getClassLoader()
            .loadClass("org.bouncycastle.jce.provider.BouncyCastleProvider")
            .newInstance();

        // The JSSE provider is built through its (boolean, Provider) constructor, with false for
        // the flag and the JCE provider just created as the second argument.
        bcJsseProvider = (Provider) FtpsConnectionProvider.class
            .getClassLoader()
            .loadClass("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider")
            .getConstructor(boolean.class, Provider.class)
            .newInstance(false, bcProvider);

      } catch (Exception e) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Unable to register Bouncy Castle Providers. "
            + "It'll be vulnerable to MITM Attack", e));
      }

      // Existing BC and BCJSSE entries are removed first because insertProviderAt does nothing and
      // returns -1 when a provider with the same name is already installed.
      if (Security.getProvider("BC") != null) {
        Security.removeProvider("BC");
      }

      if (Security.getProvider("BCJSSE") != null) {
        Security.removeProvider("BCJSSE");
      }

      // Positions 1 and 2 put both providers ahead of every JDK provider, so lookups that name no
      // provider resolve to Bouncy Castle first; the change is JVM-wide and is repeated on every
      // initialise.
      Security.insertProviderAt(bcProvider, 1);
      Security.insertProviderAt(bcJsseProvider, 2);
      LOGGER.info("Bouncy Castle providers registered!");
    } else {
      LOGGER.info("It is a FIPS environment!");
    }
    if (tlsContextFactory == null) {
      tlsContextFactory = tlsContextFactoryBuilder.buildDefault();
    }
    LifecycleUtils.initialiseIfNeeded(tlsContextFactory);
    LifecycleUtils.initialiseIfNeeded(proxy);
  }

  @Override
  public FtpFileSystem connect() throws ConnectionException {
    // The cast relies on the client being one built by createClient, which only creates FTPSClient
    // subclasses; the mode hook runs after the base connect returns.
    FtpFileSystem fileSystem = super.connect();
    ftpsMode.onAuthentication((FTPSClient) fileSystem.getClient());

    return fileSystem;
  }

  @Override
  protected FTPClient createClient() {
    FTPSClient client;
    try {
      if (proxy == null) {
        // usesImplicitConnection chooses between implicit and explicit TLS for the new client.
        client = new FTPSSessionReuseClient(ftpsMode.usesImplicitConnection(), tlsContextFactory.createSslContext());
      } else {
        client = new FTPSHTTPClient(proxy, ftpsMode.usesImplicitConnection(), tlsContextFactory.createSslContext());
        // EPSV replies carry only a port, so data connections reuse the control connection's host
        // instead of an address from a PASV reply.
        client.setUseEPSVwithIPv4(true);
        LOGGER.debug("Connecting to proxy host: '{}' at port: '{}'",
                     proxy.getHost(),
                     proxy.getPort());
      }

      // Wire logging is attached only when debug is enabled, because its output goes to
      // LOGGER::debug.
      if (LOGGER.isDebugEnabled()) {
        // wire log
        setupWireLogging(client, LOGGER::debug);
      }

      // A null or empty array leaves the client's own defaults in place; for example, a TLS
      // context listing no protocols leads to no setEnabledProtocols call.
      ifNotEmpty(tlsContextFactory.getEnabledProtocols(), protocols -> client.setEnabledProtocols(protocols));
      ifNotEmpty(tlsContextFactory.getEnabledCipherSuites(), ciphers -> client.setEnabledCipherSuites(ciphers));
    } catch (Exception e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not create FTPS client"), e);
    }

    return client;
  }

  private void ifNotEmpty(String[] value, Consumer<String[]> consumer) {
    if (value != null && value.length != 0) {
      consumer.accept(value);
    }
  }

  @Override
  protected ConnectionException handleClientReplyCode(int replyCode, Throwable cause) {
    // A TLS handshake failure is reported as INVALID_CREDENTIALS; every other cause keeps the base
    // mapping. Both paths log at error level before returning. The Bouncy Castle JSSE provider
    // registered in initialise reports a failed handshake as its own TLS alert, raised
    // (TlsFatalAlert) or received from the server (TlsFatalAlertReceived).
    if (cause instanceof SSLHandshakeException
        || (cause != null && cause.getClass().getName().startsWith("org.bouncycastle.tls.TlsFatalAlert"))) {
      // cause cannot be null here, because instanceof is false for null and the second test checks
      // for null explicitly.
      final FTPConnectionException exception =
          new FTPConnectionException(getErrorMessage(replyCode, "SSL Handshake failed: " + cause.getMessage()),
                                     cause, FileError.INVALID_CREDENTIALS);

      LOGGER.error(exception.getMessage(), exception);

      return exception;
    } else {
      // The base class chooses the exception for any reply code whose cause is not a handshake
      // failure.
      final ConnectionException connectionException = super.handleClientReplyCode(replyCode, cause);
      LOGGER.error(connectionException.getMessage(), connectionException);

      return connectionException;
    }
  }

}
