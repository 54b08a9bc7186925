package vip.justlive.easyboot.util;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import vip.justlive.oxygen.core.util.net.http.HttpRequest;
import vip.justlive.oxygen.core.util.net.http.HttpResponse;

/**
 * 钉钉机器人
 */
@Data
@Slf4j
public class DingTalk {

  private boolean enabled = true;

  private String token;

  /**
   * 关键词，为空时所有消息都发送
   *
   * @see TextPredicateFactory
   */
  private List<String> keywords;

  /**
   * 发送地址，token拼接在后面
   */
  private String url = "https://oapi.dingtalk.com/robot/send?access_token=";

  /**
   * 消息是否满足关键词
   *
   * @param source 原始消息
   * @return true/false
   */
  public boolean apply(String source) {
    if (keywords == null || keywords.isEmpty()) {
      return true;
    }
    return keywords.stream().anyMatch(keyword -> TextPredicateFactory.test(source, keyword));
  }

  /**
   * 发送文本消息
   *
   * @param text 文本
   */
  public void send(String text) {
    // Failures are logged without the DING- prefix, so they are not forwarded again.
    try (HttpResponse response = HttpRequest.post(url + token)
        .jsonBody(Map.of("msgtype", "text", "text", Map.of("content", text))).execute()) {
      String body = response.bodyAsString();
      if (log.isDebugEnabled()) {
        log.debug("DingTalk answered {} {}", response.getCode(), body);
      }
    } catch (Exception e) {
      log.warn("DingTalk send failed", e);
    }
  }
}
