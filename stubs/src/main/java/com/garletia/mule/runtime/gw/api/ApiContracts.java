// Stand-in for the gateway runtime API: the client contracts of one API, each a client id, its secret and its tier.
package com.garletia.mule.runtime.gw.api;

import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ApiContracts {

  private final Map<String, String> secrets = new ConcurrentHashMap<>();
  private final Map<String, Tier> slas = new ConcurrentHashMap<>();

  public ApiContracts add(String clientId, String clientSecret, Tier sla) {
    secrets.put(clientId, clientSecret);
    slas.put(clientId, sla);
    return this;
  }

  /**
   * @return the client id, when the client has a contract and the secret is its own.
   */
  public String validate(String clientId, String clientSecret) throws ForbiddenClientException {
    if (clientId == null || !secrets.containsKey(clientId) || !Objects.equals(secrets.get(clientId), clientSecret)) {
      throw new ForbiddenClientException("Invalid client id or secret");
    }
    return clientId;
  }

  public Tier sla(String clientId) throws ForbiddenClientException {
    Tier sla = clientId == null ? null : slas.get(clientId);
    if (sla == null) {
      throw new ForbiddenClientException("No contract for client " + clientId);
    }
    return sla;
  }
}
