// Stand-in for the FTP connector: the configuration of an FTP extension, which FTP-like connectors extend.
package org.mule.extension.ftp.internal;

public class FtpConnector {
}
