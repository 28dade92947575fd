// Stand-in for the host API: turns a stream into a provider of repeatable cursors.
package org.mule.runtime.extension.api.runtime.streaming;

public interface StreamingHelper {

  /**
   * A CursorStreamProvider for an InputStream; any other value as it is.
   */
  Object resolveCursorProvider(Object value);
}
