// Stand-in for the FTP connector: the source that listens to a directory; nothing here runs it.
package org.mule.extension.ftp.internal.source;

public class FtpDirectoryListener {
}
