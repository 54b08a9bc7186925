/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.io;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 关闭时删除跟踪的文件
 */
public class FileCleaner implements Closeable {

  private final List<File> files = new ArrayList<>();

  public void track(File file) {
    files.add(file);
  }

  @Override
  public void close() {
    files.forEach(File::delete);
    files.clear();
  }
}
