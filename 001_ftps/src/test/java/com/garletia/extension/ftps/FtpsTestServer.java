package com.garletia.extension.ftps;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.eclipse.jetty.util.Callback;

/**
 * A local FTPS server (Apache FtpServer) on 127.0.0.1 with a self-signed certificate made at start,
 * explicit or implicit TLS, and optionally requiring PROT P for data; and an HTTP CONNECT proxy (Jetty's
 * ConnectHandler). For the tests and for tries:
 * main [--implicit] [--require-prot-p] [--proxy] [--port n] [--root dir]
 */
public class FtpsTestServer implements AutoCloseable {

  public static final String USER = "user";
  public static final String PASSWORD = "pass";
  public static final String STORE_PASSWORD = "changeit";
  /**
   * Commands that open a data connection; only these are checked for an encrypted data channel.
   */
  private static final Set<String> DATA_COMMANDS = Set.of("LIST", "NLST", "MLSD", "RETR", "STOR", "APPE");

  private final FtpServer server;
  private final int port;
  private final Path trustStore;
  /**
   * Null until startProxy runs, which close checks before stopping it.
   */
  private Server proxy;

  /**
   * @param onCommand gets each command the server receives (PASS without its argument), and each tunnel the proxy opens.
   */
  private final Consumer<String> onCommand;

