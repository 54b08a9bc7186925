/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.io;

import java.io.File;

/**
 * 文件工具
 */
public final class FileUtils {

  private FileUtils() {
  }

  public static File tempBaseDir() {
    return new File(System.getProperty("java.io.tmpdir"), "oxygen");
  }

  public static void mkdirsForFile(File file) {
    File parent = file.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
  }
}
