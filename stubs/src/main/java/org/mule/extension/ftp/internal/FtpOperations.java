// Stand-in for the FTP connector: the file operations of an FTP connection.
package org.mule.extension.ftp.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.mule.extension.ftp.api.FileError;
import org.mule.extension.ftp.internal.connection.FtpFileSystem;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.exception.ModuleException;

public class FtpOperations {

  public List<String> list(@Connection FtpFileSystem fileSystem, String directoryPath) {
    try {
      return fileSystem.list(directoryPath);
    } catch (IOException e) {
      throw new ModuleException(e.getMessage(), FileError.ILLEGAL_PATH, e);
    }
  }

  public InputStream read(@Connection FtpFileSystem fileSystem, String path) {
    try {
      return fileSystem.read(path);
    } catch (IOException e) {
      throw new ModuleException(e.getMessage(), FileError.ILLEGAL_PATH, e);
    }
  }

  public void write(@Connection FtpFileSystem fileSystem, String path, InputStream content) {
    try {
      fileSystem.write(path, content);
    } catch (IOException e) {
      throw new ModuleException(e.getMessage(), FileError.ILLEGAL_PATH, e);
    }
  }
}
