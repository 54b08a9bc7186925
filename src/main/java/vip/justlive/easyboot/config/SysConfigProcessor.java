/*
 * Before ordinary beans are created, loads system configuration from a database when
 * easy-boot.sys.enabled is true. It binds EasyBootProperties and a data source from the
 * environment, then registers that data source as Jdbc's primary one. It reads key/value rows
 * through SysConfigUpdater.getProps and adds them as a property source, so later beans see the
 * database values as normal properties. destroy shuts Jdbc down with the context.
 */
package vip.justlive.easyboot.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.StandardEnvironment;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;
import vip.justlive.easyboot.db.DataSourceWrapper;
import vip.justlive.oxygen.jdbc.Jdbc;

@ConditionalOnProperty(name = "easy-boot.sys.enabled", havingValue = "true")
@Import(SysConfigUpdater.class)
@Slf4j
public class SysConfigProcessor implements BeanFactoryPostProcessor, EnvironmentAware,
    DisposableBean {

  private static final String ENVIRONMENT_NAME = "systemDatasourceEnvironment";
  private ConfigurableEnvironment environment;

  @Override
  public void setEnvironment(Environment environment) {
    // The cast assumes a configurable environment, which is needed to add the property source.
    this.environment = (ConfigurableEnvironment) environment;
  }

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    Binder binder = Binder.get(environment);
    // bindOrCreate yields default properties when nothing is configured under the prefix.
    EasyBootProperties properties = binder.bindOrCreate(EasyBootProperties.PREFIX,
        EasyBootProperties.class);
    BindResult<DataSourceWrapper> result = binder
        .bind(properties.getSys().getPrefix(), DataSourceWrapper.class);
    // Without a data source under the sys prefix, nothing changes and no database properties are
    // added.
    if (!result.isBound()) {
      return;
    }
    Jdbc.shutdown();
    Jdbc.addPrimaryDataSource(result.get());
    // Because the source sits just after the system environment, database values lose to system
    // properties and environment variables but win over sources listed later, such as application
    // config files.
    environment.getPropertySources().addAfter(StandardEnvironment.SYSTEM_ENVIRONMENT_PROPERTY_SOURCE_NAME,
        new PropertiesPropertySource(ENVIRONMENT_NAME, SysConfigUpdater.getProps(properties)));
    log.info("Initializing SysConfigProcessor with '{}'", properties.getSys());
  }

  @Override
  public void destroy() {
    Jdbc.shutdown();
  }
}
