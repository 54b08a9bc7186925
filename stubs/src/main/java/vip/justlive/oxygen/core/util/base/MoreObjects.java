/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.base;

/**
 * 对象工具
 */
public final class MoreObjects {

  private MoreObjects() {
  }

  public static <T> T firstNonNull(T first, T second) {
    return first != null ? first : second;
  }

  public static String safeToString(Object obj) {
    return obj == null ? "" : obj.toString();
  }
}
