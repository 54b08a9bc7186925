/*
 * Chain-style holder for the logged-in user's id and name, with Lombok accessors.
 */
package vip.justlive.easyboot.logger;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 登录用户，应用放在request的 {@link LoggerConstant#USER_KEY} 属性下
 *
 */
@Data
@Accessors(chain = true)
public class LoginUser {

  private String id;
  private String name;
}
