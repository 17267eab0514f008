package com.ralsarex.webframework.tapestry.components;

import org.apache.tapestry.BaseComponent;

import com.ralsarex.appframework.common.Common;

/**
 * 模板组件基类: 组件的 .html 模板由 renderComponent 渲染。
 */
public abstract class BaseTempletComponent extends BaseComponent {

	protected Common common = Common.getInstance();
}
