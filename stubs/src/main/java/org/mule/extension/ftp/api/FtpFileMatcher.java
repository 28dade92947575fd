// Stand-in for the FTP connector: a matcher of FTP files.
package org.mule.extension.ftp.api;

import org.mule.extension.ftp.api.matchers.FileMatcher;

public class FtpFileMatcher implements FileMatcher {
}
