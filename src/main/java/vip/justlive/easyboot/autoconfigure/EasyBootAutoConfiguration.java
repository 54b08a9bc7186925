package vip.justlive.easyboot.autoconfigure;

import java.util.List;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

import vip.justlive.easyboot.config.EnvConfig;
import vip.justlive.easyboot.logger.AppInfoRemoteLogBuilder;
import vip.justlive.easyboot.logger.ApplicationClosedListener;
import vip.justlive.easyboot.logger.ApplicationStartedLogListener;
import vip.justlive.easyboot.logger.CallDataRemoteLogBuilder;
import vip.justlive.easyboot.logger.DingTalkAppender;
import vip.justlive.easyboot.logger.MsgRemoteLogBuilder;
import vip.justlive.easyboot.logger.RemoteLogBuilder;
import vip.justlive.easyboot.logger.RemoteLogBuilders;
import vip.justlive.easyboot.logger.TimeRemoteLogBuilder;

/**
 * easy-boot 自动配置
 */
@AutoConfiguration(before = DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(EasyBootProperties.class)
public class EasyBootAutoConfiguration {

  @Bean
  public EnvConfig envConfig(Environment environment) {
    return new EnvConfig(environment);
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
  public CallDataRemoteLogBuilder callDataRemoteLogBuilder() {
    return new CallDataRemoteLogBuilder();
  }

  @Bean
  public MsgRemoteLogBuilder msgRemoteLogBuilder() {
    return new MsgRemoteLogBuilder();
  }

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

  @Bean
  @ConditionalOnProperty(name = "easy-boot.logger.ding.enabled", havingValue = "true")
  public DingTalkAppender dingTalkAppender(EasyBootProperties properties,
      RemoteLogBuilders remoteLogBuilders) {
    return new DingTalkAppender(properties, remoteLogBuilders);
  }
}
