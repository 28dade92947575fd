// Stand-in for the host runtime: the streaming helper, which keeps a stream's bytes so that it can be read again.
package stubs.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.extension.api.runtime.streaming.StreamingHelper;

public class HostStreamingHelper implements StreamingHelper {

  @Override
  public Object resolveCursorProvider(Object value) {
    if (!(value instanceof InputStream)) {
      return value;
    }
    try {
      byte[] bytes = ((InputStream) value).readAllBytes();
      return (CursorStreamProvider) () -> new ByteArrayInputStream(bytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
