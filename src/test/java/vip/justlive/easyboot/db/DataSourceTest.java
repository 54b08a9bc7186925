/*
 * Checks routing between two in-memory H2 databases and loading application settings from a table.
 * Both databases are seeded before the context starts. The second source's match-pattern covers
 * classes in the second package. The pointcut limits routing to name methods of Reader classes.
 * The sys properties load key/value rows from sys_config at startup and reload them every
 * interval.
 */
package vip.justlive.easyboot.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.time.Duration;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import vip.justlive.easyboot.TestApplication;
import vip.justlive.easyboot.autoconfigure.EasyBootAutoConfiguration;
import vip.justlive.easyboot.config.SysConfigRefresh;
import vip.justlive.easyboot.db.second.SecondReader;

@SpringBootTest(classes = TestApplication.class, properties = {"easy-boot.db.enabled=true",
    "easy-boot.db.sources.primary.jdbc-url=" + DataSourceTest.PRIMARY,
    "easy-boot.db.sources.second.jdbc-url=" + DataSourceTest.SECOND,
    "easy-boot.db.sources.second.match-pattern=vip.justlive.easyboot.db.second.",
    "easy-boot.db.pointcut=execution(* vip.justlive.easyboot.db..*Reader.name(..))",
    "easy-boot.sys.enabled=true", "easy-boot.sys.query=select k, v from sys_config",
    "easy-boot.sys.key=k", "easy-boot.sys.value=v", "easy-boot.sys.interval=1"})
@Import({SecondReader.class, DataSourceTest.PrimaryReader.class, DataSourceTest.AppSettings.class})
class DataSourceTest {

  // DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes. This
  // lets the rows seeded in the static block survive until the context opens its own connections.
  static final String PRIMARY = "jdbc:h2:mem:routing-primary;DB_CLOSE_DELAY=-1";
  static final String SECOND = "jdbc:h2:mem:routing-second;DB_CLOSE_DELAY=-1";

  static {
    // Runs at class load, before the context starts, so the startup sys query already finds its
    // rows. The app.unset row with a null value must not stop startup.
    new JdbcTemplate(new DriverManagerDataSource(PRIMARY)).batchUpdate(
        "create table who(name varchar(20))", "insert into who values('primary')",
        "create table sys_config(k varchar(64), v varchar(64))",
        "insert into sys_config values('app.greeting', 'hello')",
        "insert into sys_config values('app.unset', null)");
    new JdbcTemplate(new DriverManagerDataSource(SECOND)).batchUpdate(
        "create table who(name varchar(20))", "insert into who values('second')");
  }

  // PrimaryReader is also a SecondReader, so injecting by type would be ambiguous. Imported beans
  // are named by their fully qualified class name, which is what the qualifier matches.
  @Autowired
  @Qualifier("vip.justlive.easyboot.db.second.SecondReader")
  private SecondReader secondReader;
  @Autowired
  private PrimaryReader primaryReader;
  @Autowired
  private AppSettings settings;
  @Autowired
  private JdbcTemplate jdbc;
  @Value("${app.greeting}")
  private String greeting;

  @Test
  void routesByTargetClass() {
    // SecondReader's class name starts with the second match-pattern and reads the second
    // database. PrimaryReader is nested in this class, outside that package, so it falls back to
    // the primary.
    assertThat(secondReader.name()).isEqualTo("second");
    assertThat(primaryReader.name()).isEqualTo("primary");
    // An exception thrown inside a routed call still reaches the caller as IllegalStateException.
    assertThatThrownBy(() -> secondReader.name(true)).isInstanceOf(IllegalStateException.class);
    // JdbcTemplate called directly is outside the pointcut, so it uses the primary source.
    assertThat(jdbc.queryForObject("select name from who", String.class)).isEqualTo("primary");
  }

  @Test
  void settingsReadFromTableAndRefreshed() {
    // The @Value field is resolved at startup from the table-backed settings.
    assertThat(greeting).isEqualTo("hello");
    assertThat(settings.getGreeting()).isEqualTo("hello");
    jdbc.update("update sys_config set v = ? where k = ?", "hi", "app.greeting");
    // After the row changes, the next reload updates the refreshed bean; the test waits up to 5
    // seconds for that.
    await().atMost(Duration.ofSeconds(5)).until(() -> "hi".equals(settings.getGreeting()));
  }

  @Test
  void sysWithoutSourceStartsWithoutReading() {
    // With no data source configured, the context must still start and must not register the
    // systemDatasourceEnvironment property source.
    new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(EasyBootAutoConfiguration.class))
        .withPropertyValues("easy-boot.sys.enabled=true", "easy-boot.sys.query=select 1")
        .run(ctx -> assertThat(ctx.getEnvironment().getPropertySources()
            .contains("systemDatasourceEnvironment")).isFalse());
  }

  // Empty subclass whose class name lies outside the second package, so its reads go to the
  // primary.
  static class PrimaryReader extends SecondReader {

  }

  // The prefix app binds the row app.greeting to the greeting field.
  @Data
  @SysConfigRefresh(prefix = "app")
  static class AppSettings {

    private String greeting;
  }
}
