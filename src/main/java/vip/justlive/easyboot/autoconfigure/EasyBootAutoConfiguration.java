/*
 * Registers the framework's default beans: environment info, a shared async thread pool, the
 * remote-log builders and lifecycle log listeners. It also adds optional DingTalkAppender, web
 * request logging and declarative http client beans, each switched on by an easy-boot property.
 * The configuration runs before Spring Boot's DataSource auto-configuration and imports the
 * system-config, multi-datasource and request-logging classes. The remote-log builders are
 * gathered into one RemoteLogBuilders, which the DingTalkAppender uses. The http beans also write
 * body converters and a request execution into the oxygen library's static registries, so those
 * statics are set only once these beans are built.
 */
package vip.justlive.easyboot.autoconfigure;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

import vip.justlive.easyboot.config.EnvConfig;
import vip.justlive.easyboot.config.SysConfigProcessor;
import vip.justlive.easyboot.db.MultiDataSourceConfiguration;
import vip.justlive.easyboot.http.ClientHttpRequestFactoryHttpRequestExecution;
import vip.justlive.easyboot.http.DefaultJsonHttpBodyConverter;
import vip.justlive.easyboot.http.HttpClientRegistryPostProcessor;
import vip.justlive.easyboot.http.HttpRequestExecution;
import vip.justlive.easyboot.http.JacksonHttpBodyConverter;
import vip.justlive.easyboot.http.RequestExecution;
import vip.justlive.easyboot.logger.AppInfoRemoteLogBuilder;
import vip.justlive.easyboot.logger.ApplicationClosedListener;
import vip.justlive.easyboot.logger.ApplicationStartedLogListener;
import vip.justlive.easyboot.logger.CallDataRemoteLogBuilder;
import vip.justlive.easyboot.logger.DingTalkAppender;
import vip.justlive.easyboot.logger.ElapsedRequestLogging;
import vip.justlive.easyboot.logger.MongoRequestLogging;
import vip.justlive.easyboot.logger.MsgRemoteLogBuilder;
import vip.justlive.easyboot.logger.NoopRequestLogging;
import vip.justlive.easyboot.logger.RemoteLogBuilder;
import vip.justlive.easyboot.logger.RemoteLogBuilders;
import vip.justlive.easyboot.logger.RequestLogging;
import vip.justlive.easyboot.logger.RequestLoggingFilter;
import vip.justlive.easyboot.logger.TimeRemoteLogBuilder;
import vip.justlive.easyboot.logger.TraceIdRemoteLogBuilder;
import vip.justlive.easyboot.util.AsyncUtils;
import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;
import vip.justlive.oxygen.core.util.net.http.HttpBodyConverters;
import vip.justlive.oxygen.core.util.net.http.HttpRequest;

/**
 * easy-boot 自动配置
 */
