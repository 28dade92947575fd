// Stand-in for the host API: the type of a value, here its media type.
package org.mule.runtime.api.metadata;

public interface DataType {

  MediaType getMediaType();
}
