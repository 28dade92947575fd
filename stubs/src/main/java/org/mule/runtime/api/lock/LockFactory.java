// Stand-in for the host API: gives locks by name.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory {

  Lock createLock(String lockId);
}
