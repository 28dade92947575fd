/*
 * Declares one visit overload for each visitable status so operations can handle each kind
 * separately, each returning the resulting status; Undefined has no overload and never reaches a
 * visitor.
 */
package com.garletia.extension.policies.throttling.guardian.status.visitor;

import com.garletia.extension.policies.throttling.guardian.status.Accepted;
import com.garletia.extension.policies.throttling.guardian.status.Rejected;
import com.garletia.extension.policies.throttling.guardian.status.Status;
import com.garletia.extension.policies.throttling.guardian.status.Unqueued;

public interface StatusVisitor {

  Status visit(Rejected rejectedStatus);

  Status visit(Accepted acceptedStatus);

  Status visit(Unqueued unqueuedStatus);
}
