// Stand-in for the host API: completes a non-blocking operation.
package org.mule.runtime.extension.api.runtime.process;

import org.mule.runtime.extension.api.runtime.operation.Result;

public interface CompletionCallback<T, A> {

  void success(Result<T, A> result);

  void error(Throwable error);
}
