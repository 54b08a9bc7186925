/*
 * Scans packages for interfaces annotated with @HttpClient and rewrites each bean definition to an
 * HttpClientFactoryBean whose constructor argument is the interface. The definition's type
 * attribute keeps injection by interface type working. When the context creates the bean, the
 * factory builds an HttpClientMethod for every public method of the interface. It returns a JDK
 * proxy that sends each call to the matching method object, while equals, hashCode and toString
 * answer for the proxy itself.
 */
package vip.justlive.easyboot.http;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * 扫描 {@link HttpClient} 接口，每个接口注册为其类型的bean
 *
 */
public class HttpClientScanner extends ClassPathBeanDefinitionScanner {

  public HttpClientScanner(BeanDefinitionRegistry registry) {
    // false turns off the default component filters, so only the @HttpClient filter added next
    // selects candidates.
    super(registry, false);
    addIncludeFilter(new AnnotationTypeFilter(HttpClient.class));
  }

  @Override
  protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
    // Only top-level or static nested interfaces qualify; the default check would reject
    // interfaces.
    return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata()
        .isIndependent();
  }

  @Override
  protected Set<BeanDefinitionHolder> doScan(String... basePackages) {
    Set<BeanDefinitionHolder> holders = super.doScan(basePackages);
    for (BeanDefinitionHolder holder : holders) {
      AbstractBeanDefinition definition = (AbstractBeanDefinition) holder.getBeanDefinition();
      // The class is resolved here because the definition currently names the interface, and the
      // factory needs the Class object.
      Class<?> clientType = ClassUtils.resolveClassName(definition.getBeanClassName(),
          getResourceLoader().getClassLoader());
      definition.getConstructorArgumentValues().addGenericArgumentValue(clientType);
      // This attribute lets Spring know the produced type before the factory bean has been
      // created.
      definition.setAttribute(FactoryBean.OBJECT_TYPE_ATTRIBUTE, clientType);
      // Changing the bean class last means the bean is built by the factory from the constructor
      // argument added above.
      definition.setBeanClass(HttpClientFactoryBean.class);
    }
    return holders;
  }

  /**
   * 生成接口的JDK代理，每个方法交给对应的 {@link HttpClientMethod}
   *
   * @param <T> 接口类型
   */
  @RequiredArgsConstructor
  public static class HttpClientFactoryBean<T> implements FactoryBean<T>, ApplicationContextAware {

    private final Class<T> clientType;
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
      this.applicationContext = applicationContext;
    }

    @Override
    public T getObject() {
      Map<Method, HttpClientMethod> methods = new HashMap<>(8);
      // getMethods includes methods inherited from super-interfaces, so they are proxied as well.
      for (Method method : clientType.getMethods()) {
        methods.put(method, new HttpClientMethod(applicationContext, clientType, method));
      }
      InvocationHandler handler = (proxy, method, args) -> {
        // equals, hashCode and toString answer for the proxy itself
        if (method.getDeclaringClass() == Object.class) {
          switch (method.getName()) {
            case "equals":
              return proxy == args[0];
            case "hashCode":
              return System.identityHashCode(proxy);
            default:
              return "HttpClient proxy for " + clientType.getName();
          }
        }
        // Keyed by the Method objects of the interface, which are the ones the proxy passes to the
        // handler.
        return methods.get(method).invoke(args);
      };
      return clientType.cast(Proxy.newProxyInstance(clientType.getClassLoader(),
          new Class<?>[]{clientType}, handler));
    }

    @Override
    public Class<T> getObjectType() {
      return clientType;
    }
  }
}
