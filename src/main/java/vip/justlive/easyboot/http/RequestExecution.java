package vip.justlive.easyboot.http;

import java.io.IOException;

/**
 * http 执行, 详见 {@link RequestInterceptor}
 *
 */
public interface RequestExecution {

  /**
   * 执行请求
   *
   * @param request 请求
   * @return 响应内容
   * @throws IOException 错误
   */
  Response execute(Request request) throws IOException;

}
