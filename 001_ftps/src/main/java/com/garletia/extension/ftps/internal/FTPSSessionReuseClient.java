/*
 * Adjusts TLS before connecting and ties each data connection to the control connection's TLS
 * session. Before every connect, a non-empty jdk.tls.client.protocols property is split on commas,
 * trimmed and set as the enabled protocols, and then the parent connect runs. When a data socket
 * is prepared, the client first checks that BouncyCastle's JSSE socket classes are visible from
 * the control socket's class loader; if they are not, it logs a warning and leaves the data socket
 * unchanged. Otherwise it requires the control socket _socket_ to be a BCSSLSocket and reads its
 * session through reflection. When that session is valid and the data socket is also a
 * BCSSLSocket, it marks the session for resumption on the data socket and copies the peer host
 * across.
 */
package com.garletia.extension.ftps.internal;

import com.garletia.extension.ftps.api.exception.SSLSessionResumptionException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.Security;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.net.ftp.FTPSClient;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPSSessionReuseClient extends FTPSClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(FTPSSessionReuseClient.class);
  private static final String TLS_CLIENT_PROTOCOLS = "jdk.tls.client.protocols";
  private static final String BC_SSL_SOCKET_CLASSNAME = "org.bouncycastle.jsse.BCSSLSocket";
  private static final String BC_EXTENDED_SSL_SESSION_CLASSNAME = "org.bouncycastle.jsse.BCExtendedSSLSession";

  public FTPSSessionReuseClient(boolean implicit, SSLContext sslContext) {
    super(implicit, sslContext);
  }

  @Override
  protected void _connectAction_() throws IOException {

    // The property is read on each connect, so a change takes effect on the next connection.
    String clientProtocols = System.getProperty(TLS_CLIENT_PROTOCOLS);
    if (clientProtocols != null && !clientProtocols.isEmpty()) {
      LOGGER.debug("Setting TLS Client Protocol Version: {}", clientProtocols);
      // For example, " TLSv1.2 , TLSv1.3" becomes the array {"TLSv1.2", "TLSv1.3"}.
      setEnabledProtocols(trimUnwantedWhitespace(clientProtocols));
    }

    super._connectAction_();
  }

  private String[] trimUnwantedWhitespace(String value) {
    return Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
  }

  /**
   * Makes the data socket resume the control connection's TLS session, using BouncyCastle's JSSE API through reflection.
   */
  @Override
  protected void _prepareDataSocket_(final Socket dataSocket) {
    // This step reads _socket_, so it depends on the control connection already being open.
    if (!bcSocketClassesLoaded()) {
      return;
    }
    LOGGER.info("BouncyCastle provider impl found!");
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Registered security providers providers: {}", Arrays.stream(Security.getProviders())
          .map(p -> p.getName() + ",").collect(Collectors.joining()));
    }
    try {
      // The class is loaded through the control socket's own loader so that the isInstance checks
      // compare against the same Class object the provider created.
      Class<?> bcSSLSocket = _socket_.getClass().getClassLoader().loadClass(BC_SSL_SOCKET_CLASSNAME);
      if (bcSSLSocket.isInstance(_socket_)) {
        LOGGER.debug("Socket object is BCSSLSocket type");
      } else {
        // A control socket of any other type stops the transfer with an unchecked exception
        // instead of continuing without resumption.
        throw new MuleRuntimeException(I18nMessageFactory
            .createStaticMessage("Socket object is not a BCSSLSocket type, it'll be vulnerable to MITM Attack"));
      }

      Method getBCSessionMethod = bcSSLSocket.getMethod("getBCSession");
      SSLSession bcSession = (SSLSession) getBCSessionMethod.invoke(_socket_);

      // An invalid or missing session, or a data socket of another type, skips resumption without
      // logging a warning.
      if (bcSession != null && bcSession.isValid() && bcSSLSocket.isInstance(dataSocket)) {
        LOGGER.info("Resuming SSL/TLS Session");

        Class<?> bcExtendedSSLSession = _socket_.getClass().getClassLoader().loadClass(BC_EXTENDED_SSL_SESSION_CLASSNAME);
        Method setBCSessionToResume = bcSSLSocket.getMethod("setBCSessionToResume", bcExtendedSSLSession);
        setBCSessionToResume.invoke(dataSocket, bcSession);

        Method setHostMethod = bcSSLSocket.getMethod("setHost", String.class);
        // This gives the data socket the same peer host as the resumed control session.
        setHostMethod.invoke(dataSocket, bcSession.getPeerHost());
      }
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {
      // The four reflection failures are wrapped unchecked; an InvocationTargetException carries
      // whatever the invoked BouncyCastle method threw.
      throw new SSLSessionResumptionException("Failed to resume SSL/TLS session due to reflection error", e);
    }
  }

  private boolean bcSocketClassesLoaded() {
    try {
      // A JDK socket's class has no class loader of its own: Class.forName then looks in the JDK alone.
      Class.forName(BC_EXTENDED_SSL_SESSION_CLASSNAME, false, _socket_.getClass().getClassLoader());
      // Passing false for initialize only checks that the class is present and does not run its
      // static initializers.
      Class.forName(BC_SSL_SOCKET_CLASSNAME, false, _socket_.getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      LOGGER.info("BouncyCastle provider impl not found!");
      LOGGER.warn("Session reuse not possible, vulnerable to MITM Attack");
      return false;
    }

  }
}
