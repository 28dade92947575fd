package com.garletia.extension.policies.throttling.guardian.cerberus;

import com.garletia.extension.policies.throttling.api.guardian.GuardianStatistics;
import com.garletia.extension.policies.throttling.guardian.Guardian;
import com.garletia.extension.policies.throttling.guardian.identity.Identity;
import com.garletia.extension.policies.throttling.guardian.memory.LockingException;
import com.garletia.extension.policies.throttling.guardian.persistence.recorder.NoRecorder;
import com.garletia.extension.policies.throttling.guardian.persistence.recorder.StateRecorder;
import com.garletia.extension.policies.throttling.guardian.persistence.state.State;
import com.garletia.extension.policies.throttling.guardian.quota.Quota;
import com.garletia.extension.policies.throttling.guardian.statistics.NoStatistics;
import com.garletia.extension.policies.throttling.guardian.statistics.ThrottlingStatistics;
import com.garletia.extension.policies.throttling.guardian.status.Accepted;
import com.garletia.extension.policies.throttling.guardian.status.Rejected;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.mule.runtime.gw.api.time.frame.TimeFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements an algorithm which handles requests by accepting or rejecting them.
 *
 */
public class Cerberus implements Guardian {

  private static final Logger LOGGER = LoggerFactory.getLogger(Cerberus.class);
  private static final long serialVersionUID = -6835554928546607075L;

  private final Identity identity;
  private final Quota quota;
  private final boolean acceptRequestOnLockingException;
  private TimeFrame lastFrame;
  private StateRecorder recorder;
  private boolean disposed;

  /**
   * Creates an algorithm instance with a given identification, a quota and a time frame. This algorithm will reset the
   * quota at each time frame.
   *
   * @param identity    The identity of this algorithm
   * @param timeFrame   The time frame
   * @param quota       The quota
   */
  public Cerberus(Identity identity, TimeFrame timeFrame, Quota quota) {
    this.identity = identity;
    this.lastFrame = timeFrame;
    this.quota = quota;
    this.recorder = new NoRecorder(this);
    this.disposed = false;
    // Read once per instance. Unless the property is "true" (any case), requests are rejected when
    // the quota cannot be locked.
    this.acceptRequestOnLockingException = Boolean.valueOf(System.getProperty("throttling.accept_request_on_locking_exception", "false"));
  }

  /**
   * It decides whether a request will be accepted or not.
   *
   * @return If the request is allowed
   */
  @Override
  public Status allowsRequest() {
      // Locks on the class, not the instance, so every Cerberus is serialized against all the
      // others.
      synchronized (Cerberus.class) {
          if (disposed) {
              LOGGER.error("Cerberus algorithm: {} has been disposed and allowsRequest method was called", toString());
              // A disposed instance rejects every request without touching its quota.
              return new Rejected(new NoStatistics());
          }
          try {
              // The frame must roll over before counting, or a finished frame's served count would
              // reject requests in the new frame.
              updateFrameIfHasFinished();
              quota.aboutToQuery();
              // Accepted only while served is below total. With total 10, served 9 is accepted and
              // served, and served 10 is rejected until the frame resets.
              boolean handlesRequest = quota.served() < quota.total();
              if (handlesRequest) {
                  quota.serve();
              }
              return handlesRequest ? new Accepted(statistics()) : new Rejected(statistics());
          } catch (LockingException e) {
              LOGGER.error("There has been a locking exception while throttling, request will be " + lockingExceptionAnswer());
              // The answer is fixed by the system property, and statistics come from local
              // counters because the quota could not be locked.
              return acceptRequestOnLockingException ? new Accepted(localStatistics()) : new Rejected(localStatistics());
          }
      }
  }

  private GuardianStatistics statistics(){
      try{
          return quota.statistics(lastFrame);
      } catch (LockingException e) {
          LOGGER.error("There has been a locking exception while retrieving throttling statistics, returning only local information.");
          return localStatistics();
      }
  }

  @Override
  public void dispose() {
    // Under the same lock as allowsRequest, so no request uses the quota while it is released.
    synchronized (Cerberus.class) {
      this.recorder.dispose();
      this.quota.dispose();
      this.disposed = true;
    }
  }

  /**
   *
   * @return The current state of the algorithm
   */
  public State currentState() {
    synchronized (Cerberus.class) {
      // The frame rolls over first, so the returned state never describes a finished frame.
      updateFrameIfHasFinished();
      return quota.currentStateGiven(statistics(), lastFrame);
    }
  }

  /**
   * Registers a recorder for persisting cerberus current state. This cerberus instance will not use any recorder
   * but the one being used.
   *
   * @param recorder The recorder to be used.
   */
  public void registerRecorder(StateRecorder recorder){
    // Replaces any earlier recorder, and dispose releases only the one registered last.
    this.recorder = recorder;
  }

  @Override
  public boolean equals(Object anotherObject) {
    if (anotherObject != null && anotherObject instanceof Cerberus) {
      Cerberus otherAlgorithm = (Cerberus) anotherObject;
      // Two instances are equal when their algorithm ids are equal, whatever their quota or frame.
      return algorithmId().equals(otherAlgorithm.algorithmId());
    }
    return false;
  }

  /**
   * Updates the frame if needed. And it resets the quota for the new frame.
   */
  protected void updateFrameIfHasFinished() {
    // Once the current frame has finished, moves to the next frame and resets the quota.
    if (lastFrame.hasFinished()) {
      lastFrame = lastFrame.next();
      quota.frameHasBeenReset();
      LOGGER.debug("{} - Frame has been reset, new frame is: {}", identity, lastFrame);
    }
  }

  @Override
  public String algorithmId() {
    return identity.algorithmId();
  }

  @Override
  public String nodeId() {
    return identity.nodeId();
  }

  @Override
  public String toString() {
    return "{" + algorithmId() + ", " + nodeId() + "}";
  }

  public Identity identity(){
    return identity;
  }

  private String lockingExceptionAnswer(){
      if(acceptRequestOnLockingException)
          return "accepted.";
      else
          return "rejected.";
  }

  private GuardianStatistics localStatistics(){
        // Remaining is total minus served: total 100 with 40 served gives 60, alongside the time
        // left in the current frame.
        return new ThrottlingStatistics(quota.total() - quota.served(), quota.total(), lastFrame.millisUntilNextTimeFrame());
  }
}
