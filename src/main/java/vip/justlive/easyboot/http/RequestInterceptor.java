package vip.justlive.easyboot.http;

import java.io.IOException;

import org.springframework.core.Ordered;

/**
 * 请求拦截器
 *
 */
public interface RequestInterceptor extends Ordered {

  /**
   * 请求拦截
   *
   * @param request 请求内容
   * @param execution 执行者
   * @return 响应内容
   * @throws IOException 错误
   */
  Response intercept(Request request, RequestExecution execution) throws IOException;

  /**
   * Interceptors that don't override this share order 0. Under Ordered, lower values take
   * precedence.
   */
  @Override
  default int getOrder() {
    return 0;
  }
}
