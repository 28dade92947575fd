/*
 * Declares the output metadata of the authentication operations. getOutputType ignores the context
 * and key and returns one shared Java any type, built once when the class loads, under the
 * category name AuthenticationObject.
 */
package com.garletia.extension.policies.authentication;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

/**
 * Metadata resolver that declares any type as the output of the authentication operations.
 *
 */
public class AuthenticationMetadataResolver implements OutputTypeResolver<Object> {

  private static final AnyType ANY_TYPE = BaseTypeBuilder.create(MetadataFormat.JAVA).anyType().build();

  @Override
  public String getCategoryName() {
    return "AuthenticationObject";
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, Object key)
      throws MetadataResolvingException, ConnectionException {
    return ANY_TYPE;
  }

}
