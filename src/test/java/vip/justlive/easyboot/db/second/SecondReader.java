package vip.justlive.easyboot.db.second;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A bean in the package that the `second` source's match-pattern names.
 */
public class SecondReader {

  @Autowired
  private JdbcTemplate jdbc;

  public String name() {
    return jdbc.queryForObject("select name from who", String.class);
  }

  public String name(boolean fail) {
    if (fail) {
      throw new IllegalStateException("failed");
    }
    return name();
  }
}
