package com.ralsarex.webframework.tapestry.components.form;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.Form;
import org.apache.tapestry.form.IFormComponent;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.components.BaseFormComponent;

/**
 * 弹出选择域: 隐藏域 fieldName 存值(随表单提交), 只读文本框 fieldName_TEXT 显示文字, 点击文本框时
 * 执行 action(子类生成, 通常为 popupPage(...)); 弹出页以 setReturnValue(值, 文字) 回填。
 * readOnly 时文本框不可点击。可放在 Tapestry Form 中, 也可放在普通 HTML 表单中(此时域名缺省为组件 id)。
 * 非正式参数写在文本框上; 文本框总有属性 parameters(缺省为空), 动作脚本以 getAttribute('parameters')
 * 把它加到弹出页的参数后。
 */
public abstract class PopupField extends BaseFormComponent {

	protected Common common = Common.getInstance();

	private IForm form;
	private String name;

	public abstract String getValue();

	public abstract void setValue(String value);

	public abstract String getText();

	public abstract void setText(String text);

	public abstract String getFieldName();

	public abstract void setFieldName(String fieldName);

	public abstract String getAction();

	public abstract void setAction(String action);

	public abstract boolean isReadOnly();

	public abstract void setReadOnly(boolean readOnly);

	/** 外层的 Tapestry Form; 没有时为按组件 id 给出域名的简单表单 */
	public IForm getForm(IRequestCycle cycle) {
		IForm result = Form.get(cycle);
		if (result == null) {
			result = plainForm();
		}
		setForm(result);
		return result;
	}

	public IForm getForm() {
		return form;
	}

	public void setForm(IForm form) {
		this.form = form;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDisabled() {
		return false;
	}

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		if (cycle.isRewinding()) {
			return;
		}
		String fieldName = getFieldName() != null ? getFieldName() : getId();
		String textName = fieldName + "_TEXT";
		String value = getValue();
		String text = getText();

		writer.beginEmpty("input");
		writer.attribute("type", "hidden");
		writer.attribute("name", fieldName);
		writer.attribute("id", fieldName);
		writer.attribute("value", value == null ? "" : value);
		writer.closeTag();

		writer.beginEmpty("input");
		writer.attribute("type", "text");
		writer.attribute("name", textName);
		writer.attribute("id", textName);
		writer.attribute("value", text == null ? "" : text);
		writer.attribute("readonly", "readonly");
		if (getBinding("parameters") == null) {
			writer.attribute("parameters", "");
		}
		if (!isReadOnly() && getAction() != null) {
			writer.attribute("onclick", "Wade.popup.field = '" + fieldName + "'; " + getAction());
		} else {
			writer.attribute("disabled", "disabled");
		}
		renderInformalParameters(writer, cycle);
		writer.closeTag();

		writer.begin("script");
		writer.attribute("type", "text/javascript");
		writer.printRaw("getElement('" + fieldName + "').textName = '" + textName + "';");
		writer.end();
	}

	/** 不在 Tapestry Form 中时用的表单: 元素名为组件 id, 不回绕 */
	private IForm plainForm() {
		return (IForm) Proxy.newProxyInstance(IForm.class.getClassLoader(), new Class[] { IForm.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String m = method.getName();
						if ("getElementId".equals(m)) {
							IFormComponent component = (IFormComponent) args[0];
							component.setName(component.getId());
							return component.getId();
						}
						if ("getName".equals(m)) {
							return "";
						}
						if ("toString".equals(m)) {
							return "PopupField.plainForm";
						}
						if ("hashCode".equals(m)) {
							return Integer.valueOf(System.identityHashCode(proxy));
						}
						if ("equals".equals(m)) {
							return Boolean.valueOf(proxy == args[0]);
						}
						return method.getReturnType() == boolean.class ? (Object) Boolean.FALSE : null;
					}
				});
	}
}
