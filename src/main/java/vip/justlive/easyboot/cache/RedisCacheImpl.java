/*
 * Implements the cache contract on plain Redis string values and stores every entry under
 * name:key, so caches with different names share one database without clashing. Reads and writes
 * go through the template's value operations, while keys and clear find a cache's entries by the
 * name:* pattern. In the conditional writes, null and a non-null marker tell the caller whether
 * the value was stored.
 */
package vip.justlive.easyboot.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;

import vip.justlive.oxygen.core.cache.Cache;
import vip.justlive.oxygen.core.util.base.MoreObjects;

/**
 * 基于redis实现的缓存
 *
 */
@AllArgsConstructor
public class RedisCacheImpl implements Cache {

  /**
   * Non-null marker that putIfAbsent and replace return when they must report a previous value but
   * their earlier read found none, for example when another writer set the key between the read
   * and the write.
   */
  private static final Object NIL = new Object();

  private final String name;
  private final RedisTemplate<String, Object> template;

  @Override
  public String name() {
    return name;
  }

  @Override
  public Object get(String key) {
    return template.opsForValue().get(wrapKey(key));
  }

  @Override
  public <T> T get(String key, Class<T> clazz) {
    return clazz.cast(get(key));
  }

  @Override
  public Map<String, Object> get(String... keys) {
    Map<String, Object> values = new HashMap<>(keys.length);
    for (String key : keys) {
      values.put(key, get(key));
    }
    return values;
  }

  @Override
  public Object putIfAbsent(String key, Object value) {
    // The current value is read first only so it can be reported when the store is refused; a null
    // return means the value was stored.
    Object old = get(key);
    Boolean success = template.opsForValue().setIfAbsent(wrapKey(key), value);
    if (success != null && success) {
      return null;
    }
    return MoreObjects.firstNonNull(old, NIL);
  }

  @Override
  public Object putIfAbsent(String key, Object value, long duration, TimeUnit unit) {
    Object old = get(key);
    Boolean success = template.opsForValue().setIfAbsent(wrapKey(key), value, duration, unit);
    if (success != null && success) {
      return null;
    }
    return MoreObjects.firstNonNull(old, NIL);
  }

  @Override
  public Object set(String key, Object value) {
    return template.opsForValue().getAndSet(wrapKey(key), value);
  }

  @Override
  public Object set(String key, Object value, long duration, TimeUnit unit) {
    // The value is written first and the timeout applied afterwards, because getAndSet takes no
    // expiry.
    Object old = set(key, value);
    template.expire(wrapKey(key), duration, unit);
    return old;
  }

  @Override
  public Object replace(String key, Object value) {
    // Here the sense is reversed: on success the previous value (or NIL) is returned, and null
    // means the key was absent, so nothing was written.
    Object old = get(key);
    Boolean success = template.opsForValue().setIfPresent(wrapKey(key), value);
    if (success != null && success) {
      return MoreObjects.firstNonNull(old, NIL);
    }
    return null;
  }

  @Override
  public Object replace(String key, Object value, long duration, TimeUnit unit) {
    Object old = get(key);
    Boolean success = template.opsForValue().setIfPresent(wrapKey(key), value, duration, unit);
    if (success != null && success) {
      return MoreObjects.firstNonNull(old, NIL);
    }
    return null;
  }

  @Override
  public Collection<String> keys() {
    String prefix = name + ":";
    Set<String> keys = template.keys(prefix + "*");
    if (keys == null) {
      return new HashSet<>(4);
    }
    // Strips the name: prefix so callers see their own keys; with name user, the stored key
    // user:42 comes back as 42.
    return keys.stream().map(key -> key.substring(prefix.length())).collect(Collectors.toSet());
  }

  @Override
  public void remove(String... keys) {
    for (String key : keys) {
      template.delete(wrapKey(key));
    }
  }

  @Override
  public long incr(String key, int by) {
    Long value = template.opsForValue().increment(wrapKey(key), by);
    if (value != null) {
      return value;
    }
    // Returns -1 when the template yields no count.
    return -1;
  }

  @Override
  public void clear() {
    template.delete(template.keys(name + ":*"));
  }

  @Override
  public boolean expire(String key, long duration, TimeUnit unit) {
    // True only when the key held a value: getAndExpire returns null for a missing key, so nothing
    // is extended and the result is false.
    return template.opsForValue().getAndExpire(wrapKey(key), duration, unit) != null;
  }

  private String wrapKey(String key) {
    return name + ":" + key;
  }
}
