// Stand-in for the host API: the type that stands for any value.
package org.mule.metadata.api.model;

public interface AnyType extends MetadataType {
}
