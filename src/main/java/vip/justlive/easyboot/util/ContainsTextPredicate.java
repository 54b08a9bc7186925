/*
 * Matches a keyword written with the * prefix when the text contains it anywhere. A null text
 * never matches.
 */
package vip.justlive.easyboot.util;

/**
 * 匹配内容中是否包含关键词，关键字前缀 *
 */
public class ContainsTextPredicate implements TextPredicate {

  @Override
  public String key() {
    return "*";
  }

  @Override
  public boolean test(String text, String keyword) {
    return text != null && text.contains(keyword);
  }
}
