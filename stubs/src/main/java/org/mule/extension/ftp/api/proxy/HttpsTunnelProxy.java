// Stand-in for the FTP connector: an HTTP proxy reached over TLS that opens tunnels with CONNECT.
package org.mule.extension.ftp.api.proxy;

public class HttpsTunnelProxy extends HttpTunnelProxy {
}
