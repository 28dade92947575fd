// Stand-in for the host API: gives a stream that can be read again from its start, as often as needed.
package org.mule.runtime.api.streaming.bytes;

import java.io.InputStream;

public interface CursorStreamProvider {

  InputStream openCursor();
}
