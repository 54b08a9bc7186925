/*
 * Matches a keyword written with the ^ prefix when the text begins with it. A null text never
 * matches.
 */
package vip.justlive.easyboot.util;

/**
 * 匹配内容是否以关键词开头，关键字前缀 ^
 */
public class StartsWithTextPredicate implements TextPredicate {

  @Override
  public String key() {
    return "^";
  }

  @Override
  public boolean test(String text, String keyword) {
    return text != null && text.startsWith(keyword);
  }
}
