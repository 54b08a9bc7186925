/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

/**
 * http方法，与Spring的HttpMethod同名
 */
public enum HttpMethod {
  GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS
}
