// Stand-in for the FTP connector: the proxy an FTP connection goes through.
package org.mule.extension.ftp.api.proxy;

public interface ProxySettings {

  String getHost();

  int getPort();
}
