/*
 * Builds one or more host nodes, each with a throttling ExtensionConfiguration, and calls
 * rate-limit or throttle a given number of times, printing each call's quota figures or error.
 * Tiers come from --tier key groups, or from client SLA contracts held in one ContractService
 * shared by all nodes when an API id is known. With several nodes, the calls go to the nodes in
 * turn, and every node shares the first node's object store. A latch waits for every call's
 * outcome, whether returned, reported through the throttle callback or thrown, before each host
 * disposes its guardian manager and configuration.
 */
package com.garletia.examples;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.response.XRateLimitResponse;
import com.garletia.extension.policies.throttling.api.tier.provider.ClientIdSlaTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.ClientSlaTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.ExplicitTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.TierProvider;
import com.garletia.extension.policies.throttling.api.tier.selector.ClientSelector;
import com.garletia.extension.policies.throttling.api.tier.selector.KeySelector;
import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.api.tier.selector.TierGroup;
import com.garletia.extension.policies.throttling.sdk.connector.ExtensionConfiguration;
import com.garletia.extension.policies.throttling.sdk.connector.ExtensionConnector;
import com.garletia.extension.policies.throttling.sdk.connector.ExtensionOperations;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.security.AuthenticationHandler;

import stubs.host.Host;
import stubs.host.HostClusterManager;
import stubs.host.Licence;

/**
 * Runs rate-limit or throttle a number of times.
 * Arguments: rate-limit|throttle [--tier key:requests/millis ...] [--key key]
 * [--contract api:clientId:secret:requests/millis ...] [--api id] [--client id:secret] [--client-id-only]
 * [--calls n] [--interval millis] [--reattempts n] [--delay millis] [--queuing-limit n] [--nodes n] [--app id]
 */
public class ThrottlingExample {

  public static void main(String[] args) throws Exception {
    Licence.check(ExtensionConnector.class);
    run(args);
  }

