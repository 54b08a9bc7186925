package vip.justlive.easyboot.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注为 http 客户端接口
 *
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpClient {

  /**
   * 分组：可用于对应不同域名 域名配置方式为
   * <pre>
   * easy-boot:
   *   http:
   *     domain:
   *       defined:
   *         domain:
   * </pre>
   *
   * @return 分组
   */
  String group() default "default";

  /**
   * 异常处理器
   *
   * @return 异常处理器
   */
  String exceptionHandler() default "";

  /**
   * 监听
   *
   * @return 监听
   */
  String subscriber() default "";
}
