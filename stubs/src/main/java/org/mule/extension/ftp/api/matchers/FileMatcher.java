// Stand-in for the FTP connector: a matcher of files.
package org.mule.extension.ftp.api.matchers;

public interface FileMatcher {
}
