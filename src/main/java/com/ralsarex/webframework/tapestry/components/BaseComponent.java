/*
 * Base for components without a template that write their markup in renderComponent, sharing one
 * Common instance.
 */
package com.ralsarex.webframework.tapestry.components;

import org.apache.tapestry.AbstractComponent;

import com.ralsarex.appframework.common.Common;

/**
 * 无模板组件基类: 子类实现 renderComponent 直接输出标记。
 */
public abstract class BaseComponent extends AbstractComponent {

	protected Common common = Common.getInstance();
}
