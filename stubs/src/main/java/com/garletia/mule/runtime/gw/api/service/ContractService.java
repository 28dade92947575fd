// Stand-in for the gateway runtime API: the contracts of the APIs the gateway knows, kept in memory and filled by the host.
package com.garletia.mule.runtime.gw.api.service;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContractService {

  private final Map<ApiKey, ApiContracts> contracts = new ConcurrentHashMap<>();
  private final Map<ApiKey, Set<String>> trackers = new ConcurrentHashMap<>();

  /**
   * The contracts of an API, made known to the gateway with its first call.
   */
  public ApiContracts api(ApiKey apiKey) {
    return contracts.computeIfAbsent(apiKey, key -> new ApiContracts());
  }

  public ApiContracts contracts(ApiKey apiKey) throws UnknownAPIException {
    ApiContracts apiContracts = contracts.get(apiKey);
    if (apiContracts == null) {
      throw new UnknownAPIException("Unknown API " + apiKey);
    }
    return apiContracts;
  }

  /**
   * Keeps the API's contracts up to date for the given tracker.
   */
  public void track(ApiKey apiKey, String description) {
    trackers.computeIfAbsent(apiKey, key -> ConcurrentHashMap.newKeySet()).add(description);
  }

  public void untrack(ApiKey apiKey, String description) {
    trackers.getOrDefault(apiKey, Set.of()).remove(description);
  }

  public boolean isTracked(ApiKey apiKey) {
    return !trackers.getOrDefault(apiKey, Set.of()).isEmpty();
  }
}