  public FtpsTestServer(boolean implicit, boolean requirePrivateData, int port, Path root, Consumer<String> onCommand)
      throws Exception {
    this.onCommand = onCommand;
    // Each instance gets its own temporary store directory, so a new certificate is made for every
    // server.
    Path stores = Files.createTempDirectory("ftps-stores");
    Path keyStore = stores.resolve("server.p12");
    trustStore = stores.resolve("truststore.p12");
    selfSignedCertificate(keyStore, trustStore);

    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(keyStore.toFile());
    ssl.setKeystorePassword(STORE_PASSWORD);
    ssl.setKeystoreType("PKCS12");
    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setServerAddress("127.0.0.1");
    // Port 0 binds a free port, read back from the listener once the server has started.
    listenerFactory.setPort(port);
    listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
    // With implicit set, TLS starts as soon as the client connects; otherwise the client upgrades
    // the control connection itself.
    listenerFactory.setImplicitSsl(implicit);
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    data.setPassiveAddress("127.0.0.1");
    listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    Listener listener = listenerFactory.createListener();

    FtpServerFactory serverFactory = new FtpServerFactory();
    serverFactory.addListener("default", listener);
    serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    BaseUser user = new BaseUser();
    user.setName(USER);
    user.setPassword(PASSWORD);
    user.setHomeDirectory(root.toAbsolutePath().toString());
    // WritePermission lets the user store files, which the STOR in transfer needs.
    user.setAuthorities(List.of(new WritePermission()));
    serverFactory.getUserManager().save(user);
    serverFactory.setFtplets(new HashMap<>(Map.of("commands", new DefaultFtplet() {

      @Override
      public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
        // The password is masked before it reaches onCommand; other commands pass their full
        // request line.
        onCommand.accept(request.getCommand().equals("PASS") ? "PASS ****" : request.getRequestLine());
        // With private data required, PROT with any level other than P gets reply 536, and SKIP
        // keeps the server from running the command.
        if (requirePrivateData && request.getCommand().equals("PROT") && !"P".equals(request.getArgument())) {
          session.write(new DefaultFtpReply(536, "Only PROT P is allowed"));
          return FtpletResult.SKIP;
        }
        // isSecure tells whether PROT P made the data connection use TLS. Without it, the transfer
        // command gets reply 521 and is not run.
        if (requirePrivateData && DATA_COMMANDS.contains(request.getCommand()) && !session.getDataConnection().isSecure()) {
          session.write(new DefaultFtpReply(521, "Data connections must be encrypted (PROT P)"));
          return FtpletResult.SKIP;
        }
        return super.beforeCommand(session, request);
      }
    })));
    server = serverFactory.createServer();
    server.start();
    // Read after start so that a requested port 0 resolves to the port actually bound.
    this.port = listener.getPort();
  }

  /**
   * The key is RSA 2048 and the serial is the current time. Validity runs from one minute ago for
   * seven days (7 × 86400000 ms = 604800000 ms), so small clock differences cannot make the
   * certificate not yet valid.
   */
  private static void selfSignedCertificate(Path keyStorePath, Path trustStorePath) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    X500Name name = new X500Name("CN=127.0.0.1");
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
        new Date(now - 60000), new Date(now + 7 * 86400000L), name, pair.getPublic());
    builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
    X509Certificate certificate = new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

    // The key store holds the private key with its certificate for the server, and the trust store
    // holds only the certificate for clients. load(null, null) creates each store empty.
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("ftps", pair.getPrivate(), STORE_PASSWORD.toCharArray(), new Certificate[] {certificate});
    store(keyStore, keyStorePath);
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("ftps", certificate);
    store(trustStore, trustStorePath);
  }

  private static void store(KeyStore keyStore, Path path) throws Exception {
    try (OutputStream out = Files.newOutputStream(path)) {
      // Both stores use STORE_PASSWORD; try-with-resources closes the file even when storing
      // fails.
      keyStore.store(out, STORE_PASSWORD.toCharArray());
    }
  }

  public int port() {
    return port;
  }

  /**
   * A PKCS12 store holding the server's certificate, with the password STORE_PASSWORD.
   */
  public Path trustStore() {
    return trustStore;
  }

  /**
   * Starts the HTTP CONNECT proxy on 127.0.0.1.
   *
   * @return its port.
   */
  public int startProxy(int port) throws Exception {
    // The field keeps the proxy made by the latest call, which is the one close stops.
    proxy = new Server();
    ServerConnector connector = new ServerConnector(proxy);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    proxy.addConnector(connector);
    proxy.setHandler(new ConnectHandler() {

      @Override
      protected void handleConnect(Request request, Response response, Callback callback, String serverAddress) {
        // Records the target before delegating, so tests see the tunnel request even when the
        // proxy cannot reach that address.
        onCommand.accept("CONNECT " + serverAddress);
        super.handleConnect(request, response, callback, serverAddress);
      }
    });
    proxy.start();
    // Read after start, so a requested port 0 gives the bound port.
    return connector.getLocalPort();
  }

  @Override
  public void close() throws Exception {
    server.stop();
    if (proxy != null) {
      proxy.stop();
    }
  }

  public static void main(String[] args) throws Exception {
    List<String> arguments = List.of(args);
    // --port and --root take the following argument as their value; without them, port 0 and a new
    // temporary directory are used.
    int port = arguments.contains("--port") ? Integer.parseInt(arguments.get(arguments.indexOf("--port") + 1)) : 0;
    Path root = arguments.contains("--root") ? Paths.get(arguments.get(arguments.indexOf("--root") + 1))
        : Files.createTempDirectory("ftps-root");
    // Creates a given root directory if it does not exist yet.
    Files.createDirectories(root);
    FtpsTestServer server = new FtpsTestServer(arguments.contains("--implicit"), arguments.contains("--require-prot-p"), port,
                                               root, line -> System.out.println("server got: " + line));
    System.out.println("FTPS server (" + (arguments.contains("--implicit") ? "implicit" : "explicit")
        + (arguments.contains("--require-prot-p") ? ", PROT P required" : "") + ") on 127.0.0.1:" + server.port() + ", user "
        + USER + " / " + PASSWORD + ", root " + root);
    System.out.println("Trust store: " + server.trustStore() + " (PKCS12, password " + STORE_PASSWORD + ")");
    if (arguments.contains("--proxy")) {
      System.out.println("HTTP CONNECT proxy on 127.0.0.1:" + server.startProxy(0));
    }
    // Joining the current thread never returns, so the servers keep running until the process is
    // stopped.
    Thread.currentThread().join();
  }
}
