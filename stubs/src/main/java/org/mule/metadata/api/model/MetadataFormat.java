// Stand-in for the host API: the format a metadata type describes.
package org.mule.metadata.api.model;

public final class MetadataFormat {

  public static final MetadataFormat JAVA = new MetadataFormat("java");

  private final String id;

  private MetadataFormat(String id) {
    this.id = id;
  }

  @Override
  public String toString() {
    return id;
  }
}
