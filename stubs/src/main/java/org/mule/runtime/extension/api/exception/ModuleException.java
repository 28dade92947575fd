// Stand-in for the host API: an extension's error, carrying its error type.
package org.mule.runtime.extension.api.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ModuleException extends MuleRuntimeException {

  private final ErrorTypeDefinition<? extends Enum<?>> type;

  public ModuleException(String message, ErrorTypeDefinition<? extends Enum<?>> type) {
    super(I18nMessageFactory.createStaticMessage(message));
    this.type = type;
  }

  public ModuleException(String message, ErrorTypeDefinition<? extends Enum<?>> type, Throwable cause) {
    super(I18nMessageFactory.createStaticMessage(message), cause);
    this.type = type;
  }

  public ErrorTypeDefinition<? extends Enum<?>> getType() {
    return type;
  }
}
