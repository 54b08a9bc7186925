/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.base;

/**
 * 字符串工具
 */
public final class Strings {

  private Strings() {
  }

  public static boolean hasText(String str) {
    return str != null && !str.isBlank();
  }
}
