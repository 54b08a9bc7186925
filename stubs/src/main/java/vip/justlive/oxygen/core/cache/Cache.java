/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 缓存接口
 */
public interface Cache {

  String name();

  Object get(String key);

  <T> T get(String key, Class<T> clazz);

  Map<String, Object> get(String... keys);

  default boolean exists(String key) {
    return get(key) != null;
  }

  Object putIfAbsent(String key, Object value);

  Object putIfAbsent(String key, Object value, long duration, TimeUnit unit);

  Object set(String key, Object value);

  Object set(String key, Object value, long duration, TimeUnit unit);

  Object replace(String key, Object value);

  Object replace(String key, Object value, long duration, TimeUnit unit);

  Collection<String> keys();

  void remove(String... keys);

  long incr(String key, int by);

  void clear();

  boolean expire(String key, long duration, TimeUnit unit);
}
