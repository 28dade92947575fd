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

import javax.inject.Inject;
import javax.inject.Named;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.time.TimeSupplier;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.security.SecurityManager;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.exception.ModuleException;

public class Host {

  /**
   * The folder of the persistent object stores, from the system property host.objectstore.dir.
   */
  public static final Path OBJECT_STORE_FOLDER = Paths.get(System.getProperty("host.objectstore.dir",
      Paths.get(System.getProperty("java.io.tmpdir"), "host-object-stores").toString()));

  private final Map<String, Object> services = new LinkedHashMap<>();
  private final Properties properties = new Properties(System.getProperties());
  private final HostSecurityManager securityManager = new HostSecurityManager();

  public Host() {
    this("application");
  }

  /**
   * An application of the given id, with the host's services: security manager, scheduler service, object store
   * managers, lock factory and time supplier.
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
   * Sets the @Parameter fields from the given values (by field name), and the unset ones from their defaults, then
   * the @Inject fields and methods from the registered services.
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
          } else if (field.isAnnotationPresent(Inject.class)) {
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

  private void setParameter(Object target, Field field, Map<String, ?> parameters) throws IllegalAccessException {
    if (parameters.containsKey(field.getName())) {
      field.set(target, convert(parameters.get(field.getName()), field.getType()));
      return;
    }
    Optional optional = field.getAnnotation(Optional.class);
    if (optional != null && !optional.defaultValue().isEmpty()) {
      field.set(target, convert(resolve(optional.defaultValue()), field.getType()));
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
    } else if (type == double.class || type == Double.class) {
      return Double.valueOf(text);
    } else if (type.isEnum()) {
      return Enum.valueOf((Class<? extends Enum>) type, text);
    }
    throw new IllegalArgumentException("Cannot set a " + type.getName() + " from '" + text + "'");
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
        : error.getClass().getSimpleName();
    return "ERROR " + type + ": " + error.getMessage();
  }
}
