/*
 * Fixed-window rate limiting on Redis. Each key has a counter whose window starts at the first
 * counted permit and expires after the interval, allowing at most rate permits per window. Per-key
 * rate and interval overrides live in Redis, and configured defaults apply when none is stored.
 * The check and the increment run as one Lua script, so concurrent callers cannot push the counter
 * past the rate. The blocking variants poll, sleeping until the window's remaining time-to-live
 * runs out.
 */
package vip.justlive.easyboot.limiter;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;
import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;

/**
 * 基于redis的频率限制：每个key固定窗口，interval毫秒内最多rate个许可
 */
@RequiredArgsConstructor
public class RedisRateLimiter implements RateLimiter {

  /**
   * 窗口内计数加上本次许可不超过rate时计数，窗口从第一次计数开始，持续interval毫秒
   */
  private static final RedisScript<Long> ACQUIRE = new DefaultRedisScript<>(
      "if tonumber(redis.call('get', KEYS[1]) or '0') + tonumber(ARGV[1]) > tonumber(ARGV[2])"
          + " then return 0 end"
          + " if redis.call('incrby', KEYS[1], ARGV[1]) == tonumber(ARGV[1])"
          + " then redis.call('pexpire', KEYS[1], ARGV[3]) end return 1", Long.class);

  private final EasyBootProperties properties;
  private final RedisTemplate<String, Object> template;

  @Override
  public void setRate(String key, long rate, long rateInSec) {
    // Values are stored through the template's value serializer and must read back as Numbers for
    // setting() below.
    template.opsForValue().set(settingKey(properties.getLimiter().getRatePrefix(), key), rate);
    // The interval is stored in milliseconds; for example, setRate("api", 5, 2) stores rate 5 and
    // interval 2000.
    template.opsForValue()
        .set(settingKey(properties.getLimiter().getIntervalPrefix(), key), rateInSec * 1000);
  }

  @Override
  public boolean tryAcquire(String key, long permits) {
    long rate = setting(properties.getLimiter().getRatePrefix(), key,
        properties.getLimiter().getRate());
    long interval = setting(properties.getLimiter().getIntervalPrefix(), key,
        properties.getLimiter().getInterval());
    StringRedisSerializer serializer = StringRedisSerializer.UTF_8;
    // Example with rate 10 and 3 permits: a counter at 8 gives 8+3>10, so 0 and nothing is
    // counted. A missing counter goes to 3, which equals the permits, so the window expiry is set.
    // A counter at 5 goes to 8 and keeps its existing expiry.
    Long acquired = template.execute(ACQUIRE, serializer, null,
        Collections.singletonList(counterKey(key)), String.valueOf(permits), String.valueOf(rate),
        String.valueOf(interval));
    return acquired != null && acquired == 1;
  }

  @Override
  public boolean tryAcquire(String key, long permits, long timeout, TimeUnit unit) {
    long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
    while (!tryAcquire(key, permits)) {
      long remaining = deadline - System.currentTimeMillis();
      if (remaining <= 0) {
        return false;
      }
      // The sleep is capped by both the deadline and the current window's remaining time, so the
      // next try comes about when the counter expires.
      ThreadUtils.sleep(Math.min(remaining, windowLeft(key)));
    }
    return true;
  }

  @Override
  public void acquire(String key, long permits) {
    while (!tryAcquire(key, permits)) {
      ThreadUtils.sleep(windowLeft(key));
    }
  }

  private long windowLeft(String key) {
    Long ttl = template.getExpire(counterKey(key), TimeUnit.MILLISECONDS);
    // Redis reports a missing key or one without expiry as a negative TTL; 1 ms is used then so
    // callers poll rather than sleep for zero or a negative time.
    return ttl == null || ttl <= 0 ? 1 : ttl;
  }

  private long setting(String prefix, String key, long defaultValue) {
    Object value = template.opsForValue().get(settingKey(prefix, key));
    return value == null ? defaultValue : ((Number) value).longValue();
  }

  private String settingKey(String prefix, String key) {
    // Settings keys are namespace:prefix+key, kept apart from counter keys by the prefix.
    return properties.getLimiter().getNamespace() + ":" + prefix + key;
  }

  private String counterKey(String key) {
    return properties.getLimiter().getNamespace() + ":" + key;
  }
}
