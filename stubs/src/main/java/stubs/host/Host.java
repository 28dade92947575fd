// Stand-in for the host runtime: what it does for a loaded extension, in plain Java. It keeps the application's
// services by name, sets the parameters and injected services of the extension's objects, and runs their lifecycle.
package stubs.host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.extension.ftp.api.FTPConnectionException;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.time.TimeSupplier;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.runtime.extension.api.runtime.source.Source;

public class Host {

  /**
   * The folder of the persistent object stores, from the system property host.objectstore.dir.
   */
  public static final Path OBJECT_STORE_FOLDER = Paths.get(System.getProperty("host.objectstore.dir",
      Paths.get(System.getProperty("java.io.tmpdir"), "host-object-stores").toString()));

  private final Map<String, Object> services = new LinkedHashMap<>();
  private final Properties properties = new Properties(System.getProperties());
  private final HostSecurityManager securityManager = new HostSecurityManager();
  private final Map<String, Integer> flows = new ConcurrentHashMap<>();

  public Host() {
    this("application");
  }

  /**
   * An application of the given id, with the host's services: security manager, scheduler service, object store
   * managers, lock factory, time supplier, HTTP service, and a component locator over the flows it knows.
   */
  public Host(String applicationId) {
    MuleConfiguration configuration = () -> applicationId;
    register("_muleSecurityManager", securityManager);
    register("_muleContext", new MuleContext() {

      @Override
      public MuleConfiguration getConfiguration() {
        return configuration;
      }

      @Override
      public SecurityManager getSecurityManager() {
        return securityManager;
      }
    });
    register("_muleSchedulerService", new HostSchedulerService());
    ObjectStoreManager objectStoreManager = new HostObjectStoreManager(OBJECT_STORE_FOLDER.resolve(applicationId));
    register("_muleObjectStoreManager", objectStoreManager);
    register("_muleLocalObjectStoreManager", objectStoreManager);
    register("_muleLockFactory", new HostLockFactory());
    register("_muleTimeSupplier", (TimeSupplier) System::currentTimeMillis);
    register("_httpService", new HostHttpService());
    register("_muleConfigurationComponentLocator", (ConfigurationComponentLocator) location -> java.util.Optional
        .ofNullable(flows.get(location.getGlobalName())).map(maxConcurrency -> (Flow) () -> maxConcurrency));
  }

  /**
   * The application's properties, which ${name} defaults read; the system properties stand behind them.
   */
  public Properties properties() {
    return properties;
  }

  @SuppressWarnings("unchecked")
  public <T> T service(String name) {
    return (T) services.get(name);
  }

  /**
   * Makes a service available to @Inject fields, by this name or by its type.
   */
  public Host register(String name, Object service) {
    services.put(name, service);
    return this;
  }

  /**
   * Makes a flow of the application known, with its max concurrency.
   */
  public Host flow(String name, int maxConcurrency) {
    flows.put(name, maxConcurrency);
    return this;
  }

  public HostSecurityManager securityManager() {
    return securityManager;
  }

  /**
   * A new authentication handler, as the host gives each request.
   */
  public HostAuthenticationHandler authenticationHandler() {
    return new HostAuthenticationHandler(securityManager);
  }

  /**
   * Sets the @Parameter fields from the given values (by @Alias, else field name), and the unset ones as the runtime
   * does: an @Optional default converted to the field's type, a @NullSafe field to a new instance of its
   * defaultImplementingType (else of its own type) set up the same way; a @ParameterGroup field gets a new instance
   * whose own parameters come from the same values. Then the @Inject and @Connection fields and the @Inject methods get
   * the registered services (by @Named name, else by type).
   */
  public <T> T inject(T target, Map<String, ?> parameters) {
    try {
      for (Class<?> type = target.getClass(); type != Object.class; type = type.getSuperclass()) {
        for (Field field : type.getDeclaredFields()) {
          if (Modifier.isStatic(field.getModifiers())) {
            continue;
          }
          field.setAccessible(true);
          if (field.isAnnotationPresent(Parameter.class)) {
            setParameter(target, field, parameters);
          } else if (field.isAnnotationPresent(ParameterGroup.class)) {
            field.set(target, inject(field.getType().getDeclaredConstructor().newInstance(), parameters));
          } else if (field.isAnnotationPresent(Inject.class) || field.isAnnotationPresent(Connection.class)) {
            Object service = lookup(field.getAnnotation(Named.class), field.getType());
            if (service != null) {
              field.set(target, service);
            }
          }
        }
        for (Method method : type.getDeclaredMethods()) {
          if (method.isAnnotationPresent(Inject.class) && method.getParameterCount() == 1) {
            method.setAccessible(true);
            Class<?> parameterType = method.getParameterTypes()[0];
            Named named = method.getAnnotation(Named.class);
            method.invoke(target, parameterType == java.util.Optional.class
                ? java.util.Optional.ofNullable(lookup(named, Object.class))
                : lookup(named, parameterType));
          }
        }
      }
      return target;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not set up " + target.getClass().getName(), e);
    }
  }

