/*
 * Keeps a per-algorithm quota pool in shared memory that member nodes draw from, together with the
 * member list, the current time frame and the per-period maximum. Nodes register with identify,
 * which seeds the pool when the first member joins. quota then hands out requested amounts under a
 * per-algorithm lock and refills the pool whenever the stored frame has finished. Local maps
 * mirror the maximum, the last known available quota and the members, so cached reads only see
 * what this instance last loaded.
 */
package com.garletia.extension.policies.throttling.guardian.quota.store;

import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.memory.Atomically;
import com.garletia.extension.policies.throttling.guardian.memory.Memory;
import com.garletia.extension.policies.throttling.guardian.memory.access.key.Key;
import com.garletia.extension.policies.throttling.guardian.memory.access.key.SingleKey;
import com.garletia.extension.policies.throttling.guardian.memory.lock.MemoryLock;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.api.time.clock.Clock;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrameFactory;
import com.garletia.mule.runtime.gw.api.time.period.Period;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class is in charge of handling a shared store among same level members.
 * This class manages which is the shared quota and provides the way to assign
 * a quota from it.
 *
 */
public class SharedQuotaStore {

  /**
   * These are key suffixes; key() prefixes each one with the algorithm id, so every algorithm
   * keeps its own entries in shared memory.
   */
  public static final String AVAILABLE_QUOTA = "AVAILABLE_QUOTA";
  public static final String MEMBERS = "MEMBERS";
  public static final String DISTRIBUTED_OP = "DISTRIBUTED_OPERATION";
  public static final String TIME_FRAME = "TIME_FRAME";
  public static final String MAX_REQUESTS = "MAX_REQUESTS";

  private static final Logger LOGGER = LoggerFactory.getLogger(SharedQuotaStore.class);

  protected final Memory memory;
  /**
   * The maps here are keyed by algorithm id and are local to this instance; maxRequestsCache is
   * filled once per algorithm and never refreshed.
   */
  protected Map<String, Long> maxRequestsCache;
  protected final MemoryLock memoryLock;
  protected Map<String, Long> availableQuotaCache;
  protected Map<String, Map<String, TimeFrame>> membersCache;
  protected final Clock clock;

  public SharedQuotaStore(Memory internalMemory, MemoryLock memoryLock, Clock clock) {
    this.memory = internalMemory;
    this.memoryLock = memoryLock;
    this.maxRequestsCache = new HashMap<>();
    this.availableQuotaCache = new HashMap<>();
    this.membersCache = new HashMap<>();
    this.clock = clock;
  }

  public static Key key(Algorithm algorithm, String keySuffix) {
    return new SingleKey(algorithm.algorithmId() + ", " + keySuffix);
  }

  public long maxRequestsPerPeriod(Algorithm algorithm) {
    if (!this.maxRequestsCache.containsKey(algorithm.algorithmId())) {
      // Unboxing to long fails if MAX_REQUESTS has not been written yet, so some member must have
      // called identify first.
      long maxRequests = memory.<Long>get(key(algorithm, MAX_REQUESTS));
      this.maxRequestsCache.put(algorithm.algorithmId(), maxRequests);
    }
    return this.maxRequestsCache.get(algorithm.algorithmId());
  }

  public long cachedAvailableQuota(Algorithm algorithm) {
    if (!this.availableQuotaCache.containsKey(algorithm.algorithmId())) {
      updateAvailableQuotaCache(algorithm);
    }
    return this.availableQuotaCache.get(algorithm.algorithmId());
  }

  public long availableQuota(Identity identity) {
    updateAvailableQuotaCache(identity);
    return cachedAvailableQuota(identity);
  }

  public long quota(final Algorithm algorithm, final long requestedQuota) {
    // The whole read-modify-write runs under the per-algorithm DISTRIBUTED_OP lock, the same lock
    // that identify and dispose take.
    return Atomically.<Long>atomically(memoryLock, key(algorithm, DISTRIBUTED_OP), () -> {
      // Rebuilds the stored frame from its start time and length with this store's clock, then
      // checks whether it has finished.
      TimeFrame currentFrame = correctFrameShift(memory.get(key(algorithm, TIME_FRAME)));
      if (currentFrame.hasFinished()) {
        // A finished frame advances to the next one, and the pool refills to the full per-period
        // maximum.
        memory.put(key(algorithm, TIME_FRAME), currentFrame.next());
        memory.put(key(algorithm, AVAILABLE_QUOTA), maxRequestsPerPeriod(algorithm));
      }

      long clusterAvailableQuota = memory.get(key(algorithm, AVAILABLE_QUOTA));
      long updatedClusterAvailableQuota = 0;
      long givenQuota = 0;

      // Grants the smaller of the requested and available amounts. With 10 available, a request
      // for 4 gets 4 and leaves 6, a request for 15 gets 10 and leaves 0, and an empty pool gets
      // 0.
      if (clusterAvailableQuota > 0) {
        updatedClusterAvailableQuota = clusterAvailableQuota - requestedQuota;
        givenQuota = requestedQuota;
        if (updatedClusterAvailableQuota < 0) {
          updatedClusterAvailableQuota = 0;
          givenQuota = clusterAvailableQuota;
        }
      }

      memory.put(key(algorithm, AVAILABLE_QUOTA), updatedClusterAvailableQuota);
      updateAvailableQuotaCache(algorithm, updatedClusterAvailableQuota);
      updateMembersCache(algorithm);
      LOGGER.debug("{} - Shared quota requested - previous available: {} - updated available: {}",
                   algorithm, clusterAvailableQuota, updatedClusterAvailableQuota);

      return givenQuota;
    });
  }

