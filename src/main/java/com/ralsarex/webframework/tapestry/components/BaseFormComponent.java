package com.ralsarex.webframework.tapestry.components;

import org.apache.tapestry.form.AbstractFormComponent;

/**
 * 表单组件基类。
 */
public abstract class BaseFormComponent extends AbstractFormComponent {
}
