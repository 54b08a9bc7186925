/*
 * Shared keys. DING_PREFIX marks messages for DingTalk; the other keys name request attributes
 * holding the login user, the request start time and the RequestLog.
 */
package vip.justlive.easyboot.logger;

/**
 * 常量定义
 *
 */
public final class LoggerConstant {

  public static final String DING_PREFIX = "DING-";
  public static final String USER_KEY = "_LOGIN_USER";
  public static final String WATCH_KEY = "_WATCH";

  public static final String REQUEST_LOG = "_REQUEST_LOG";

  /**
   * Throwing here also blocks instantiation through reflection.
   */
  private LoggerConstant() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
