/*
 * Checks that a keyword's first character picks how it is matched against the text, and that
 * predicates registered under a key can be added and removed again.
 */
package vip.justlive.easyboot.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class TextPredicateFactoryTest {

  @Test
  void keyPrefixPicksThePredicate() {
    assertThat(TextPredicateFactory.test("DING-order paid", "DING-order")).isTrue();
    assertThat(TextPredicateFactory.test("DING-user order", "DING-order")).isFalse();
    assertThat(TextPredicateFactory.test("DING-order", "^DING")).isTrue();
    assertThat(TextPredicateFactory.test("DING-user order", "*order")).isTrue();
    assertThat(TextPredicateFactory.test("DING-user", "*order")).isFalse();
  }

  @Test
  void registerAndUnregister() {
    TextPredicate regex = new TextPredicate() {
      @Override
      public String key() {
        return "#";
      }

      @Override
      public boolean test(String text, String keyword) {
        return text.matches(keyword);
      }
    };
    // The registry is static, so the "#" predicate stays for later tests until unregister runs;
    // registering the same key twice throws IllegalArgumentException. After removal, "#DING-\\d+"
    // no longer acts as a regex, and "#DING" is matched as plain text.
    TextPredicateFactory.register(regex);
    assertThatThrownBy(() -> TextPredicateFactory.register(regex))
        .isInstanceOf(IllegalArgumentException.class);
    assertThat(TextPredicateFactory.test("DING-42", "#DING-\\d+")).isTrue();
    TextPredicateFactory.unregister("#");
    assertThat(TextPredicateFactory.test("DING-42", "#DING-\\d+")).isFalse();
    assertThat(TextPredicateFactory.test("#DING", "#DING")).isTrue();
  }
}
