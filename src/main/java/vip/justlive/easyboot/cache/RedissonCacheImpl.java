/*
 * Implements the cache contract on one Redisson RMapCache per cache name, so each cache is a
 * single Redis map whose entries can carry their own time to live. Most calls map one to one onto
 * an RMapCache method. The timed replace and incr combine calls to get behaviour the map does not
 * offer directly.
 */
package vip.justlive.easyboot.cache;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;

import vip.justlive.oxygen.core.cache.Cache;

/**
 * 基于Rmap的cache实现
 *
 */
public class RedissonCacheImpl implements Cache {

  private final String name;
  private final RedissonClient client;
  private final RMapCache<String, Object> mapCache;

  public RedissonCacheImpl(String name, RedissonClient client) {
    this.name = name;
    this.client = client;
    // The map handle is obtained once here and reused by every method.
    this.mapCache = this.client.getMapCache(this.name);
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public Object get(String key) {
    return mapCache.get(key);
  }

  @Override
  public <T> T get(String key, Class<T> clazz) {
    return clazz.cast(get(key));
  }

  @Override
  public Map<String, Object> get(String... keys) {
    return mapCache.getAll(new HashSet<>(Arrays.asList(keys)));
  }

  @Override
  public boolean exists(String key) {
    return mapCache.containsKey(key);
  }

  @Override
  public Object putIfAbsent(String key, Object value) {
    return mapCache.putIfAbsent(key, value);
  }

  @Override
  public Object putIfAbsent(String key, Object value, long duration, TimeUnit unit) {
    return mapCache.putIfAbsent(key, value, duration, unit);
  }

  @Override
  public Object set(String key, Object value) {
    return mapCache.put(key, value);
  }

  @Override
  public Object set(String key, Object value, long duration, TimeUnit unit) {
    return mapCache.put(key, value, duration, unit);
  }

  @Override
  public Object replace(String key, Object value) {
    return mapCache.replace(key, value);
  }

  @Override
  public Object replace(String key, Object value, long duration, TimeUnit unit) {
    Object old = replace(key, value);
    // The timeout is applied by a second put only when replace found an existing entry, so a
    // missing key stays absent and null is returned.
    if (old != null) {
      set(key, value, duration, unit);
    }
    return old;
  }

  @Override
  public Collection<String> keys() {
    return mapCache.keySet();
  }

  @Override
  public void remove(String... keys) {
    mapCache.fastRemove(keys);
  }

  @Override
  public long incr(String key, int by) {
    // compute starts a missing key at by and otherwise adds by to the stored number as a long. A
    // stored 5 with by 3 becomes 8, and an absent key with by 3 becomes 3.
    return ((Number) mapCache.compute(key,
        (k, v) -> v == null ? (long) by : ((Number) v).longValue() + by)).longValue();
  }

  @Override
  public void clear() {
    mapCache.clear();
  }

  @Override
  public boolean expire(String key, long duration, TimeUnit unit) {
    // The duration is converted to milliseconds for the entry's time to live, with a zero max-idle
    // argument; the boolean comes straight from expireEntry.
    return mapCache.expireEntry(key, Duration.ofMillis(unit.toMillis(duration)), Duration.ZERO);
  }
}
