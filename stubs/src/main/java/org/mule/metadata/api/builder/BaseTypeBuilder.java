// Stand-in for the host API: builds metadata types of a format.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataFormat;

public class BaseTypeBuilder {

  public static BaseTypeBuilder create(MetadataFormat format) {
    return new BaseTypeBuilder();
  }

  public Builder<AnyType> anyType() {
    return () -> new AnyType() {};
  }

  public interface Builder<T> {

    T build();
  }
}
