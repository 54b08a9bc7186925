package vip.justlive.easyboot.http;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * http请求重试
 *
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpRetry {

  /**
   * 异常时重试
   *
   * @return 异常
   */
  Class<? extends Exception>[] retryIfException() default {};

  /**
   * 重试条件（支持EL表达式，#return：承载结果，#exception：包装为原始HttpServerException异常） <br>
   * 1. false: #return == null; <br>
   * 2. true: #return == 500; <br>
   * 3. true: #exception.getCause().getMessage() contains "xxxx"; <br>
   *
   * @return 结果
   */
  String retryIf() default "";

  /**
   * 限制重试时长，不管重试次数是多少当总时长超过限制或者中断时重试结束
   *
   * @return 重试总时长
   */
  long timeLimit() default 60 * 1000;

  /**
   * 请求重试次数
   *
   * @return 请求重试次数
   */
  int maxAttempt() default 5;

  /**
   * 请求重试间隔毫秒
   *
   * @return 请求重试间隔毫秒
   */
  long waitBlock() default 1000;
}
