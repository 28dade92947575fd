// Stand-in for the host API: builds messages of the host.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  /**
   * The message, formatted with the arguments when there are any.
   */
  public static I18nMessage createStaticMessage(String message, Object... arguments) {
    return new I18nMessage(arguments.length == 0 ? message : String.format(message, arguments));
  }
}
