/*
 * Spring AOP advice that, before an advised method runs, picks a data source key from the target's
 * class name and stores it through DynamicDataSource.setDataSource, then clears it once the method
 * returns or throws. Both steps are skipped when one or no source is configured, so no key is set.
 */
package vip.justlive.easyboot.db;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.ThrowsAdvice;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;

/**
 * 多数据源动态切换
 */
@Slf4j
@AllArgsConstructor
public class MultiDataSourceAdvice implements MethodBeforeAdvice, AfterReturningAdvice,
    ThrowsAdvice {

  private final EasyBootProperties properties;

  @Override
  public void before(Method method, Object[] args, Object target) {
    // The same size check guards both before and afterReturning, so a key is cleared only in
    // setups where one could have been set.
    if (properties.getDb().getSources().size() <= 1) {
      return;
    }
    String type = match(target.getClass().getName());
    if (log.isDebugEnabled()) {
      log.debug("service entered {}, method is [{}] and target is {}", type, methodToString(method),
          target);
    }
    DynamicDataSource.setDataSource(type);
  }

  @Override
  public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
    if (properties.getDb().getSources().size() <= 1) {
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("service clear [{}] and target is {}", methodToString(method), target);
    }
    DynamicDataSource.clearDataSource();
  }

  /**
   * A method that throws clears the key the same way as one that returns.
   */
  public void afterThrowing(Method method, Object[] args, Object target, Throwable ex) {
    afterReturning(null, method, args, target);
  }

  /**
   * Returns the key of the first source, in the map's iteration order, whose match pattern is a
   * prefix of the class name; sources without a pattern are skipped, and no match falls back to
   * PRIMARY. Example: pattern "com.a.order" matches target class "com.a.order.OrderService".
   */
  private String match(String className) {
    for (Map.Entry<String, DataSourceWrapper> entry : properties.getDb().getSources().entrySet()) {
      if (entry.getValue().getMatchPattern() != null && className
          .startsWith(entry.getValue().getMatchPattern())) {
        return entry.getKey();
      }
    }
    return EasyBootProperties.PRIMARY;
  }

  private String methodToString(Method method) {
    return method.getDeclaringClass().getName() + "#" + method.getName();
  }

}
