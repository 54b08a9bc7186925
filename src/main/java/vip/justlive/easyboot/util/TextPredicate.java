package vip.justlive.easyboot.util;

/**
 * 文本判定
 *
 * @see TextPredicateFactory
 */
public interface TextPredicate {

  /**
   * 关键字前缀，关键词以此开头时使用该实现
   *
   * @return 前缀
   */
  String key();

  /**
   * 判定内容是否满足关键词
   *
   * @param text    内容
   * @param keyword 去除前缀后的关键词
   * @return true/false
   */
  boolean test(String text, String keyword);
}
