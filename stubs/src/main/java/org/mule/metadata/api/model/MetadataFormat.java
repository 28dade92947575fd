// Stand-in for the host API: the format a metadata type describes.
package org.mule.metadata.api.model;

public final class MetadataFormat {

  public static final MetadataFormat JAVA = new MetadataFormat();

  private MetadataFormat() {
  }
}