  private TimeFrame correctFrameShift(TimeFrame currentFrame) {
    return TimeFrameFactory.fixed(clock, currentFrame.startTime()).createWith(Period.millis(currentFrame.inMillis()));
  }

  /**
   * Counts members from the local cache loaded by the last identify or quota call, not from shared
   * memory.
   */
  public long membersCount(Algorithm algorithm) {
    return membersCache(algorithm).size();
  }

  public void identify(final Identity algorithm, final long availableQuota, final long maxRequestsPerPeriod,
                       final TimeFrame timeFrame) {
    Atomically.atomically(memoryLock, key(algorithm, DISTRIBUTED_OP), () -> {
      Map<String, TimeFrame> members = members(algorithm);

      // This is checked before the node is added, so only the member that finds the list empty
      // seeds the frame, pool and maximum; later members leave them untouched.
      boolean isFirstNode = members.size() == 0;
      // Registering the same node again changes nothing and writes nothing.
      if (!members.containsKey(algorithm.nodeId())) {
        members.put(algorithm.nodeId(), timeFrame);
        memory.put(key(algorithm, MEMBERS), (Serializable) members);
      }

      if (isFirstNode) {
        memory.put(key(algorithm, TIME_FRAME), timeFrame);
        memory.put(key(algorithm, AVAILABLE_QUOTA), availableQuota);
        memory.put(key(algorithm, MAX_REQUESTS), maxRequestsPerPeriod);
      }

      updateMembersCache(algorithm);
      LOGGER.debug("Algorithm {} has been identified to shared memory", algorithm);

    });
  }

  public boolean contains(Identity algorithm) {
    return membersCache(algorithm).containsKey(algorithm.nodeId());
  }

  /**
   * Reads shared memory directly rather than a cache, and returns orDefault when no frame is
   * stored.
   */
  public DateTime startTime(Algorithm algorithm, DateTime orDefault) {
    TimeFrame currentFrame = memory.get(key(algorithm, TIME_FRAME));
    return currentFrame != null ? currentFrame.startTime() : orDefault;
  }

  public Clock clock() {
    return clock;
  }

  /**
   * Removes only this node from the shared member list; the local members cache keeps its old
   * entry.
   */
  public void dispose(Identity algorithm) {
    Atomically.atomically(memoryLock, key(algorithm, DISTRIBUTED_OP), () -> {
      final Map<String, TimeFrame> members = memory.get(key(algorithm, MEMBERS));
      Optional.ofNullable(members).ifPresent(presentMembers -> {
        presentMembers.remove(algorithm.nodeId());
        memory.put(key(algorithm, MEMBERS), (Serializable) presentMembers);
      });
    });
  }

  private void updateAvailableQuotaCache(Algorithm algorithm) {
    final Long distributedAvailableQuota = this.memory.get(key(algorithm, AVAILABLE_QUOTA));
    // A missing entry is reported as a temporary condition rather than read as zero quota.
    if (distributedAvailableQuota == null) {
      throw new QuotaTemporarilyUnavailableException(algorithm);
    }
    updateAvailableQuotaCache(algorithm, distributedAvailableQuota);
  }

  private void updateAvailableQuotaCache(Algorithm algorithm, long availableQuota) {
    this.availableQuotaCache.put(algorithm.algorithmId(), availableQuota);
  }

  private void updateMembersCache(Algorithm algorithm) {
    final Map<String, TimeFrame> members = members(algorithm);
    this.membersCache.put(algorithm.algorithmId(), members);
  }

  private Map<String, TimeFrame> membersCache(Algorithm algorithm) {
    return this.membersCache.get(algorithm.algorithmId());
  }

  /**
   * Returns a fresh empty map when none is stored; only identify writes it back.
   */
  private Map<String, TimeFrame> members(Algorithm algorithm) {
    Map<String, TimeFrame> members = memory.get(key(algorithm, MEMBERS));
    if (members == null) {
      members = new HashMap<>();
    }
    return members;
  }

}
