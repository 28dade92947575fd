// Stand-in for the host runtime: the object store manager. Stores keep their values serialized in memory; a
// persistent store also writes them to a file in a folder, from which a restarted program reads them back.
package stubs.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;

public class HostObjectStoreManager implements ObjectStoreManager {

  private final Path folder;
  private final Map<String, Store> stores = new ConcurrentHashMap<>();

  /**
   * @param folder where persistent stores keep their files.
   */
  public HostObjectStoreManager(Path folder) {
    this.folder = folder;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name,
                                                                                  ObjectStoreSettings settings) {
    return (T) stores.computeIfAbsent(name, key -> new Store(settings.isPersistent()
        ? folder.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8) + ".store")
        : null));
  }

  private static class Store implements ObjectStore<Serializable> {

    private final Path file;
    private final Map<String, byte[]> entries;

    @SuppressWarnings("unchecked")
    Store(Path file) {
      this.file = file;
      try {
        entries = file != null && Files.exists(file) ? (HashMap<String, byte[]>) read(Files.readAllBytes(file)) : new HashMap<>();
      } catch (IOException | ObjectStoreException e) {
        throw new IllegalStateException("Could not read the object store file " + file, e);
      }
    }

    @Override
    public synchronized boolean contains(String key) {
      return entries.containsKey(key);
    }

    @Override
    public synchronized void store(String key, Serializable value) throws ObjectStoreException {
      if (entries.containsKey(key)) {
        throw new ObjectStoreException("The store already holds a value for " + key);
      }
      entries.put(key, write(value));
      save();
    }

    @Override
    public synchronized Serializable retrieve(String key) throws ObjectStoreException {
      if (!entries.containsKey(key)) {
        throw new ObjectStoreException("The store holds no value for " + key);
      }
      return read(entries.get(key));
    }

    @Override
    public synchronized Serializable remove(String key) throws ObjectStoreException {
      byte[] removed = entries.remove(key);
      save();
      return removed != null ? read(removed) : null;
    }

    private void save() throws ObjectStoreException {
      if (file != null) {
        try {
          Files.createDirectories(file.getParent());
          Files.write(file, write(new HashMap<>(entries)));
        } catch (IOException e) {
          throw new ObjectStoreException("Could not write " + file, e);
        }
      }
    }

    private static byte[] write(Serializable value) throws ObjectStoreException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
        out.writeObject(value);
      } catch (IOException e) {
        throw new ObjectStoreException("Could not serialize " + value, e);
      }
      return bytes.toByteArray();
    }

    private static Serializable read(byte[] bytes) throws ObjectStoreException {
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
        return (Serializable) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
        throw new ObjectStoreException("Could not deserialize a stored value", e);
      }
    }
  }
}
