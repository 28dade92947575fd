// Stand-in for the host API: a connection provider whose connections the host keeps and reuses.
package org.mule.runtime.api.connection;

public interface CachedConnectionProvider<C> extends ConnectionProvider<C> {
}
