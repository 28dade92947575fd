/*
 * Tells the Mule metadata system that the throttling output has no fixed shape, by answering every
 * output-type request with one shared Java any-type, grouped under the Throttling category.
 */
package com.garletia.extension.policies.throttling.sdk.output.resolver;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * Resolves the Throttling output metadata as any Java type.
 */
public class ThrottlingMetadataResolver implements OutputTypeResolver<Object> {

  @Override
  public String getCategoryName() {
    return "Throttling";
  }

  /**
   * Built once when the class loads and shared, since the answer never depends on the context or
   * the key.
   */
  private static final AnyType ANY_TYPE = BaseTypeBuilder.create(MetadataFormat.JAVA).anyType().build();

  @Override
  public MetadataType getOutputType(MetadataContext context, Object key)
      throws MetadataResolvingException, ConnectionException {
    // Context and key are ignored, so a null key gets the same type.
    return ANY_TYPE;
  }

}
