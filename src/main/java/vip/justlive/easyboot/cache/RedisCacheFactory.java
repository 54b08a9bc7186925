/*
 * Creates Redis-backed caches: each create call returns a new RedisCacheImpl for the given name,
 * all sharing the one injected template.
 */
package vip.justlive.easyboot.cache;

import lombok.AllArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;

import vip.justlive.oxygen.core.cache.Cache;
import vip.justlive.oxygen.core.cache.CacheFactory;

/**
 * 基于redis实现的缓存工厂
 *
 */
@AllArgsConstructor
public class RedisCacheFactory implements CacheFactory {

  private final RedisTemplate<String, Object> template;

  @Override
  public Cache create(String name) {
    return new RedisCacheImpl(name, template);
  }
}
