package vip.justlive.easyboot.logger;

import org.springframework.stereotype.Component;

/**
 * 空实现
 */
@Component
public class NoopRequestLogging implements RequestLogging {

}
