/*
 * Checks the rate limiter and key lock beans in a context configured with limiter rate 2 and
 * interval 300. Each test uses fresh random keys, so state left by earlier runs cannot affect it.
 * Competing lock calls run on another thread, so ownership is tested across threads.
 */
package vip.justlive.easyboot.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import vip.justlive.easyboot.TestApplication;
import vip.justlive.easyboot.limiter.RateLimiter;
import vip.justlive.easyboot.lock.KeyLock;

@SpringBootTest(classes = TestApplication.class, properties = {"easy-boot.limiter.rate=2",
    "easy-boot.limiter.interval=300"})
class RedisLimiterAndLockTest {

  @Autowired
  private RateLimiter limiter;
  @Autowired
  private KeyLock lock;

  // Runs the task on the common fork-join pool and waits for it, so the lock sees a thread other
  // than the test's own.
  private static boolean inOtherThread(BooleanSupplier task) {
    return CompletableFuture.supplyAsync(task::getAsBoolean).join();
  }

  @Test
  void rateLimiter() {
    String key = UUID.randomUUID().toString();
    assertThat(limiter.tryAcquire(key)).isTrue();
    assertThat(limiter.tryAcquire(key)).isTrue();
    // The two calls above used up the rate of 2, so this third try fails at once.
    assertThat(limiter.tryAcquire(key)).isFalse();
    long started = System.currentTimeMillis();
    // Waits up to 2 seconds; the elapsed-time check shows it had to wait for a refill.
    assertThat(limiter.tryAcquire(key, 2, TimeUnit.SECONDS)).isTrue();
    assertThat(System.currentTimeMillis() - started).isGreaterThan(100);
    // Asking for 2 permits with only 50 ms to wait fails, while the blocking acquire below waits
    // as long as needed and empties the key again.
    assertThat(limiter.tryAcquire(key, 2, 50, TimeUnit.MILLISECONDS)).isFalse();
    limiter.acquire(key, 2);
    assertThat(limiter.tryAcquire(key)).isFalse();

    String own = UUID.randomUUID().toString();
    // A per-key rate of 3 per 1 lets one call take all 3 permits, leaving none for the next.
    limiter.setRate(own, 3, 1);
    assertThat(limiter.tryAcquire(own, 3)).isTrue();
    assertThat(limiter.tryAcquire(own)).isFalse();
  }

  @Test
  void keyLock() {
    String key = UUID.randomUUID().toString();
    assertThat(lock.tryLock(key)).isTrue();
    assertThat(inOtherThread(() -> lock.tryLock(key, 50))).isFalse();
    inOtherThread(() -> {
      lock.unlock(key);
      return true;
    });
    // The unlock from another thread did not release the lock, so a third thread still cannot take
    // it.
    assertThat(inOtherThread(() -> lock.tryLock(key))).isFalse();
    lock.unlock(key);
    assertThat(inOtherThread(() -> lock.tryLock(key))).isTrue();

    String leased = UUID.randomUUID().toString();
    // Held with a 200 lease; the other thread gets it only after the lease runs out, which takes
    // more than 100 ms.
    lock.lock(leased, 200);
    long started = System.currentTimeMillis();
    assertThat(inOtherThread(() -> lock.tryLock(leased, 2, TimeUnit.SECONDS))).isTrue();
    assertThat(System.currentTimeMillis() - started).isGreaterThan(100);
  }
}