  private void setParameter(Object target, Field field, Map<String, ?> parameters) throws ReflectiveOperationException {
    Alias alias = field.getAnnotation(Alias.class);
    String name = alias != null ? alias.value() : field.getName();
    Optional optional = field.getAnnotation(Optional.class);
    NullSafe nullSafe = field.getAnnotation(NullSafe.class);
    if (parameters.containsKey(name)) {
      field.set(target, convert(parameters.get(name), field.getType()));
    } else if (optional != null && !optional.defaultValue().isEmpty()) {
      field.set(target, convert(resolve(optional.defaultValue()), field.getType()));
    } else if (nullSafe != null) {
      Class<?> type = nullSafe.defaultImplementingType() != Object.class ? nullSafe.defaultImplementingType() : field.getType();
      field.set(target, inject(type.getDeclaredConstructor().newInstance(), Map.of()));
    }
  }

  private Object lookup(Named named, Class<?> type) {
    if (named != null) {
      return services.get(named.value());
    }
    return services.values().stream().filter(type::isInstance).findFirst().orElse(null);
  }

  /**
   * A ${name} default reads the application's property of that name.
   */
  private String resolve(String value) {
    return value.startsWith("${") && value.endsWith("}")
        ? properties.getProperty(value.substring(2, value.length() - 1))
        : value;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static Object convert(Object value, Class<?> type) {
    if (!(value instanceof String) || type == String.class || type == Object.class) {
      return value;
    }
    String text = (String) value;
    if (type == int.class || type == Integer.class) {
      return Integer.valueOf(text);
    } else if (type == long.class || type == Long.class) {
      return Long.valueOf(text);
    } else if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(text);
    } else if (type.isEnum()) {
      return Enum.valueOf((Class<? extends Enum>) type, text);
    }
    throw new IllegalArgumentException("Cannot set a " + type.getName() + " from '" + text + "'");
  }

  /**
   * An operation that completes through a callback.
   */
  public interface Operation<T, A> {

    void run(CompletionCallback<T, A> callback) throws Exception;
  }

  /**
   * Runs an operation of the extension and waits for its result. An error, thrown or given to the callback, goes
   * through the extension's @OnException handler, as the runtime does.
   */
  public <T, A> Result<T, A> execute(Class<?> extension, Operation<T, A> operation) throws Exception {
    CompletableFuture<Result<T, A>> outcome = new CompletableFuture<>();
    try {
      operation.run(new CompletionCallback<T, A>() {

        @Override
        public void success(Result<T, A> result) {
          outcome.complete(result);
        }

        @Override
        public void error(Throwable error) {
          outcome.completeExceptionally(error);
        }
      });
    } catch (Exception e) {
      outcome.completeExceptionally(e);
    }
    try {
      return outcome.get();
    } catch (ExecutionException e) {
      OnException handler = extension.getAnnotation(OnException.class);
      if (!(e.getCause() instanceof Exception)) {
        throw e;
      }
      throw handler == null ? (Exception) e.getCause()
          : handler.value().getDeclaredConstructor().newInstance().enrichException((Exception) e.getCause());
    }
  }

  /**
   * Starts a source of the given flow: sets its component location (the flow) and calls onStart with a callback that
   * runs the flow function on each message.
   */
  public <T, A> HostSourceCallback<T, A> start(Source<T, A> source, String flowName, Consumer<Result<T, A>> flow)
      throws Exception {
    for (Class<?> type = source.getClass(); type != Object.class; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        if (field.getType() == ComponentLocation.class) {
          field.setAccessible(true);
          field.set(source, (ComponentLocation) () -> flowName);
        }
      }
    }
    HostSourceCallback<T, A> callback = new HostSourceCallback<>(source, flows.getOrDefault(flowName, 1), flow);
    source.onStart(callback);
    return callback;
  }

  /**
   * Calls initialise() of an Initialisable, as the host does once an object is set up.
   */
  public <T> T initialise(T target) {
    if (target instanceof Initialisable) {
      try {
        ((Initialisable) target).initialise();
      } catch (InitialisationException e) {
        throw new IllegalStateException("Could not initialise " + target.getClass().getName(), e);
      }
    }
    return target;
  }

  /**
   * Calls dispose() of a Disposable, as the host does when it stops.
   */
  public void dispose(Object target) {
    if (target instanceof Disposable) {
      ((Disposable) target).dispose();
    }
  }

  /**
   * The line the host prints for an error: ERROR, the error type and the message.
   */
  public static String errorLine(Throwable error) {
    String type = error instanceof ModuleException ? String.valueOf(((ModuleException) error).getType())
        : error instanceof FTPConnectionException ? String.valueOf(((FTPConnectionException) error).getErrorType())
        : error instanceof ConnectionException ? "CONNECTIVITY" : error.getClass().getSimpleName();
    return "ERROR " + type + ": " + error.getMessage();
  }
}
