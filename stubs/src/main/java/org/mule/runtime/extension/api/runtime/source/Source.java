// Stand-in for the host API: a message source that the host starts and stops.
package org.mule.runtime.extension.api.runtime.source;

public abstract class Source<T, A> {

  public abstract void onStart(SourceCallback<T, A> sourceCallback) throws Exception;

  public abstract void onStop();
}
