/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;

/**
 * multipart/form-data 请求体
 */
@Getter
public class Multipart {

  private final String boundary = "----oxygen" + ThreadUtils.nextTraceId();
  private final List<Part> parts = new ArrayList<>();

  public Multipart add(String name, File file) {
    return add(name, file, file.getName());
  }

  public Multipart add(String name, File file, String filename) {
    parts.add(new Part(name, null, file, filename));
    return this;
  }

  public Multipart add(String name, String value) {
    parts.add(new Part(name, value, null, null));
    return this;
  }

  record Part(String name, String value, File file, String filename) {

  }
}
