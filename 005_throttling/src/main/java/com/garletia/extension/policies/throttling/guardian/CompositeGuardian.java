/*
 * Combines several guardians into one. Each request is checked against every added guardian by
 * folding their statuses with Status.and, starting from an Undefined status. The combined status
 * is logged when it is a rejection or an unqueued result. Identifiers and the text form
 * concatenate the parts from each guardian in insertion order, and dispose is passed on to each of
 * them.
 */
package com.garletia.extension.policies.throttling.guardian;

import com.garletia.extension.policies.throttling.guardian.identity.Algorithm;
import com.garletia.extension.policies.throttling.guardian.identity.Node;
import com.garletia.extension.policies.throttling.guardian.status.Accepted;
import com.garletia.extension.policies.throttling.guardian.status.Rejected;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.extension.policies.throttling.guardian.status.Undefined;
import com.garletia.extension.policies.throttling.guardian.status.Unqueued;
import com.garletia.extension.policies.throttling.guardian.status.visitor.StatusVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guardian composed of a list of guardians. A request is allowed if all the guardians in the list allow the request
 */
public class CompositeGuardian implements Guardian {

  private static final Logger LOGGER = LoggerFactory.getLogger(CompositeGuardian.class);
  private static final long serialVersionUID = -4527141053326630120L;

  /**
   * Filled through add; the order here sets both the fold order and the order of the concatenated
   * identifiers.
   */
  private List<Guardian> guardians = new ArrayList<>();

  @Override
  public Status allowsRequest() {
    // With no guardians the loop does not run and the Undefined status is returned as is.
    Status accumulatedStatus = new Undefined();
    for (Guardian guardian : guardians) {
      // Passes the guardian's check as a method reference, leaving it to the accumulated status's
      // and to decide when and whether that check runs.
      accumulatedStatus = accumulatedStatus.and(guardian::allowsRequest);
    }
    accumulatedStatus.accept(quotaExceededLogger());
    return accumulatedStatus;
  }

  @Override
  public void dispose() {
    guardians.forEach(Guardian::dispose);
  }

  public CompositeGuardian add(Guardian guardian) {
    guardians.add(guardian);
    return this;
  }

  @Override
  public String algorithmId() {
    // Ids are appended with no separator, so guardians with ids a and b give ab.
    return appendAllLines(Algorithm::algorithmId);
  }

  @Override
  public String nodeId() {
    return appendAllLines(Node::nodeId);
  }

  @Override
  public String toString() {
    return "CompositeGuardian{" + "guardians=" + appendAllLines(guardian -> guardian.toString() + "\n") +
        '}';
  }

  private RateLimitExceededLogger quotaExceededLogger() {
    return new RateLimitExceededLogger();
  }

  private String appendAllLines(Function<Guardian, String> line) {
    StringBuilder sb = new StringBuilder();
    guardians.forEach(guardian -> sb.append(line.apply(guardian)));
    return sb.toString();
  }

  class RateLimitExceededLogger implements StatusVisitor {

    @Override
    public Status visit(Rejected rejectedStatus) {
      LOGGER.debug("Rate limit exceeded: {}", rejectedStatus.toString());
      return rejectedStatus;
    }

    @Override
    public Status visit(Accepted acceptedStatus) {
      return acceptedStatus;
    }


    @Override
    public Status visit(Unqueued unqueuedStatus) {
      LOGGER.debug("Queuing limit reached: {}", unqueuedStatus.toString());
      return unqueuedStatus;
    }

  }

}
