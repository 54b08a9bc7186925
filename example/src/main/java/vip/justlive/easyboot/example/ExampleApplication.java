/*
 * Starts the example application through Spring Boot, with component scanning and
 * auto-configuration rooted at this package.
 */
package vip.justlive.easyboot.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * easy-boot 示例应用
 */
@SpringBootApplication
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }
}
