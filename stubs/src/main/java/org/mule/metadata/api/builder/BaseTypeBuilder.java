// Stand-in for the host API: builds metadata types of a format.
package org.mule.metadata.api.builder;

import java.util.function.Supplier;

import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataFormat;

public class BaseTypeBuilder {

  private final MetadataFormat format;

  private BaseTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public static BaseTypeBuilder create(MetadataFormat format) {
    return new BaseTypeBuilder(format);
  }

  public Builder<AnyType> anyType() {
    return () -> () -> format;
  }

  public interface Builder<T> {

    T build();
  }
}