@AutoConfiguration(before = DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(EasyBootProperties.class)
@Import({SysConfigProcessor.class, MultiDataSourceConfiguration.class, MongoRequestLogging.class,
    NoopRequestLogging.class})
public class EasyBootAutoConfiguration {

  @Bean
  public EnvConfig envConfig(Environment environment) {
    // One shared EnvConfig, read once at startup, is handed to the log builder and listener beans
    // below.
    return new EnvConfig(environment);
  }

  // The bean name is the same constant that the qualifier on asyncUtils uses, so that injection
  // gets this pool and not some other ThreadPoolExecutor in the context.
  @Bean(EasyBootProperties.Async.POOL_NAME)
  public ThreadPoolExecutor easyBootAsyncPool(EasyBootProperties properties) {
    EasyBootProperties.Async async = properties.getAsync();
    // Every sizing value comes from easy-boot.async properties; the pool name and thread name
    // format only label the threads.
    return ThreadUtils.newThreadPool(async.getPoolName(), async.getCorePoolSize(),
        async.getMaxPoolSize(), async.getKeepAliveSeconds(), async.getQueueCapacity(),
        async.getThreadNameFormat());
  }

  @Bean
  public AsyncUtils asyncUtils(
      @Qualifier(EasyBootProperties.Async.POOL_NAME) ThreadPoolExecutor executor) {
    // AsyncUtils runs its work on the qualified pool above.
    return new AsyncUtils(executor);
  }

  @Bean
  public TimeRemoteLogBuilder timeRemoteLogBuilder() {
    return new TimeRemoteLogBuilder();
  }

  @Bean
  public AppInfoRemoteLogBuilder appInfoRemoteLogBuilder(EnvConfig envConfig) {
    return new AppInfoRemoteLogBuilder(envConfig);
  }

  @Bean
  public TraceIdRemoteLogBuilder traceIdRemoteLogBuilder() {
    return new TraceIdRemoteLogBuilder();
  }

  @Bean
  public CallDataRemoteLogBuilder callDataRemoteLogBuilder() {
    return new CallDataRemoteLogBuilder();
  }

  @Bean
  public MsgRemoteLogBuilder msgRemoteLogBuilder() {
    return new MsgRemoteLogBuilder();
  }

  // The list holds every RemoteLogBuilder bean in the context, so the five defined here and any
  // the application adds are all passed in. The remote-logs setting is passed with them.
  @Bean
  public RemoteLogBuilders remoteLogBuilders(List<RemoteLogBuilder> builders,
      EasyBootProperties properties) {
    return new RemoteLogBuilders(builders, properties.getLogger().getRemoteLogs());
  }

  @Bean
  public ApplicationStartedLogListener applicationStartedLogListener(EnvConfig envConfig) {
    return new ApplicationStartedLogListener(envConfig);
  }

  @Bean
  public ApplicationClosedListener applicationClosedListener(EnvConfig envConfig) {
    return new ApplicationClosedListener(envConfig);
  }

  // The bean exists only when the property is exactly "true"; if the property is missing, no
  // appender is created.
  @Bean
  @ConditionalOnProperty(name = "easy-boot.logger.ding.enabled", havingValue = "true")
  public DingTalkAppender dingTalkAppender(EasyBootProperties properties,
      RemoteLogBuilders remoteLogBuilders) {
    return new DingTalkAppender(properties, remoteLogBuilders);
  }

  /**
   * web 请求日志
   */
  @Configuration(proxyBeanMethods = false)
  @ConditionalOnProperty(name = "easy-boot.logger.web.enabled", havingValue = "true")
  @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
  static class RequestLoggingConfiguration {

    /**
     * This nested configuration needs both easy-boot.logger.web.enabled=true and a servlet web
     * application.
     */
    @Bean
    public RequestLoggingFilter requestLoggingFilter(EasyBootProperties properties,
        List<RequestLogging> logging) {
      RequestLoggingFilter filter = new RequestLoggingFilter(properties, logging);
      // The filter's position in the servlet filter chain comes from configuration rather than a
      // fixed value.
      filter.setOrder(properties.getLogger().getWeb().getOrder());
      return filter;
    }

    @Bean
    public ElapsedRequestLogging elapsedRequestLogging() {
      return new ElapsedRequestLogging();
    }
  }

  /**
   * http 客户端
   */
  @Configuration(proxyBeanMethods = false)
  @ConditionalOnProperty(name = "easy-boot.http.enabled", havingValue = "true")
  static class HttpClientConfiguration {

    /**
     * A static bean method lets the container create this processor without first creating the
     * enclosing configuration class.
     */
    @Bean
    static HttpClientRegistryPostProcessor httpClientRegistryPostProcessor() {
      return new HttpClientRegistryPostProcessor();
    }

    /**
     * Skipped when the application already defines any RequestExecution, so a custom one replaces
     * this default.
     */
    @Bean
    @ConditionalOnMissingBean(RequestExecution.class)
    public HttpRequestExecution httpRequestExecution() {
      return new HttpRequestExecution();
    }

    @Bean
    public JacksonHttpBodyConverter jacksonHttpBodyConverter(ObjectMapper objectMapper) {
      JacksonHttpBodyConverter converter = new JacksonHttpBodyConverter(objectMapper);
      // Creating the bean registers the converter in the library's global HttpBodyConverters as
      // well, and this converter uses the application's ObjectMapper.
      HttpBodyConverters.register(converter);
      return converter;
    }

    @Bean
    public DefaultJsonHttpBodyConverter defaultJsonHttpBodyConverter() {
      DefaultJsonHttpBodyConverter converter = new DefaultJsonHttpBodyConverter();
      // Registered globally in the same way as the Jackson converter above.
      HttpBodyConverters.register(converter);
      return converter;
    }

    @Bean
    public ClientHttpRequestFactoryHttpRequestExecution clientHttpRequestFactoryHttpRequestExecution(
        EasyBootProperties properties, ObjectProvider<ClientHttpRequestFactory> requestFactory) {
      // With no ClientHttpRequestFactory bean present, a new SimpleClientHttpRequestFactory is
      // used.
      ClientHttpRequestFactoryHttpRequestExecution execution =
          new ClientHttpRequestFactoryHttpRequestExecution(properties,
              requestFactory.getIfAvailable(SimpleClientHttpRequestFactory::new));
      // Installs this execution as the static default on HttpRequest, so plain HttpRequest calls
      // go through it as well as through the bean.
      HttpRequest.setExecution(execution);
      return execution;
    }
  }
}
