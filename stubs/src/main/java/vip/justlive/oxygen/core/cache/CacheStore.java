/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.cache;

/**
 * 全局缓存工厂持有
 */
public final class CacheStore {

  private static volatile CacheFactory cacheFactory;

  private CacheStore() {
  }

  public static void setCacheFactory(CacheFactory factory) {
    cacheFactory = factory;
  }
}
