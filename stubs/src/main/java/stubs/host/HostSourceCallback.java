// Stand-in for the host runtime: the source callback of a flow. It runs the flow on each message on the host's threads
// (at most the flow's max concurrency at once; handle waits for a free one), then calls the source's @OnSuccess method,
// or its @OnError method with the error the flow raised. On a connection exception it asks a Reconnectable source to
// reconnect, retrying a failed reconnection every few seconds for a while.
package stubs.host;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.extension.api.annotation.execution.OnError;
import org.mule.runtime.extension.api.annotation.execution.OnSuccess;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.connectivity.Reconnectable;
import org.mule.runtime.extension.api.runtime.connectivity.ReconnectionCallback;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostSourceCallback<T, A> implements SourceCallback<T, A> {

  private static final Logger LOGGER = LoggerFactory.getLogger(HostSourceCallback.class);
  private static final long RECONNECTION_FREQUENCY_MILLIS = 2000;
  private static final int RECONNECTION_ATTEMPTS = 30;

  private final Object source;
  private final Consumer<Result<T, A>> flow;
  private final Semaphore slots;
  private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "flow");
    thread.setDaemon(true);
    return thread;
  });
  private final AtomicBoolean reconnecting = new AtomicBoolean();

  /**
   * @param flow the flow; what it throws is the flow's error.
   */
  public HostSourceCallback(Object source, int maxConcurrency, Consumer<Result<T, A>> flow) {
    this.source = source;
    this.flow = flow;
    this.slots = new Semaphore(maxConcurrency);
  }

  @Override
  public void handle(Result<T, A> result, SourceCallbackContext context) {
    slots.acquireUninterruptibly();
    threads.execute(() -> {
      try {
        Throwable failure = null;
        try {
          flow.accept(result);
        } catch (RuntimeException | AssertionError e) {
          failure = e;
        }
        if (failure == null) {
          call(OnSuccess.class, null, context);
        } else {
          call(OnError.class, error(failure), context);
        }
      } finally {
        slots.release();
      }
    });
  }

  @Override
  public SourceCallbackContext createContext() {
    Map<String, Object> variables = new ConcurrentHashMap<>();
    return new SourceCallbackContext() {

      @Override
      public void addVariable(String name, Object value) {
        variables.put(name, value);
      }

      @Override
      @SuppressWarnings("unchecked")
      public <V> Optional<V> getVariable(String name) {
        return Optional.ofNullable((V) variables.get(name));
      }
    };
  }

  @Override
  public void onConnectionException(ConnectionException exception) {
    LOGGER.warn("Connection exception on the source: {}", exception.getMessage());
    if (source instanceof Reconnectable && reconnecting.compareAndSet(false, true)) {
      threads.execute(() -> reconnect(exception, 1));
    }
  }

  private void reconnect(ConnectionException exception, int attempt) {
    ((Reconnectable) source).reconnect(exception, new ReconnectionCallback() {

      @Override
      public void success() {
        LOGGER.info("Source reconnected (attempt {})", attempt);
        reconnecting.set(false);
      }

      @Override
      public void failed(ConnectionException failure) {
        LOGGER.warn("Reconnection attempt {} failed: {}", attempt, failure.getMessage());
        if (attempt < RECONNECTION_ATTEMPTS) {
          CompletableFuture.delayedExecutor(RECONNECTION_FREQUENCY_MILLIS, TimeUnit.MILLISECONDS, threads)
              .execute(() -> reconnect(failure, attempt + 1));
        } else {
          LOGGER.error("Source could not reconnect after {} attempts", attempt);
          reconnecting.set(false);
        }
      }
    });
  }

  /**
   * The error a flow raised: MULE:<its module error type>, else MULE:UNKNOWN.
   */
  private static Error error(Throwable failure) {
    String identifier = failure instanceof ModuleException ? String.valueOf(((ModuleException) failure).getType()) : "UNKNOWN";
    ErrorType type = new ErrorType() {

      @Override
      public String getNamespace() {
        return "MULE";
      }

      @Override
      public String getIdentifier() {
        return identifier;
      }
    };
    return new Error() {

      @Override
      public ErrorType getErrorType() {
        return type;
      }

      @Override
      public Throwable getCause() {
        return failure;
      }
    };
  }

  private void call(Class<? extends Annotation> annotation, Error error, SourceCallbackContext context) {
    for (Method method : source.getClass().getMethods()) {
      if (method.isAnnotationPresent(annotation)) {
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
          arguments[i] = method.getParameterTypes()[i] == Error.class ? error : context;
        }
        try {
          method.invoke(source, arguments);
        } catch (InvocationTargetException e) {
          LOGGER.warn("{} of the source failed: {}", method.getName(), e.getCause().toString());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  /**
   * Lets the running flows end for a while, then interrupts them.
   */
  public void stop() throws InterruptedException {
    threads.shutdown();
    if (!threads.awaitTermination(5, TimeUnit.SECONDS)) {
      threads.shutdownNow();
    }
  }
}
