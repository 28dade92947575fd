// Stand-in for the host API: how a source hands messages to its flow and reports connection failures.
package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;

public interface SourceCallback<T, A> {

  void handle(Result<T, A> result, SourceCallbackContext context);

  SourceCallbackContext createContext();

  void onConnectionException(ConnectionException exception);
}
