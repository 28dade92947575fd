/*
 * Checks the throttling operations. rateLimit answers at once with the remaining quota or throws
 * QuotaExceeded, and throttle reports through a completion callback after its reattempts. Every
 * configuration comes from configuration(), which registers a new GuardianManager and the test's
 * shared ContractService with a host and queues their disposal in shutdown. Hosts get unique names
 * from System.nanoTime() except where two configurations must meet the same state: the cluster
 * nodes, which share an object store manager, and the persisted restart. Tests that set system
 * properties rely on the AfterEach step to clear them.
 */
package com.garletia.extension.policies.throttling.sdk.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.extension.policies.throttling.api.guardian.GuardianManager;
import com.garletia.extension.policies.throttling.api.response.ForbiddenClient;
import com.garletia.extension.policies.throttling.api.response.QueuingLimitReached;
import com.garletia.extension.policies.throttling.api.response.QuotaExceeded;
import com.garletia.extension.policies.throttling.api.response.RequestAccepted;
import com.garletia.extension.policies.throttling.api.response.UnknownAPI;
import com.garletia.extension.policies.throttling.api.response.XRateLimitResponse;
import com.garletia.extension.policies.throttling.api.tier.provider.ClientIdSlaTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.ClientSlaTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.ExplicitTierProvider;
import com.garletia.extension.policies.throttling.api.tier.provider.TierProvider;
import com.garletia.extension.policies.throttling.api.tier.selector.ClientSelector;
import com.garletia.extension.policies.throttling.api.tier.selector.KeySelector;
import com.garletia.extension.policies.throttling.api.tier.selector.Selector;
import com.garletia.extension.policies.throttling.api.tier.selector.TierGroup;
import com.garletia.extension.policies.throttling.sdk.error.ThrottlingError;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.security.ClientAuthentication;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

import stubs.host.Host;
import stubs.host.HostAuthenticationHandler;
import stubs.host.HostClusterManager;

class ExtensionOperationsTest {

  private final ExtensionOperations operations = new ExtensionOperations();
  private final ContractService contractService = new ContractService();
  /**
   * Each configuration() call adds one disposal here, in order; they run after each test unless a
   * test runs one earlier.
   */
  private final List<Runnable> shutdown = new ArrayList<>();

  @AfterEach
  void stop() {
    shutdown.forEach(Runnable::run);
    // Single tests set these properties, and clearing them keeps one test's settings from reaching
    // the next.
    System.clearProperty("gateway.throttling.persist");
    System.clearProperty("throttling.locking_wait_time");
  }

  private ExtensionConfiguration configuration(Host host, TierProvider tierProvider, boolean clusterizable, Long queuingLimit)
      throws Exception {
    GuardianManager guardianManager = new GuardianManager();
    host.register("guardianManager", guardianManager).register("contractService", contractService);
    // Map.of refuses null values, so a HashMap is used to allow a null queuingLimit, which the
    // bounded case replaces with 1.
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("tierProvider", tierProvider);
    parameters.put("clusterizable", clusterizable);
    parameters.put("queuingLimit", queuingLimit);
    // The configuration is built from the parameters and initialised before use.
    ExtensionConfiguration configuration = host.initialise(host.inject(new ExtensionConfiguration(), parameters));
    shutdown.add(() -> {
      host.dispose(guardianManager);
      host.dispose(configuration);
    });
    return configuration;
  }

  private static ExplicitTierProvider goldAndSilver() {
    // Gold allows 3 requests per second and silver allows 1.
    return new ExplicitTierProvider(List.of(
        new TierGroup(List.of(new KeySelector("gold")), List.of(new SingleTier(3, Period.seconds(1)))),
        new TierGroup(List.of(new KeySelector("silver")), List.of(new SingleTier(1, Period.seconds(1))))));
  }

  private XRateLimitResponse rateLimit(ExtensionConfiguration configuration, Selector selector, HostAuthenticationHandler handler) {
    return operations.rateLimit("api", selector, configuration, handler);
  }

