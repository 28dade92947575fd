/*
 * Base for visitors that act on a status; process uses double dispatch so the matching visit
 * overload handles it, while an Undefined status comes back as is.
 */
package com.garletia.extension.policies.throttling.guardian.status.operation;

import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.extension.policies.throttling.guardian.status.visitor.StatusVisitor;

public abstract class StatusOperation implements StatusVisitor {

  public Status process(Status status) {
    return status.accept(this);
  }
}
