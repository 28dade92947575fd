/*
 * Holds the proxy extension's configuration: an optional list of header names or wildcard patterns
 * to ignore, and two flags computed in initialise. ProxyOperations reads those flags to decide
 * whether to generate X-Forwarded-For and X-Forwarded-Host. A flag becomes true only when the
 * gateway setting enables forwarded headers and the ignore list does not cover that header.
 */
package com.garletia.extension.policies.proxy;

import static com.garletia.extension.policies.proxy.ProxyHeadersUtils.wildcardsEvaluation;
import static com.garletia.extension.policies.proxy.ProxyOperations.X_FORWARDED_FOR_HEADER;
import static com.garletia.extension.policies.proxy.ProxyOperations.X_FORWARDED_HOST_HEADER;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Operations(ProxyOperations.class)
public class ProxyConfig implements Initialisable {

  private GatewayConfiguration runtimeConfiguration = new GatewayConfiguration();

  @Parameter
  @Optional
  private List<String> ignoreHeaders;

  private boolean propagateXForwardedFor;
  private boolean propagateXForwardedHost;

  @Override
  public void initialise() {
    // When the gateway setting is off, both flags keep their default false and no forwarded
    // headers are generated.
    if (propagateXForwardedHeaders()) {
      Set<String> forwardedHeaders = new HashSet<>();
      forwardedHeaders.add(X_FORWARDED_FOR_HEADER);
      forwardedHeaders.add(X_FORWARDED_HOST_HEADER);

      // Wildcard patterns are evaluated only against the two forwarded header names. Literal
      // entries are kept as written and compared case-insensitively, so listing "X-Forwarded-For"
      // disables that header alone.
      Set<String> headersToIgnore = wildcardsEvaluation(getIgnoreHeaders(), forwardedHeaders);

      propagateXForwardedFor = !headersToIgnore.contains(X_FORWARDED_FOR_HEADER);
      propagateXForwardedHost = !headersToIgnore.contains(X_FORWARDED_HOST_HEADER);
    }
  }

  public List<String> getIgnoreHeaders() {
    return ignoreHeaders;
  }

  public boolean propagateXForwardedHost() {
    return propagateXForwardedHost;
  }

  public boolean propagateXForwardedFor() {
    return propagateXForwardedFor;
  }

  private boolean propagateXForwardedHeaders() {
    return runtimeConfiguration.proxy().propagateXForwardedHeaders();
  }

}
