package vip.justlive.easyboot.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.experimental.UtilityClass;

/**
 * TextPredicate工厂类 <br>
 * 内置2种判定类型，根据不同关键字前缀进行区分：
 * <ul>
 *   <li>{@link StartsWithTextPredicate}: 匹配内容是否以关键词开头</li>
 *   <li>{@link ContainsTextPredicate}: 匹配内容中是否包含该字符串</li>
 * </ul>
 * 默认判定类型：
 * {@link StartsWithTextPredicate}: 匹配内容是否以关键词开头<br>
 * 支持自定义类型：
 * <ul>
 *   <li>{@code register(TextPredicate)}</li>
 *   <li>{@code setDefaultPredicate(TextPredicate)}</li>
 * </ul>
 *
 * @see StartsWithTextPredicate
 * @see ContainsTextPredicate
 */
@UtilityClass
public class TextPredicateFactory {

  private static final Map<String, TextPredicate> PREDICATES = new HashMap<>(4);
  private static final AtomicReference<TextPredicate> DEFAULT_PREDICATE = new AtomicReference<>();

  static {
    TextPredicate defaultPredicate = new StartsWithTextPredicate();
    // The default is also registered, so it can be chosen by its key prefix too.
    setDefaultPredicate(defaultPredicate);
    register(defaultPredicate);
    register(new ContainsTextPredicate());
  }

  /**
   * 注册TextPredicate实现
   *
   * @param textPredicate TextPredicate实现
   * @see TextPredicate#key()
   */
  public synchronized void register(TextPredicate textPredicate) {
    if (textPredicate == null) {
      return;
    }
    TextPredicate target = PREDICATES.get(textPredicate.key());
    if (target != null) {
      // Only an equal predicate under the same key is rejected; a different one replaces the
      // existing entry.
      if (Objects.equals(textPredicate, target)) {
        throw new IllegalArgumentException(
            String.format("'%s' has already existed", textPredicate.key()));
      }
    }
    PREDICATES.put(textPredicate.key(), textPredicate);
  }

  /**
   * 注销TextPredicate实现
   *
   * @param key TextPredicate实现对应的关键字前缀
   */
  public void unregister(String key) {
    if (key == null) {
      return;
    }
    PREDICATES.remove(key);
  }

  /**
   * 设置默认的TextPredicate实现
   *
   * @param textPredicate TextPredicate实现
   */
  public void setDefaultPredicate(TextPredicate textPredicate) {
    DEFAULT_PREDICATE.set(textPredicate);
  }

  /**
   * 获取默认的TextPredicate实现
   *
   * @return 默认的TextPredicate实现
   */
  public TextPredicate getDefaultPredicate() {
    return DEFAULT_PREDICATE.get();
  }

  /**
   * 使用对应的TextPredicate实现判定内容是否满足关键词 <br>
   * 关键词以已注册实现的前缀开头时，去除前缀后交由该实现判定；
   * 无匹配前缀时使用默认实现判定，无默认实现则返回false
   *
   * @param text    待判断文本
   * @param keyword 关键词
   * @return 是否满足该{@code keyword}
   * @see TextPredicate
   */
  public boolean test(String text, String keyword) {
    // Keys are tried in HashMap order, not registration order, and the first key that prefixes the
    // keyword wins. The keyword must not be null.
    for (Entry<String, TextPredicate> entry : PREDICATES.entrySet()) {
      if (keyword.startsWith(entry.getKey())) {
        // The matched prefix is stripped, so key "p" with keyword "pabc" passes "abc" to that
        // predicate.
        return entry.getValue().test(text, keyword.substring(entry.getKey().length()));
      }
    }
    TextPredicate defaultPredicate = getDefaultPredicate();
    if (defaultPredicate != null) {
      // With no prefix match, the default receives the whole keyword unchanged.
      return defaultPredicate.test(text, keyword);
    }
    return false;
  }

}
