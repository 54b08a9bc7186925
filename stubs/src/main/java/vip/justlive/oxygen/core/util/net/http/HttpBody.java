/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

/**
 * 请求体类型，null表示无请求体
 */
public enum HttpBody {
  FORM, JSON, MULTIPART
}
