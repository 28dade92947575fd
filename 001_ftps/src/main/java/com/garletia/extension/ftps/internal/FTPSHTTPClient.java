package com.garletia.extension.ftps.internal;

import com.garletia.extension.ftps.api.proxy.ProxySettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTPS client whose control and data connections go through tunnels that an HTTP proxy opens with
 * CONNECT. The TLS of the FTPS server is negotiated over the tunnel, as FTPSClient does over a direct
 * connection. Data connections are passive: EPSV gives the port, and the tunnel goes to the host of
 * the control connection.
 */
public class FTPSHTTPClient extends FTPSClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(FTPSHTTPClient.class);
  private static final Pattern EPSV_PORT = Pattern.compile("\\(\\|\\|\\|(\\d+)\\|\\)");

  private final ProxySettings proxy;
  private final SSLContext sslContext;

  /**
   * The server the tunnels lead to.
   */
  private String remoteHost;

  /**
   * Whether PROT P was accepted, so data connections are encrypted.
   */
  private boolean privateDataChannel;

  public FTPSHTTPClient(ProxySettings proxy, boolean implicit, SSLContext sslContext) {
    super(implicit, sslContext);
    this.proxy = proxy;
    this.sslContext = sslContext;
  }

  @Override
  public void connect(String hostname, int port) throws IOException {
    remoteHost = hostname;
    _hostname_ = hostname;
    _socket_ = tunnel(hostname, port);
    _connectAction_();
  }

  @Override
  public void execPROT(String prot) throws IOException {
    super.execPROT(prot);
    // execPROT makes the data sockets TLS sockets that connect directly; here they are tunnels.
    setSocketFactory(null);
    privateDataChannel = "P".equals(prot);
  }

  @Override
  protected Socket _openDataConnection_(String command, String arg) throws IOException {
    if (getDataConnectionMode() != PASSIVE_LOCAL_DATA_CONNECTION_MODE || epsv() != FTPReply.ENTERING_EPSV_MODE) {
      return null;
    }
    Matcher port = EPSV_PORT.matcher(getReplyString());
    if (!port.find()) {
      return null;
    }
    int dataPort = Integer.parseInt(port.group(1));
    Socket socket = tunnel(remoteHost, dataPort);
    if (!FTPReply.isPositivePreliminary(sendCommand(command, arg))) {
      socket.close();
      return null;
    }
    if (privateDataChannel) {
      SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, remoteHost, dataPort, true);
      sslSocket.setUseClientMode(true);
      if (getEnabledProtocols() != null) {
        sslSocket.setEnabledProtocols(getEnabledProtocols());
      }
      if (getEnabledCipherSuites() != null) {
        sslSocket.setEnabledCipherSuites(getEnabledCipherSuites());
      }
      sslSocket.startHandshake();
      socket = sslSocket;
    }
    return socket;
  }

  /**
   * Opens a tunnel to the host through the proxy; to an HTTPS tunnel proxy the connection goes over
   * TLS first.
   *
   * @throws IOException with the proxy's status line when the proxy refuses the tunnel.
   */
  private Socket tunnel(String host, int port) throws IOException {
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(proxy.getHost(), proxy.getPort()), getConnectTimeout());
    if (proxy instanceof org.mule.extension.ftp.api.proxy.HttpsTunnelProxy) {
      SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, proxy.getHost(), proxy.getPort(), true);
      sslSocket.startHandshake();
      socket = sslSocket;
    }
    String target = host + ":" + port;
    LOGGER.debug("Opening tunnel to '{}' through proxy '{}:{}'", target, proxy.getHost(), proxy.getPort());
    OutputStream out = socket.getOutputStream();
    out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.flush();

    InputStream in = socket.getInputStream();
    String statusLine = readLine(in);
    // The headers end with an empty line; anything after it belongs to the tunnel.
    while (!readLine(in).isEmpty()) {
      // headers of the proxy's response are not needed
    }
    if (!statusLine.matches("HTTP/1\\.[01] 200.*")) {
      socket.close();
      throw new IOException("The proxy refused the tunnel to " + target + ": " + statusLine);
    }
    return socket;
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int next = in.read(); next != '\n'; next = in.read()) {
      if (next == -1) {
        throw new IOException("The proxy closed the connection");
      }
      if (next != '\r') {
        line.write(next);
      }
    }
    return line.toString(StandardCharsets.US_ASCII);
  }
}
