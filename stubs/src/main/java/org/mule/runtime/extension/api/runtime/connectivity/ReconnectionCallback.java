// Stand-in for the host API: tells the host how a reconnection ended.
package org.mule.runtime.extension.api.runtime.connectivity;

import org.mule.runtime.api.connection.ConnectionException;

public interface ReconnectionCallback {

  void success();

  void failed(ConnectionException exception);
}
