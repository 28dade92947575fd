// Stand-in for the host API: the context in which metadata is resolved.
package org.mule.runtime.api.metadata;

public interface MetadataContext {
}
