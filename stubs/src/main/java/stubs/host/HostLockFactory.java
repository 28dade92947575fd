// Stand-in for the host runtime: the lock factory; every caller in the JVM gets the same lock for a name.
package stubs.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.lock.LockFactory;

public class HostLockFactory implements LockFactory {

  private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

  @Override
  public Lock createLock(String lockId) {
    return LOCKS.computeIfAbsent(lockId, id -> new ReentrantLock());
  }
}
