/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core;

/**
 * 排序，值小的在前
 */
public interface Order extends Comparable<Order> {

  default int order() {
    return 0;
  }

  @Override
  default int compareTo(Order o) {
    return Integer.compare(order(), o.order());
  }
}