  @Test
  void rateLimitServesEachKeyItsTierAndStartsAgainInTheNextFrame() throws Exception {
    Host host = new Host("explicit-" + System.nanoTime());
    ExtensionConfiguration configuration = configuration(host, goldAndSilver(), false, null);
    KeySelector gold = new KeySelector("gold");
    // Three gold calls leave 2, 1 and then 0 available out of a maximum of 3.
    for (long available = 2; available >= 0; available--) {
      XRateLimitResponse accepted = rateLimit(configuration, gold, host.authenticationHandler());
      assertEquals(available, accepted.getAvailableQuota());
      assertEquals(3, accepted.getMaximumAllowedRequests());
    }
    // The fourth call in the same frame is refused and reports how much of the frame remains.
    QuotaExceeded exceeded = assertThrows(QuotaExceeded.class, () -> rateLimit(configuration, gold, host.authenticationHandler()));
    assertEquals(ThrottlingError.QUOTA_EXCEEDED, exceeded.getType());
    assertTrue(exceeded.getRemainingFrame() > 0);

    KeySelector silver = new KeySelector("silver");
    // Silver is counted on its own: one call is accepted and the second is refused, without
    // touching gold's count.
    rateLimit(configuration, silver, host.authenticationHandler());
    assertThrows(QuotaExceeded.class, () -> rateLimit(configuration, silver, host.authenticationHandler()));

    // Waiting past the remaining frame starts a new one, so the next gold call leaves 2 of 3.
    Thread.sleep(exceeded.getRemainingFrame() + 50);
    assertEquals(2, rateLimit(configuration, gold, host.authenticationHandler()).getAvailableQuota());
  }

  private CompletableFuture<XRateLimitResponse> throttle(ExtensionConfiguration configuration, long reattempts) {
    CompletableFuture<XRateLimitResponse> outcome = new CompletableFuture<>();
    // The callback completes the returned future with either the response or the error, so callers
    // can wait for the outcome without blocking inside throttle.
    operations.throttle("api", reattempts, 100, new KeySelector("gold"), configuration,
                        new CompletionCallback<XRateLimitResponse, Void>() {

                          @Override
                          public void success(Result<XRateLimitResponse, Void> result) {
                            outcome.complete(result.getOutput());
                          }

                          @Override
                          public void error(Throwable error) {
                            outcome.completeExceptionally(error);
                          }
                        }, new Host().authenticationHandler());
    return outcome;
  }

  private static Object outcome(CompletableFuture<XRateLimitResponse> future) throws Exception {
    // The result is either the response or the class of the error, which lets assertions compare
    // error types directly; the wait is limited to 10 s.
    return future.handle((response, error) -> response != null ? response : error.getClass()).get(10, TimeUnit.SECONDS);
  }

  @Test
  void throttleQueuesABurstUntilTheWindowFreesQuotaOrTheReattemptsRunOut() throws Exception {
    ExtensionConfiguration queuing = configuration(new Host("throttle-" + System.nanoTime()), goldAndSilver(), false, null);
    List<CompletableFuture<XRateLimitResponse>> burst = new ArrayList<>();
    // Five requests against gold's 3 per second, each allowed 20 reattempts, are all expected to
    // be accepted in the end.
    for (int i = 0; i < 5; i++) {
      burst.add(throttle(queuing, 20));
    }
    for (CompletableFuture<XRateLimitResponse> request : burst) {
      assertInstanceOf(RequestAccepted.class, outcome(request));
    }

    ExtensionConfiguration giving = configuration(new Host("throttle-" + System.nanoTime()), goldAndSilver(), false, null);
    List<Object> outcomes = new ArrayList<>();
    // All four requests are started before any outcome is read; three fit the frame and exactly
    // one, with its single reattempt, must end as QuotaExceeded.
    for (CompletableFuture<XRateLimitResponse> request : List.of(throttle(giving, 1), throttle(giving, 1), throttle(giving, 1),
                                                                  throttle(giving, 1))) {
      outcomes.add(outcome(request));
    }
    assertEquals(1, outcomes.stream().filter(QuotaExceeded.class::equals).count());

    ExtensionConfiguration bounded = configuration(new Host("throttle-" + System.nanoTime()), goldAndSilver(), false, 1L);
    // Three calls with no reattempts use up gold's quota of 3 in this configuration.
    for (int i = 0; i < 3; i++) {
      outcome(throttle(bounded, 0));
    }
    outcomes.clear();
    // With a queuing limit of 1, only one of the two waiting requests may queue, so one must be
    // accepted and the other refused with QueuingLimitReached.
    for (CompletableFuture<XRateLimitResponse> request : List.of(throttle(bounded, 20), throttle(bounded, 20))) {
      outcomes.add(outcome(request));
    }
    assertTrue(outcomes.contains(QueuingLimitReached.class) && outcomes.stream().anyMatch(RequestAccepted.class::isInstance));
  }

