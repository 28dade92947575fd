/*
 * Tests the FTPS connection provider against a local FtpsTestServer. Each test starts the server
 * in the mode it needs, builds a provider from a parameter map through the stub host, and usually
 * runs transfer to write, list and read back one file. The server's onCommand callback collects
 * every FTP command and every proxy tunnel into received, which the tests check for PBSZ, PROT and
 * CONNECT lines. Some tests change JVM-wide state: security providers, system properties and
 * System.err. The system properties are cleared after each test, and logOf restores System.err.
 */
package com.garletia.extension.ftps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.extension.ftps.api.FtpsConnectionProvider;
import com.garletia.extension.ftps.api.mode.FtpsExplicitMode;
import com.garletia.extension.ftps.api.mode.FtpsImplicitMode;
import com.garletia.extension.ftps.api.proxy.HttpTunnelProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.extension.ftp.api.FTPConnectionException;
import org.mule.extension.ftp.api.FileError;
import org.mule.extension.ftp.internal.FtpOperations;
import org.mule.extension.ftp.internal.connection.FtpFileSystem;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.tls.TlsContextFactory;

import stubs.host.Host;

class FtpsConnectionProviderTest {

  private final Host host = new Host();
  /**
   * Thread-safe list because the server and the proxy report commands while the test reads and
   * clears it.
   */
  private final List<String> received = new CopyOnWriteArrayList<>();
  private FtpsTestServer server;

  /**
   * Clears the system properties some tests set, so they cannot leak into later tests even when an
   * assertion failed before the test's own clear. Every test calls server first, so the field is
   * set here.
   */
  @AfterEach
  void stopServer() throws Exception {
    System.clearProperty("mule.security.model");
    System.clearProperty("jdk.tls.client.protocols");
    server.close();
  }

  private FtpsTestServer server(boolean implicit, boolean requirePrivateData) throws Exception {
    // Port 0 lets the server pick a free port, read back through server.port(). Each server gets a
    // new temporary root, so a.txt never exists before transfer writes it.
    server = new FtpsTestServer(implicit, requirePrivateData, 0, Files.createTempDirectory("ftps-root"), received::add);
    return server;
  }

  private FtpsConnectionProvider provider(Object mode, Map<String, Object> more) {
    // The defaults go into a mutable HashMap so entries in more replace them. For example, "port"
    // 1 or "password" "wrong" override the server's port and the real password.
    Map<String, Object> parameters = new HashMap<>(Map.of("host", "127.0.0.1", "port", server.port(), "username",
        FtpsTestServer.USER, "password", FtpsTestServer.PASSWORD, "ftpsMode", mode));
    // Trusts exactly the server's self-signed certificate, so the handshake succeeds unless a test
    // overrides this factory through more.
    parameters.put("tlsContextFactory", TlsContextFactory.builder().trustStorePath(server.trustStore().toString())
        .trustStorePassword(FtpsTestServer.STORE_PASSWORD).trustStoreType("PKCS12").build());
    parameters.putAll(more);
    return host.initialise(host.inject(new FtpsConnectionProvider(), parameters));
  }

  private FtpsExplicitMode explicit(String protSetting) {
    // A null setting injects nothing and leaves the mode's default, which the second test shows
    // sends PROT P.
    return host.inject(new FtpsExplicitMode(), protSetting == null ? Map.of() : Map.of("protSetting", protSetting));
  }

  /**
   * Writes a file through a connection, lists it and reads it back.
   */
  private static void transfer(FtpsConnectionProvider provider) throws Exception {
    // The connection is disconnected in finally, so a failed assertion still closes it before the
    // server stops.
    FtpFileSystem connection = provider.connect();
    try {
      FtpOperations operations = new FtpOperations();
      operations.write(connection, "a.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
      // Only a.txt is listed because the root was a new empty directory before the write.
      assertEquals(List.of("a.txt"), operations.list(connection, "/"));
      assertEquals("hello", new String(operations.read(connection, "a.txt").readAllBytes(), StandardCharsets.UTF_8));
    } finally {
      provider.disconnect(connection);
    }
  }

  /**
   * What the connector logs while the call runs.
   */
  private static String logOf(Callable<?> call) throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Autoflush puts each write into the buffer at once. Restoring in finally keeps System.err
    // intact even when the call throws, and in that case nothing is returned.
    System.setErr(new PrintStream(log, true));
    try {
      call.call();
    } finally {
      System.setErr(err);
    }
    return log.toString();
  }

  @Test
  void explicitPrivateModeRegistersBouncyCastleAndResumesTheControlSessionOnData() throws Exception {
    server(false, true);
    String log = logOf(() -> {
      transfer(provider(explicit("PRIVATE"), Map.of()));
      return null;
    });
    // Bouncy Castle must be registered at the front of the provider order, BC first and BCJSSE
    // second.
    assertEquals("BC", Security.getProviders()[0].getName());
    assertEquals("BCJSSE", Security.getProviders()[1].getName());
    // The log must show both the provider registration and a TLS session resumed for a data
    // connection.
    assertTrue(log.contains("Bouncy Castle providers registered!") && log.contains("Resuming SSL/TLS Session"), log);
    assertTrue(received.containsAll(List.of("PBSZ 0", "PROT P")), received.toString());
  }

