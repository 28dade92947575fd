// Stand-in for the host API: a map that holds several values for a key; get gives the first.
package org.mule.runtime.api.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> extends AbstractMap<K, V> {

  protected final Map<K, List<V>> values;

  public MultiMap() {
    this(new LinkedHashMap<>());
  }

  protected MultiMap(Map<K, List<V>> values) {
    this.values = values;
  }

  protected K key(K key) {
    return key;
  }

  @Override
  public V get(Object key) {
    List<V> all = values.get(key);
    return all == null || all.isEmpty() ? null : all.get(0);
  }

  public List<V> getAll(K key) {
    return new ArrayList<>(values.getOrDefault(key, new ArrayList<>()));
  }

  @Override
  public boolean containsKey(Object key) {
    return values.containsKey(key);
  }

  @Override
  public V put(K key, V value) {
    V first = get(key);
    values.computeIfAbsent(key(key), k -> new ArrayList<>()).add(value);
    return first;
  }

  public void put(K key, Collection<V> newValues) {
    values.computeIfAbsent(key(key), k -> new ArrayList<>()).addAll(newValues);
  }

  @Override
  public V remove(Object key) {
    List<V> removed = values.remove(key);
    return removed == null || removed.isEmpty() ? null : removed.get(0);
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return new AbstractSet<>() {

      @Override
      public Iterator<Entry<K, V>> iterator() {
        Iterator<K> keys = values.keySet().iterator();
        return new Iterator<>() {

          @Override
          public boolean hasNext() {
            return keys.hasNext();
          }

          @Override
          public Entry<K, V> next() {
            K key = keys.next();
            return new SimpleImmutableEntry<>(key, MultiMap.this.get(key));
          }

          @Override
          public void remove() {
            keys.remove();
          }
        };
      }

      @Override
      public int size() {
        return values.size();
      }
    };
  }

  /**
   * Every value of every key, one entry a value.
   */
  public List<Entry<K, V>> entryList() {
    List<Entry<K, V>> entries = new ArrayList<>();
    values.forEach((key, all) -> all.forEach(value -> entries.add(new SimpleImmutableEntry<>(key, value))));
    return entries;
  }
}