  @Test
  void contractTiersValidateTheClientAndAuthenticateIt() throws Exception {
    Host host = new Host("contracts-" + System.nanoTime());
    // Client c1 with secret s1 gets a contract on API 1 allowing 2 requests per 60 s.
    contractService.api(new ApiKey(1L)).add("c1", "s1", new SingleTier(2, Period.seconds(60)));
    host.properties().setProperty("apiId", "1");
    ExtensionConfiguration configuration = configuration(host, host.inject(new ClientSlaTierProvider(), Map.of()), false, null);
    // After initialisation the configuration must have registered one security provider and
    // started tracking API 1.
    host.initialise(configuration);
    assertEquals(1, host.securityManager().getProviders().size());
    assertTrue(contractService.isTracked(new ApiKey(1L)));

    HostAuthenticationHandler handler = host.authenticationHandler();
    // The first call leaves 1 of 2 and sets a client authentication for c1 on the handler.
    assertEquals(1, rateLimit(configuration, new ClientSelector("c1", "s1"), handler).getAvailableQuota());
    assertEquals("c1", ((ClientAuthentication) handler.getAuthentication().get()).getClientId());
    rateLimit(configuration, new ClientSelector("c1", "s1"), host.authenticationHandler());
    assertThrows(QuotaExceeded.class, () -> rateLimit(configuration, new ClientSelector("c1", "s1"), host.authenticationHandler()));

    HostAuthenticationHandler rejected = host.authenticationHandler();
    // A wrong secret is refused as FORBIDDEN_CLIENT and leaves its handler without an
    // authentication.
    assertEquals(ThrottlingError.FORBIDDEN_CLIENT,
                 assertThrows(ForbiddenClient.class, () -> rateLimit(configuration, new ClientSelector("c1", "s2"), rejected)).getType());
    assertFalse(rejected.getAuthentication().isPresent());

    // The id-only provider is given API 1 directly and accepts c1 without a secret; its
    // configuration has its own guardian manager and counts from the start.
    ExtensionConfiguration byId = configuration(host, host.inject(new ClientIdSlaTierProvider(), Map.of("apiId", 1L)), false, null);
    assertEquals(1, rateLimit(byId, new ClientSelector("c1", null), host.authenticationHandler()).getAvailableQuota());

    // API 7 has no contracts, so the call fails as UNKNOWN_API.
    ExtensionConfiguration unknown = configuration(host, new ClientSlaTierProvider(7L, null), false, null);
    assertEquals(ThrottlingError.UNKNOWN_API,
                 assertThrows(UnknownAPI.class, () -> rateLimit(unknown, new ClientSelector("c1", "s1"), handler)).getType());

    // Disposing both configurations that used API 1 must end its tracking.
    host.dispose(configuration);
    host.dispose(byId);
    assertFalse(contractService.isTracked(new ApiKey(1L)));
  }