  @Test
  void explicitModeSendsProtPWithoutASettingAndProtCForClear() throws Exception {
    server(false, false);
    transfer(provider(explicit(null), Map.of()));
    assertTrue(received.containsAll(List.of("PBSZ 0", "PROT P")), received.toString());

    // Cleared so that the PROT C of the second transfer is checked on its own, not alongside the
    // first transfer's PROT P.
    received.clear();
    transfer(provider(explicit("CLEAR"), Map.of()));
    assertTrue(received.containsAll(List.of("PBSZ 0", "PROT C")), received.toString());
  }

  @Test
  void implicitModeProtectsTheDataChannel() throws Exception {
    server(true, true);
    transfer(provider(new FtpsImplicitMode(), Map.of()));
    assertTrue(received.containsAll(List.of("PBSZ 0", "PROT P")), received.toString());
  }

  @Test
  void anHttpTunnelProxyCarriesControlAndDataConnections() throws Exception {
    server(false, true);
    int proxyPort = server.startProxy(0);
    HttpTunnelProxy proxy = host.inject(new HttpTunnelProxy(), Map.of("host", "127.0.0.1", "port", proxyPort));
    transfer(provider(explicit("PRIVATE"), Map.of("proxy", proxy)));
    // The proxy reports the CONNECT before the server sees any FTP command, so the control
    // connection's tunnel comes first.
    assertEquals("CONNECT 127.0.0.1:" + server.port(), received.get(0));
    // Four tunnels: one for the control connection plus one data connection each for the write,
    // the list and the read in transfer.
    assertEquals(4, received.stream().filter(command -> command.startsWith("CONNECT")).count(), received.toString());

    HttpTunnelProxy refusing = host.inject(new HttpTunnelProxy(), Map.of("host", "127.0.0.1", "port", proxyPort));
    FtpsConnectionProvider nowhere = provider(explicit("PRIVATE"), Map.of("proxy", refusing, "port", 1));
    ConnectionException refused = assertThrows(ConnectionException.class, nowhere::connect);
    assertTrue(refused.getMessage().contains("The proxy refused the tunnel to 127.0.0.1:1: HTTP/1.1 5"), refused.getMessage());
  }

  @Test
  void anUntrustedCertificateARefusedHandshakeOrAWrongPasswordFailsTheConnection() throws Exception {
    // The server gets the JDK's TLS, as the launcher has; the connection registers Bouncy Castle again for the client.
    Security.removeProvider("BC");
    Security.removeProvider("BCJSSE");
    server(false, false);
    // The default TLS context does not trust the self-signed certificate, so the handshake fails,
    // and the failure is reported as INVALID_CREDENTIALS with the handshake message.
    FTPConnectionException untrusted = assertThrows(FTPConnectionException.class,
        () -> provider(explicit(null), Map.of("tlsContextFactory", TlsContextFactory.builder().buildDefault())).connect());
    assertEquals(FileError.INVALID_CREDENTIALS, untrusted.getErrorType());
    assertTrue(untrusted.getMessage().contains("SSL Handshake failed"), untrusted.getMessage());

    // The server, on TLS 1.2, answers a TLS 1.3 client with an alert, received as such by the client.
    System.setProperty("jdk.tls.client.protocols", "TLSv1.3");
    FTPConnectionException refused = assertThrows(FTPConnectionException.class, () -> provider(explicit(null), Map.of()).connect());
    assertEquals(FileError.INVALID_CREDENTIALS, refused.getErrorType());
    assertTrue(refused.getMessage().contains("SSL Handshake failed"), refused.getMessage());
    // Cleared here so that the wrong-password attempt below gets a working handshake and fails on
    // the login instead.
    System.clearProperty("jdk.tls.client.protocols");

    FTPConnectionException wrongPassword =
        assertThrows(FTPConnectionException.class, () -> provider(explicit(null), Map.of("password", "wrong")).connect());
    assertEquals(FileError.INVALID_CREDENTIALS, wrongPassword.getErrorType());
  }

  @Test
  void aFipsEnvironmentGetsNoBouncyCastleProvidersAndTransfersOverTheJdksTls() throws Exception {
    server(false, false);
    Security.removeProvider("BC");
    Security.removeProvider("BCJSSE");
    System.setProperty("mule.security.model", "fips140-2");
    // Only the provider is built here, with no connection, so the checks cover what its
    // initialisation registers and logs.
    String log = logOf(() -> provider(explicit(null), Map.of()));
    assertNull(Security.getProvider("BC"));
    assertNull(Security.getProvider("BCJSSE"));
    assertTrue(log.contains("It is a FIPS environment!"), log);
    // Over the JDK's TLS, data connections go on without session reuse.
    transfer(provider(explicit("PRIVATE"), Map.of()));
  }
}
