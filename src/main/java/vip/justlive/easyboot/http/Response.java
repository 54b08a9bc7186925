/*
 * The status, message and body text handed back by a request execution.
 */
package vip.justlive.easyboot.http;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * http 响应内容
 *
 */
@Data
@Accessors(chain = true)
public class Response {

  private int code;
  private String message;
  private String body;
}
