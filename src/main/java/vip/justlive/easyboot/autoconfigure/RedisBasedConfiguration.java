/*
 * Builds a String-keyed, JSON-valued RedisTemplate named redisTemplate2Cache and hands that same
 * template to the Redis cache factory, rate limiter and key lock beans. Each bean is skipped when
 * the context already holds a bean of its name or type. The class is processed after
 * RedissonAutoConfiguration, so any CacheFactory, RateLimiter or KeyLock defined there is
 * registered first, and these Redis versions then back off. The cache factory bean also installs
 * itself as the global CacheStore factory.
 */
package vip.justlive.easyboot.autoconfigure;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import vip.justlive.easyboot.cache.RedisCacheFactory;
import vip.justlive.easyboot.limiter.RedisRateLimiter;
import vip.justlive.easyboot.lock.RedisKeyLock;
import vip.justlive.oxygen.core.cache.CacheFactory;
import vip.justlive.oxygen.core.cache.CacheStore;
import vip.justlive.easyboot.lock.KeyLock;
import vip.justlive.easyboot.limiter.RateLimiter;

@ConditionalOnClass(RedisTemplate.class)
@Import(RedisAutoConfiguration.class)
@Slf4j
@AutoConfigureAfter(RedissonAutoConfiguration.class)
public class RedisBasedConfiguration {

  @Bean
  @ConditionalOnMissingBean(name = "redisTemplate2Cache")
  public RedisTemplate<String, Object> redisTemplate2Cache(
      RedisConnectionFactory redisConnectionFactory) {
    RedisTemplate<String, Object> template = new RedisTemplate<>();
    template.setConnectionFactory(redisConnectionFactory);
    // Keys are written as raw strings, so the name:* patterns used by the Redis cache match the
    // stored keys directly.
    template.setKeySerializer(new StringRedisSerializer());
    // Default typing for non-final classes embeds the class name in each stored JSON value, so a
    // read returns the original type rather than a generic map. findAndRegisterModules adds any
    // Jackson modules found on the classpath.
    template.setValueSerializer(new GenericJackson2JsonRedisSerializer(
        new ObjectMapper().findAndRegisterModules().activateDefaultTyping(
            LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.NON_FINAL)));
    return template;
  }

  @Bean
  @ConditionalOnMissingBean(CacheFactory.class)
  public RedisCacheFactory redisCacheFactory(
      @Qualifier("redisTemplate2Cache") RedisTemplate<String, Object> template) {
    RedisCacheFactory factory = new RedisCacheFactory(template);
    log.info("Initializing CacheFactory with '{}'", factory);
    // Registering the factory statically lets code that asks CacheStore for caches get
    // Redis-backed ones without injecting this bean.
    CacheStore.setCacheFactory(factory);
    return factory;
  }

  @Bean
  @ConditionalOnBean(RedisTemplate.class)
  @ConditionalOnMissingBean(RateLimiter.class)
  public RateLimiter redisRateLimiter(EasyBootProperties properties,
      @Qualifier("redisTemplate2Cache") RedisTemplate<String, Object> template) {
    return new RedisRateLimiter(properties, template);
  }

  @Bean
  @ConditionalOnBean(RedisTemplate.class)
  @ConditionalOnMissingBean(KeyLock.class)
  public KeyLock redisKeyLock(EasyBootProperties properties,
      @Qualifier("redisTemplate2Cache") RedisTemplate<String, Object> template) {
    return new RedisKeyLock(properties, template);
  }
}
