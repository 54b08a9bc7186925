package vip.justlive.easyboot.db;

import com.zaxxer.hikari.HikariDataSource;

import lombok.Getter;
import lombok.Setter;

/**
 * 数据源包装，绑定 jdbc-url、username、password、driver-class-name
 */
@Getter
@Setter
public class DataSourceWrapper extends HikariDataSource {

  /**
   * 目标类名前缀，匹配的调用使用该数据源
   */
  private String matchPattern;
}
