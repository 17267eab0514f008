package com.ralsarex.webframework.tapestry;

/**
 * 页面数据: 请求参数、上下文与数据库连接。
 */
public class BaseData {
}
