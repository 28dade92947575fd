package com.garletia.extension.policies.throttling.api.tier.selector;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Selects the tiers of a client's contract. The no-argument constructor leaves id null until the
 * parameter sets it, and contains and hashCode need it set.
 */
@Alias("client")
public class ClientSelector implements Selector {

  @Parameter
  private String id;

  /**
   * Checked only by validate-client; validate-client-id needs no secret.
   */
  @Parameter
  @Optional
  private String secret;

  public ClientSelector() {}

  public ClientSelector(String id, String secret) {
    this.id = id;
    this.secret = secret;
  }

  public String getId() {
    return id;
  }

  public String getSecret() {
    return secret;
  }

  @Override
  public boolean contains(Selector selector) {
    // Matches only another client selector with the same id.
    return selector instanceof ClientSelector && id.equals(asClient(selector).id);
  }

  /**
   * Names the client id and never the secret, since it becomes part of the guardian ids.
   */
  @Override
  public String description() {
    return "client=" + id;
  }

  private ClientSelector asClient(Selector selector) {
    return (ClientSelector) selector;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClientSelector)) {
      return false;
    }
    ClientSelector that = (ClientSelector) o;
    return id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
