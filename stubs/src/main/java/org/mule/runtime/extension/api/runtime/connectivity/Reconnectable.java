// Stand-in for the host API: a component the host asks to reconnect after a connection failure.
package org.mule.runtime.extension.api.runtime.connectivity;

import org.mule.runtime.api.connection.ConnectionException;

public interface Reconnectable {

  void reconnect(ConnectionException exception, ReconnectionCallback reconnectionCallback);
}
