/*
 * Builds FTPS connection parameters from the command line, passes them through a Host into a
 * connection provider, connects, and runs one list, write or read command, printing its result.
 * Five words give host, port, user, password and mode; the sixth names the command and later words
 * are its operands. Options add an HTTP tunnel proxy, a trust store and debug wire logging. A
 * failed connect prints an error line and returns. Once connected, the connection is disconnected
 * in finally, whatever the command's outcome.
 */
package com.garletia.examples;

import com.garletia.extension.ftps.api.FtpsConnectionProvider;
import com.garletia.extension.ftps.api.FtpsConnector;
import com.garletia.extension.ftps.api.mode.FtpsExplicitMode;
import com.garletia.extension.ftps.api.mode.FtpsImplicitMode;
import com.garletia.extension.ftps.api.proxy.HttpTunnelProxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.extension.ftp.internal.FtpOperations;
import org.mule.extension.ftp.internal.connection.FtpFileSystem;
import org.mule.runtime.api.tls.TlsContextFactory;

import stubs.host.Host;
import stubs.host.Licence;

/**
 * Runs an FTPS connection and one file operation on it.
 * Arguments: host port user password explicit|explicit:C|explicit:P|implicit [--proxy host:port]
 * [--trust-store path[:password]] [--debug] list directory | write path text | read path
 */
public class FtpsExample {

  /**
   * The Bouncy Castle JSSE provider logs each connection through java.util.logging; only its errors are shown.
   */
  private static final java.util.logging.Logger TLS_LOG = java.util.logging.Logger.getLogger("org.bouncycastle");

  public static void main(String[] args) throws Exception {
    Licence.check(FtpsConnector.class);
    run(args);
  }

  public static void run(String[] args) throws Exception {
    // --debug is the only value-less flag; every other --name option consumes the next argument as
    // its value.
    Arguments arguments = new Arguments(args, "--debug");
    Map<String, String> options = arguments.options;
    List<String> words = arguments.words;
    if (options.containsKey("--debug")) {
      // The wire log of the connection is at debug level.
      System.setProperty("org.slf4j.simpleLogger.log." + FtpsConnectionProvider.class.getName(), "debug");
    }
    TLS_LOG.setLevel(java.util.logging.Level.SEVERE);
    Host host = new Host("ftps-example");
    Map<String, Object> parameters = new HashMap<>(Map.of("host", words.get(0), "port", words.get(1), "username", words.get(2),
                                                          "password", words.get(3)));
    // For example, explicit:P splits into explicit and P. Any first part other than "implicit"
    // selects explicit mode. Suffix C maps to CLEAR and any other suffix to PRIVATE; with no
    // suffix the explicit mode gets no protSetting parameter.
    String[] mode = words.get(4).split(":");
    parameters.put("ftpsMode", mode[0].equals("implicit") ? new FtpsImplicitMode()
        : host.inject(new FtpsExplicitMode(), mode.length > 1 ? Map.of("protSetting", mode[1].equals("C") ? "CLEAR" : "PRIVATE")
            : Map.of()));
    if (options.containsKey("--proxy")) {
      // host:port is split on ':', and only the first two parts are used.
      String[] proxy = options.get("--proxy").split(":");
      parameters.put("proxy", host.inject(new HttpTunnelProxy(), Map.of("host", proxy[0], "port", proxy[1])));
    }
    if (options.containsKey("--trust-store")) {
      // Without a :password suffix the password is changeit; the store type is always PKCS12.
      String[] store = options.get("--trust-store").split(":");
      parameters.put("tlsContextFactory", TlsContextFactory.builder().trustStorePath(store[0])
          .trustStorePassword(store.length > 1 ? store[1] : "changeit").trustStoreType("PKCS12").build());
    }
    // The parameters are injected and the provider initialised before connect is called on it.
    FtpsConnectionProvider provider = host.initialise(host.inject(new FtpsConnectionProvider(), parameters));

    FtpFileSystem connection;
    try {
      connection = provider.connect();
    } catch (Exception e) {
      System.out.println(Host.errorLine(e));
      return;
    }
    try {
      FtpOperations operations = new FtpOperations();
      // Word 6 is the directory or path, and word 7 is the text to write.
      switch (words.get(5)) {
        case "list":
          System.out.println("list: " + operations.list(connection, words.get(6)));
          break;
        case "write":
          operations.write(connection, words.get(6), new ByteArrayInputStream(words.get(7).getBytes(StandardCharsets.UTF_8)));
          System.out.println("write: done");
          break;
        case "read":
          // Reads the whole remote file and decodes it as UTF-8.
          System.out.println("read: " + new String(operations.read(connection, words.get(6)).readAllBytes(), StandardCharsets.UTF_8));
          break;
        default:
          throw new IllegalArgumentException("Unknown command " + words.get(5));
      }
    } catch (RuntimeException | IOException e) {
      System.out.println(Host.errorLine(e));
    } finally {
      // Runs after success and after a caught failure, so every opened connection is handed back
      // to the provider.
      provider.disconnect(connection);
    }
  }
}
