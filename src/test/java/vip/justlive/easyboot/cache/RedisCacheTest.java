/*
 * Runs the cache contract with the Redisson auto-configuration excluded, so the context must fall
 * back to a RedisCacheFactory.
 */
package vip.justlive.easyboot.cache;

import org.springframework.boot.test.context.SpringBootTest;

import vip.justlive.easyboot.TestApplication;
import vip.justlive.oxygen.core.cache.CacheFactory;

@SpringBootTest(classes = TestApplication.class, properties =
    "spring.autoconfigure.exclude=vip.justlive.easyboot.autoconfigure.RedissonAutoConfiguration")
class RedisCacheTest extends CacheTestSupport {

  @Override
  Class<? extends CacheFactory> expectedFactory() {
    return RedisCacheFactory.class;
  }
}
