package vip.justlive.easyboot;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * The one application the tests start: the starter comes in through auto-configuration, each test
 * adds its own beans.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {

}
