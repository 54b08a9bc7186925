/*
 * Routes each connection request to a target data source chosen by a key bound to the calling
 * thread. Code sets the key before data access and clears it afterwards.
 */
package vip.justlive.easyboot.db;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源，按当前线程设置的key路由，未设置时使用默认数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

  /**
   * The key is static and per thread, so it applies to every DynamicDataSource instance used on
   * that thread.
   */
  private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

  public DynamicDataSource(DataSource defaultTargetDataSource,
      Map<String, ? extends DataSource> targetDataSources) {
    setDefaultTargetDataSource(defaultTargetDataSource);
    // The targets are copied into a new map, so later changes to the caller's map do not change
    // routing.
    setTargetDataSources(new HashMap<Object, Object>(targetDataSources));
  }

  /**
   * 设置当前线程使用的数据源
   *
   * @param key 数据源key
   */
  public static void setDataSource(String key) {
    CURRENT.set(key);
  }

  /**
   * 清除当前线程的数据源
   */
  public static void clearDataSource() {
    // Clear the key after use, otherwise a pooled thread keeps routing to the last key it was
    // given.
    CURRENT.remove();
  }

  @Override
  protected Object determineCurrentLookupKey() {
    // A null key, meaning none was set, makes the base class use the default target data source.
    return CURRENT.get();
  }
}
