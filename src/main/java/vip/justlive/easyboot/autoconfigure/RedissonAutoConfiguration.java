/*
 * Builds a single-server Redisson client from Spring Boot's spring.data.redis settings and makes a
 * Redisson-backed cache factory the global CacheStore backend. Both beans back off when the
 * application supplies its own RedissonClient or CacheFactory, and the whole configuration is
 * active only when Redisson is on the classpath.
 */
package vip.justlive.easyboot.autoconfigure;

import lombok.extern.slf4j.Slf4j;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import vip.justlive.easyboot.cache.RedissonCacheFactory;
import vip.justlive.oxygen.core.cache.CacheFactory;
import vip.justlive.oxygen.core.cache.CacheStore;

/**
 * redisson 配置，连接信息取自 spring.data.redis
 */
@AutoConfiguration
@ConditionalOnClass(RedissonClient.class)
@EnableConfigurationProperties(RedisProperties.class)
@Slf4j
public class RedissonAutoConfiguration {

  /**
   * The client is shut down when the context closes.
   */
  @Bean(destroyMethod = "shutdown")
  @ConditionalOnMissingBean(RedissonClient.class)
  public RedissonClient redissonClient(RedisProperties redisProperties) {
    Config config = new Config();
    String address = redisProperties.getUrl();
    // A configured url takes precedence; host and port are used only when no url is set.
    if (address == null) {
      address = (redisProperties.getSsl().isEnabled() ? "rediss://" : "redis://")
          + redisProperties.getHost() + ":" + redisProperties.getPort();
    }
    config.useSingleServer().setAddress(address).setDatabase(redisProperties.getDatabase())
        .setUsername(redisProperties.getUsername()).setPassword(redisProperties.getPassword());
    return Redisson.create(config);
  }

  @Bean
  @ConditionalOnMissingBean(CacheFactory.class)
  public RedissonCacheFactory redissonCacheFactory(RedissonClient client) {
    RedissonCacheFactory factory = new RedissonCacheFactory(client);
    log.info("Initializing CacheFactory with '{}'", factory);
    // Besides returning the bean, this makes the factory the process-wide default for CacheStore.
    CacheStore.setCacheFactory(factory);
    return factory;
  }
}
