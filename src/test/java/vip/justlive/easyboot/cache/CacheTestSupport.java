/*
 * Defines one cache contract test that subclasses run against different starts. Each subclass
 * names the CacheFactory type its context must provide. The test walks one fresh cache through
 * set, conditional writes, multi-get, counters, key listing, expiry, removal and clear.
 */
package vip.justlive.easyboot.cache;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import vip.justlive.easyboot.logger.LoginUser;
import vip.justlive.oxygen.core.cache.Cache;
import vip.justlive.oxygen.core.cache.CacheFactory;

/**
 * The cache contract, run against the CacheFactory bean that each subclass's start makes.
 */
abstract class CacheTestSupport {

  @Autowired
  private CacheFactory factory;

  abstract Class<? extends CacheFactory> expectedFactory();

  @Test
  void cacheOperations() {
    assertThat(factory).isInstanceOf(expectedFactory());
    // A random cache name keeps keys from other runs out, which matters because the keys check
    // below expects exactly three names.
    Cache cache = factory.create("test-" + UUID.randomUUID());
    LoginUser user = new LoginUser().setId("1").setName("tom");
    // set returns the previous value, which is null for a new key.
    assertThat(cache.set("user", user)).isNull();
    assertThat(cache.get("user", LoginUser.class)).isEqualTo(user);
    assertThat(cache.exists("user")).isTrue();

    assertThat(cache.putIfAbsent("a", "1")).isNull();
    // putIfAbsent keeps the existing 1 and returns it. replace overwrites only a present key and
    // returns its old value, so a missing key gives null.
    assertThat(cache.putIfAbsent("a", "2")).isEqualTo("1");
    assertThat(cache.replace("a", "3")).isEqualTo("1");
    assertThat(cache.replace("absent", "3")).isNull();
    Map<String, Object> values = cache.get("a", "absent");
    assertThat(values.get("a")).isEqualTo("3");
    assertThat(values.get("absent")).isNull();

    // A counter starts from 0: adding 2 gives 2, then adding 3 gives 5.
    assertThat(cache.incr("count", 2)).isEqualTo(2);
    assertThat(cache.incr("count", 3)).isEqualTo(5);
    assertThat(cache.keys()).containsExactlyInAnyOrder("user", "a", "count");

    assertThat(cache.expire("a", 200, TimeUnit.MILLISECONDS)).isTrue();
    // Expiry time is not exact, so the test polls for up to 3 seconds instead of checking once.
    await().atMost(Duration.ofSeconds(3)).until(() -> cache.get("a") == null);
    cache.set("b", "1", 10, TimeUnit.SECONDS);
    cache.remove("b");
    assertThat(cache.exists("b")).isFalse();
    cache.clear();
    assertThat(cache.get("user")).isNull();
    // clear also dropped the counter, so it restarts from 0 and gives 1.
    assertThat(cache.incr("count", 1)).isEqualTo(1);
  }
}
