/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.cache;

/**
 * 缓存工厂
 */
public interface CacheFactory {

  Cache create(String name);
}
