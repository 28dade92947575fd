// Stand-in for the host API: a media type with its parameters, such as text/plain; charset=UTF-8.
package org.mule.runtime.api.metadata;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class MediaType {

  private final String type;
  private final Map<String, String> parameters;

  private MediaType(String type, Map<String, String> parameters) {
    this.type = type;
    this.parameters = parameters;
  }

  public static MediaType parse(String mediaType) {
    String[] parts = mediaType.split(";");
    Map<String, String> parameters = new LinkedHashMap<>();
    for (int i = 1; i < parts.length; i++) {
      String[] parameter = parts[i].split("=", 2);
      if (parameter.length == 2) {
        parameters.put(parameter[0].trim().toLowerCase(), parameter[1].trim().replace("\"", ""));
      }
    }
    return new MediaType(parts[0].trim().toLowerCase(), parameters);
  }

  public Optional<Charset> getCharset() {
    return Optional.ofNullable(parameters.get("charset")).map(Charset::forName);
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(type);
    parameters.forEach((name, value) -> text.append("; ").append(name).append("=").append(value));
    return text.toString();
  }
}
