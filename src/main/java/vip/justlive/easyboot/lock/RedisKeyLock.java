/*
 * A Redis lock: SET if absent with a lease time, holding a token of this instance's UUID plus the
 * current thread id. Unlock deletes the key through a script only when the stored token matches,
 * so a thread cannot release a lock another thread or instance holds. Acquisition polls at most
 * every 10 ms until the wait runs out, and the lease makes a lock expire even if it is never
 * unlocked.
 */
package vip.justlive.easyboot.lock;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;
import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;

/**
 * 基于redis的key锁：key不存在时写入当前线程的标识并设置租期，只有持有者可以解锁
 */
@RequiredArgsConstructor
public class RedisKeyLock implements KeyLock {

  /**
   * Compare and delete run atomically in the script, so the key cannot change owner between the
   * check and the delete.
   */
  private static final RedisScript<Long> UNLOCK = new DefaultRedisScript<>(
      "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end"
          + " return 0", Long.class);
  private static final long RETRY_MILLIS = 10;

  private final EasyBootProperties properties;
  private final RedisTemplate<String, Object> template;
  /**
   * The random id separates instances, including across processes, so equal thread ids in
   * different instances produce different tokens.
   */
  private final String id = UUID.randomUUID().toString();

  @Override
  public boolean tryLock(String keyName) {
    return tryLock(keyName, properties.getLock().getExpire(), properties.getLock().getWait());
  }

  @Override
  public boolean tryLock(String keyName, long waitTime) {
    return tryLock(keyName, waitTime, TimeUnit.MILLISECONDS);
  }

  @Override
  public boolean tryLock(String keyName, long waitTime, TimeUnit unit) {
    // The lease comes from the configured expire and the wait is converted to nanoseconds for the
    // shared loop.
    return tryLock(keyName, properties.getLock().getExpire(), unit.toNanos(waitTime));
  }

  @Override
  public boolean tryLock(String keyName, long leaseTime, long waitTime, TimeUnit unit) {
    return tryLock(keyName, unit.toMillis(leaseTime), unit.toNanos(waitTime));
  }

  @Override
  public void lock(String keyName) {
    lock(keyName, properties.getLock().getExpire());
  }

  @Override
  public void lock(String keyName, long leaseTime) {
    // A wait of zero means one attempt per call, so the sleep here sets the polling rate.
    while (!tryLock(keyName, leaseTime, 0)) {
      ThreadUtils.sleep(RETRY_MILLIS);
    }
  }

  @Override
  public void unlock(String keyName) {
    template.execute(UNLOCK, Collections.singletonList(key(keyName)), token());
  }

  private boolean tryLock(String keyName, long leaseMillis, long waitNanos) {
    long deadline = System.nanoTime() + waitNanos;
    // setIfAbsent writes the key and its lease together; only a TRUE reply means acquired.
    while (!Boolean.TRUE.equals(template.opsForValue()
        .setIfAbsent(key(keyName), token(), leaseMillis, TimeUnit.MILLISECONDS))) {
      long remaining = deadline - System.nanoTime();
      if (remaining <= 0) {
        return false;
      }
      // Example: 3.5 ms left gives 3 + 1 = 4 ms of sleep; the +1 keeps the sleep above zero when
      // less than a millisecond remains.
      ThreadUtils.sleep(Math.min(RETRY_MILLIS, TimeUnit.NANOSECONDS.toMillis(remaining) + 1));
    }
    return true;
  }

  private String key(String keyName) {
    return properties.getLock().getPrefix() + keyName;
  }

  private String token() {
    // The lock is tied to the thread, so unlock from a different thread of the same instance does
    // not release it.
    return id + ":" + Thread.currentThread().getId();
  }
}
