/*
 * Creates Redisson-backed caches: each create call wraps the shared client in a new
 * RedissonCacheImpl for the given name.
 */
package vip.justlive.easyboot.cache;

import lombok.AllArgsConstructor;

import org.redisson.api.RedissonClient;

import vip.justlive.oxygen.core.cache.Cache;
import vip.justlive.oxygen.core.cache.CacheFactory;

/**
 * 基于redisson实现的缓存工厂
 *
 */
@AllArgsConstructor
public class RedissonCacheFactory implements CacheFactory {

  private final RedissonClient client;

  @Override
  public Cache create(String name) {
    return new RedissonCacheImpl(name, client);
  }

}