  public static void run(String[] args) throws Exception {
    Map<String, String> options = new HashMap<>();
    List<TierGroup> groups = new ArrayList<>();
    ContractService contractService = new ContractService();
    // args[0] names the operation. From index 1, each option takes the next argument, except
    // --client-id-only; --tier and --contract may repeat.
    for (int i = 1; i < args.length; i++) {
      // For the last argument the value is "", so a trailing option gets an empty value.
      String value = i + 1 < args.length ? args[i + 1] : "";
      if (args[i].equals("--tier")) {
        String[] tier = value.split(":");
        // For example, gold:10/1000 gives a group selected by key gold with 10 requests per 1000
        // ms.
        groups.add(new TierGroup(List.of(new KeySelector(tier[0])), List.of(tier(tier[1]))));
      } else if (args[i].equals("--contract")) {
        String[] contract = value.split(":");
        // For example, 7:c1:s1:10/1000 adds client c1 with secret s1 to API 7 with 10 requests per
        // 1000 ms.
        contractService.api(new ApiKey(Long.valueOf(contract[0]))).add(contract[1], contract[2], tier(contract[3]));
        // putIfAbsent keeps an earlier --api, and a later --api overwrites this value, so an
        // explicit --api always wins.
        options.putIfAbsent("--api", contract[0]);
      } else if (args[i].equals("--client-id-only")) {
        options.put(args[i], "true");
        continue;
      } else {
        options.put(args[i], value);
      }
      // Skips the value just consumed.
      i++;
    }

    int nodes = Integer.parseInt(options.getOrDefault("--nodes", "1"));
    List<Host> hosts = new ArrayList<>();
    List<ExtensionConfiguration> configurations = new ArrayList<>();
    for (int node = 1; node <= nodes; node++) {
      Host host = new Host(options.getOrDefault("--app", "throttling-example"));
      host.register("guardianManager", new GuardianManager()).register("contractService", contractService);
      if (nodes > 1) {
        // The nodes of one cluster share the object store and the locks.
        host.register("_muleClusterManager", new HostClusterManager("cluster", node));
        // Node 1 keeps its own object store, and every later node registers that same service.
        if (!hosts.isEmpty()) {
          host.register("_muleObjectStoreManager", hosts.get(0).service("_muleObjectStoreManager"));
        }
      }
      if (options.containsKey("--api")) {
        // Each host gets the apiId property that tierProvider relies on.
        host.properties().setProperty("apiId", options.get("--api"));
      }
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("clusterizable", nodes > 1);
      // The group list is read here, after every --tier has been parsed.
      parameters.put("tierProvider", tierProvider(host, groups, options));
      if (options.containsKey("--queuing-limit")) {
        parameters.put("queuingLimit", Long.valueOf(options.get("--queuing-limit")));
      }
      hosts.add(host);
      configurations.add(host.initialise(host.inject(new ExtensionConfiguration(), parameters)));
    }

    // --client is id:secret; split(":", 2) keeps any colons in the secret. Without it, a key
    // selector uses --key, which defaults to "none".
    Selector selector = options.containsKey("--client")
        ? new ClientSelector(options.get("--client").split(":")[0], options.get("--client").split(":", 2)[1])
        : new KeySelector(options.getOrDefault("--key", "none"));
    ExtensionOperations operations = new ExtensionOperations();
    int calls = Integer.parseInt(options.getOrDefault("--calls", "1"));
    // Counts one outcome per call, so the wait below ends once every call is answered.
    CountDownLatch completed = new CountDownLatch(calls);
    for (int call = 1; call <= calls; call++) {
      if (call > 1) {
        Thread.sleep(Long.parseLong(options.getOrDefault("--interval", "0")));
      }
      // Calls go to the nodes in turn: with two nodes, calls 1, 2 and 3 reach nodes 1, 2 and 1.
      // The same index picks the configuration and the handler.
      String prefix = "call " + call + (nodes > 1 ? " on node " + ((call - 1) % nodes + 1) : "") + ": ";
      ExtensionConfiguration configuration = configurations.get((call - 1) % nodes);
      AuthenticationHandler handler = hosts.get((call - 1) % nodes).authenticationHandler();
      try {
        if (args[0].equals("throttle")) {
          // --reattempts defaults to 0 and --delay to 500 ms; each outcome arrives through the
          // callback below.
          operations.throttle("example", Long.parseLong(options.getOrDefault("--reattempts", "0")),
                              Long.parseLong(options.getOrDefault("--delay", "500")), selector, configuration,
                              new CompletionCallback<XRateLimitResponse, Void>() {

                                @Override
                                public void success(Result<XRateLimitResponse, Void> result) {
                                  print(prefix, result.getOutput(), handler);
                                  completed.countDown();
                                }

                                @Override
                                public void error(Throwable error) {
                                  print(prefix, error);
                                  completed.countDown();
                                }
                              }, handler);
        } else {
          // rate-limit returns its response directly, so the count drops right away.
          print(prefix, operations.rateLimit("example", selector, configuration, handler), handler);
          completed.countDown();
        }
      } catch (RuntimeException e) {
        // A throttle raises it before anything is queued, such as for a forbidden client or an unknown API.
        print(prefix, e);
        completed.countDown();
      }
    }
    // Waits at most five minutes; the result is not checked, so disposal follows even on timeout.
    completed.await(5, TimeUnit.MINUTES);
    // Lets the state recorder's first save, which runs on its own thread, end before the save on dispose.
    Thread.sleep(500);

    // Each node disposes its guardian manager before its configuration.
    for (int node = 0; node < nodes; node++) {
      hosts.get(node).dispose(hosts.get(node).service("guardianManager"));
      hosts.get(node).dispose(configurations.get(node));
    }
  }

  /**
   * "10/1000" gives a SingleTier of 10 requests per 1000 ms.
   */
  private static Tier tier(String requestsPerMillis) {
    String[] tier = requestsPerMillis.split("/");
    return new SingleTier(Long.parseLong(tier[0]), Period.millis(Long.parseLong(tier[1])));
  }

  /**
   * With no API id, the explicit --tier groups are used; with one, a client SLA provider takes
   * tiers from the shared contracts.
   */
  private static TierProvider tierProvider(Host host, List<TierGroup> groups, Map<String, String> options) {
    if (!options.containsKey("--api")) {
      return new ExplicitTierProvider(groups);
    }
    // The provider's apiId defaults to the application's property apiId.
    return host.inject(options.containsKey("--client-id-only") ? new ClientIdSlaTierProvider() : new ClientSlaTierProvider(),
                       Map.of());
  }

  /**
   * Adds the authenticated principal when the call left an authentication on the handler.
   */
  private static void print(String prefix, XRateLimitResponse response, AuthenticationHandler handler) {
    System.out.println(prefix + "accepted, " + figures(response)
        + handler.getAuthentication().map(authentication -> ", authenticated client " + authentication.getPrincipal())
            .orElse(""));
  }

  private static void print(String prefix, Throwable error) {
    // A thrown XRateLimitResponse also carries the quota figures, which are appended.
    System.out.println(prefix + Host.errorLine(error)
        + (error instanceof XRateLimitResponse ? " (" + figures((XRateLimitResponse) error) + ")" : ""));
  }

  private static String figures(XRateLimitResponse response) {
    return "available " + response.getAvailableQuota() + " / maximum " + response.getMaximumAllowedRequests()
        + " / remaining frame " + response.getRemainingFrame() + " ms";
  }
}
