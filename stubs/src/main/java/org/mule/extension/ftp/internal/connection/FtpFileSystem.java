// Stand-in for the FTP connector: an FTP connection: its client and the file operations done with it.
package org.mule.extension.ftp.internal.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

public class FtpFileSystem {

  private final FTPClient client;

  public FtpFileSystem(FTPClient client) {
    this.client = client;
  }

  public FTPClient getClient() {
    return client;
  }

  /**
   * The names in the directory.
   */
  public List<String> list(String directory) throws IOException {
    String[] names = client.listNames(directory);
    check(names != null, "list " + directory);
    return Arrays.asList(names);
  }

  public InputStream read(String path) throws IOException {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    check(client.retrieveFile(path, content), "read " + path);
    return new ByteArrayInputStream(content.toByteArray());
  }

  public void write(String path, InputStream content) throws IOException {
    check(client.storeFile(path, content), "write " + path);
  }

  private void check(boolean done, String what) throws IOException {
    if (!done) {
      throw new IOException("Could not " + what + ": " + client.getReplyString().trim());
    }
  }

  public void disconnect() throws IOException {
    try {
      client.logout();
    } finally {
      client.disconnect();
    }
  }
}
