package vip.justlive.easyboot.logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import vip.justlive.oxygen.core.Order;

/**
 * 日志打印
 *
 */
public interface RequestLogging extends Order {

  /**
   * 请求前
   *
   * @param request 请求
   */
  default void before(HttpServletRequest request) {
  }

  /**
   * 请求结束
   *
   * @param request  请求
   * @param response 响应
   */
  default void after(HttpServletRequest request, HttpServletResponse response) {
  }
}
