// Stand-in for the host API: a type an operation declares.
package org.mule.metadata.api.model;

public interface MetadataType {
}