  @Test
  void clusterNodesShareOneQuota() throws Exception {
    String application = "cluster-" + System.nanoTime();
    List<ExtensionConfiguration> nodes = new ArrayList<>();
    Host first = null;
    for (int node = 1; node <= 2; node++) {
      // Both nodes share the application name and cluster "c1", with node ids 1 and 2; the second
      // also takes the first's object store manager.
      Host host = new Host(application).register("_muleClusterManager", new HostClusterManager("c1", node));
      if (first != null) {
        host.register("_muleObjectStoreManager", first.service("_muleObjectStoreManager"));
      }
      first = first != null ? first : host;
      // A tier group with no selectors applies to any key, here 10 requests per 60 s.
      nodes.add(configuration(host, new ExplicitTierProvider(List.of(
          new TierGroup(List.of(), List.of(new SingleTier(10, Period.seconds(60)))))), true, null));
    }
    int accepted = 0;
    // Thirty calls alternate between the two nodes; exactly 10 accepted in total shows a single
    // shared quota rather than 10 per node.
    for (int call = 0; call < 30; call++) {
      try {
        rateLimit(nodes.get(call % 2), new KeySelector("any"), first.authenticationHandler());
        accepted++;
      } catch (QuotaExceeded e) {
        // counted below
      }
    }
    assertEquals(10, accepted);
    for (ExtensionConfiguration node : nodes) {
      assertThrows(QuotaExceeded.class, () -> rateLimit(node, new KeySelector("any"), new Host().authenticationHandler()));
    }
  }

  @Test
  void aClusterNodeRejectsWhileItCannotTakeTheSharedLockAndServesOnceItCan() throws Exception {
    // A lock wait time of 0 means a call does not wait for a lock held elsewhere.
    System.setProperty("throttling.locking_wait_time", "0");
    Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    Host host = new Host("locked-" + System.nanoTime()).register("_muleClusterManager", new HostClusterManager("c1", 1))
        .register("_muleLockFactory", (LockFactory) id -> locks.computeIfAbsent(id, name -> new ReentrantLock()));
    ExtensionConfiguration node = configuration(host, new ExplicitTierProvider(List.of(
        new TierGroup(List.of(), List.of(new SingleTier(10, Period.seconds(60)))))), true, null);
    // This first call makes the factory create the locks, which must exist in the map before the
    // member thread locks them.
    rateLimit(node, new KeySelector("any"), host.authenticationHandler());

    // Another member holds the shared lock: once this node's own share is served, its calls are rejected.
    CompletableFuture<Void> held = new CompletableFuture<>();
    CompletableFuture<Void> release = new CompletableFuture<>();
    // ReentrantLock is owned by the thread that locks it, so locking from this thread keeps the
    // test thread out until release.
    Thread member = new Thread(() -> {
      locks.values().forEach(ReentrantLock::lock);
      held.complete(null);
      release.join();
      locks.values().forEach(ReentrantLock::unlock);
    });
    member.start();
    held.get();
    // The assertion passes as soon as any of the ten calls is refused, which stops the loop at
    // that call.
    assertThrows(QuotaExceeded.class, () -> {
      for (int call = 0; call < 10; call++) {
        rateLimit(node, new KeySelector("any"), host.authenticationHandler());
      }
    });
    release.complete(null);
    member.join();
    // The check only needs the call to be accepted rather than refused.
    assertTrue(rateLimit(node, new KeySelector("any"), host.authenticationHandler()).getAvailableQuota() >= 0);
  }

  @Test
  void persistedStateCarriesTheServedRequestsIntoARestart() throws Exception {
    // With persistence on, served requests are saved and read back by a configuration of the same
    // application name.
    System.setProperty("gateway.throttling.persist", "true");
    String application = "persisted-" + System.nanoTime();
    TierProvider fivePerMinute = new ExplicitTierProvider(List.of(
        new TierGroup(List.of(new KeySelector("gold")), List.of(new SingleTier(5, Period.seconds(60))))));
    ExtensionConfiguration before = configuration(new Host(application), fivePerMinute, false, null);
    // Two gold calls are served against a tier of 5 per 60 s.
    rateLimit(before, new KeySelector("gold"), new Host().authenticationHandler());
    rateLimit(before, new KeySelector("gold"), new Host().authenticationHandler());
    // The recorder's first save runs on its own thread at start; stopping before it ends races it
    // with the save on dispose, as a program that stops at once would.
    Thread.sleep(500);
    // The first entry in shutdown disposes this configuration, so taking it out here runs that
    // disposal early and keeps it from running again after the test.
    shutdown.remove(0).run();

    ExtensionConfiguration after = configuration(new Host(application), fivePerMinute, false, null);
    // The restarted configuration counts the two earlier calls plus this one, leaving 5 - 3 = 2.
    assertEquals(2, rateLimit(after, new KeySelector("gold"), new Host().authenticationHandler()).getAvailableQuota());
  }
}
