/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.jdbc;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * jdbc操作，基于JdbcTemplate
 */
public final class Jdbc {

  private static volatile DataSource primary;

  private Jdbc() {
  }

  public static void addPrimaryDataSource(DataSource dataSource) {
    primary = dataSource;
  }

  public static List<Map<String, Object>> queryForMapList(String sql) {
    return new JdbcTemplate(primary).queryForList(sql);
  }

  /**
   * JdbcTemplate releases each connection after its call, so no thread holds one to clear here.
   */
  public static void clearAll() {
  }

  /**
   * 关闭并移除数据源
   */
  public static void shutdown() {
    if (primary instanceof AutoCloseable closeable) {
      try {
        closeable.close();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    primary = null;
  }
}
