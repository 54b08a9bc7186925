/*
 * While bean definitions are still being registered, it reads easy-boot.http.base-packages from
 * the environment and hands those packages to an HttpClientScanner, which registers definitions
 * into the registry. It relies on the ApplicationContext and ResourceLoader having been injected
 * through the Aware callbacks before this phase runs.
 */
package vip.justlive.easyboot.http;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;

/**
 * HttpClientScanner bean注册
 *
 */
@Slf4j
public class HttpClientRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor,
    ApplicationContextAware, ResourceLoaderAware {

  private ResourceLoader resourceLoader;
  private ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Override
  public void setResourceLoader(ResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
  }

  @Override
  public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
    // The value is bound straight from the Environment's property sources, so no properties bean
    // has to exist yet.
    Binder binder = Binder.get(applicationContext.getEnvironment());
    List<String> basePackages = binder
        .bind("easy-boot.http.base-packages", Bindable.listOf(String.class))
        .orElse(Collections.emptyList());
    // A missing or empty list only logs a warning and registers nothing. A value such as "a.b,
    // c.d" binds to two packages and both are scanned.
    if (basePackages.isEmpty()) {
      log.warn("'easy-boot.http.base-packages' has no value");
      return;
    }
    HttpClientScanner scanner = new HttpClientScanner(registry);
    scanner.setResourceLoader(resourceLoader);
    scanner.scan(basePackages.toArray(new String[0]));
  }

  /**
   * Nothing more is needed once definitions are registered.
   */
  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
  }
}
