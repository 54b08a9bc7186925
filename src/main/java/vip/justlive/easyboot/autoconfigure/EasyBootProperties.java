/*
 * Binds everything under the "easy-boot" prefix through Spring Boot's ConfigurationProperties into
 * one tree of Lombok @Data groups that carry their own defaults. Nested groups are final fields
 * created up front, so they get only getters, and the binder fills them in place instead of
 * replacing them. Every enabled flag here defaults to false, so a feature stays off until it is
 * set in configuration.
 */
package vip.justlive.easyboot.autoconfigure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import vip.justlive.easyboot.db.DataSourceWrapper;
import vip.justlive.easyboot.util.DingTalk;

/**
 * easy-boot 属性配置
 */
@Data
@ConfigurationProperties(EasyBootProperties.PREFIX)
public class EasyBootProperties {

  public static final String PREFIX = "easy-boot";
  /**
   * Key of the default entry in Db.sources, also used to build SysConfig's default prefix.
   */
  public static final String PRIMARY = "primary";
  private final SysConfig sys = new SysConfig();
  private final Logger logger = new Logger();
  private final Db db = new Db();
  private final Limiter limiter = new Limiter();
  private final Lock lock = new Lock();
  private final Decrypt decrypt = new Decrypt();
  private final Encrypt encrypt = new Encrypt();
  private final Http http = new Http();
  private final Async async = new Async();
  private final Sequence sequence = new Sequence();

  @Data
  public static class Sequence {

    private int dataCenterId = 1;

    private int maxWorkId = 31;

    private String workIdSequenceKey = "sequence:work-id";
  }

  @Data
  public static class SysConfig {

    private boolean enabled = false;

    /**
     * Resolves to "easy-boot.db.sources.primary", which points at the primary entry of Db.sources.
     */
    private String prefix = EasyBootProperties.PREFIX + ".db.sources." + PRIMARY;

    private String query;

    private String key;

    private String value;

    private long interval = 300L;
  }

  @Data
  public static class Logger {

    /**
     * The defaults are copied into an ArrayList so the list can be changed later, since the list
     * from Arrays.asList alone is fixed-size.
     */
    private final List<String> remoteLogs = new ArrayList<>(
        Arrays.asList("time", "app-info", "trace-id", "call-data", "msg"));

    private final Ding ding = new Ding();

    private final Web web = new Web();
  }

  @Data
  public static class Ding {

    private boolean enabled = false;

    private DingTalk primary;

    private long interval = 5000L;

    private String separator = "\n---\n";

    private int maxTextLength = 1000;

    /**
     * No map is created here, so this stays null unless secondaries are configured, unlike the
     * eagerly built groups.
     */
    private Map<String, DingTalk> secondaries;
  }

  @Data
  public static class Ignore {

    /**
     * Both lists start empty and are filled in place by binding.
     */
    private final List<String> headers = new ArrayList<>();

    private final List<String> urls = new ArrayList<>();
  }

  @Data
  public static class Web {

    private final Ignore ignore = new Ignore();
    private int order = 0;

    private boolean enabled = false;

    private boolean mongoEnabled = false;
  }

  @Data
  public static class Db {

    /**
     * Keyed by data source name, with PRIMARY as the default key. The initial capacity of 2 only
     * sizes the map and does not limit entries.
     */
    private final Map<String, DataSourceWrapper> sources = new HashMap<>(2);

    private boolean enabled = false;

    private String pointcut = "execution(* *..repository..*.service..*.*(..))";

    /**
     * Integer.MAX_VALUE is the lowest precedence in Spring ordering, so this runs after any lower
     * order value.
     */
    private int order = Integer.MAX_VALUE;
  }

  @Data
  public static class Limiter {

    private boolean enabled = false;

    private long rate = 1;

    private long interval = 1000L;

    private String namespace = "rate-limit";

    private String ratePrefix = "rate:";

    private String intervalPrefix = "interval:";
  }

  @Data
  public static class Lock {

    private boolean enabled = false;

    private String prefix = "lock:";

    private long wait = 50000000L;

    private long expire = 5000L;
  }

  @Data
  public static class Decrypt {

    private boolean enabled = false;

    private String globalName;
  }

  @Data
  public static class Encrypt {

    private boolean enabled = false;

    private String globalName;
  }

  @Data
  public static class Http {

    private boolean enabled = false;

    /**
     * Not final, so binding can replace this list rather than fill it.
     */
    private List<String> basePackages = new ArrayList<>();

    /**
     * The int settings below start at 0 because they have no initializer.
     */
    private int connectTimeout;

    private int readTimeout;

    private int jsonConverter;

    private int requestExecution;

    private String converterDefault;
  }

  @Data
  public static class Async {

    /**
     * Static constant, so it is not bound and is separate from the poolName default below.
     */
    public static final String POOL_NAME = "easyBootAsyncPool";

    private String poolName = "def-async-pool";

    private String threadNameFormat = "def-async-pool-%d";

    private int corePoolSize = 5;

    private int maxPoolSize = 20;

    private int queueCapacity = 100000;

    private int keepAliveSeconds = 60;
  }

}
