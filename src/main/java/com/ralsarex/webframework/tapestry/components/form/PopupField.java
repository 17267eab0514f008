/*
 * Renders a pop-up selection field as three parts: a hidden input that carries the value, a
 * read-only text box that shows the label, and a script that links the two. Value, text, field
 * name, action and read-only state each come from a value set during this render if there is one,
 * otherwise from the parameter binding. prepareForRender clears the set values, so each render
 * starts again from the bindings. getForm supplies a proxy form when there is no enclosing
 * Tapestry Form.
 */
package com.ralsarex.webframework.tapestry.components.form;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.tapestry.IBinding;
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
 * 参数 value、text、fieldName、action、readOnly 由本类读取绑定(.jwc 中 direction="custom"), 子类在渲染中可改设。
 * 非正式参数写在文本框上; 文本框总有属性 parameters(缺省为空), 动作脚本以 getAttribute('parameters')
 * 把它加到弹出页的参数后。
 */
public abstract class PopupField extends BaseFormComponent {

	protected Common common = Common.getInstance();

	private IForm form;
	private String name;

	private String value;
	private String text;
	private String fieldName;
	private String action;
	/**
	 * A Boolean rather than a boolean, so that null can mean not set and defer to the readOnly
	 * binding.
	 */
	private Boolean readOnly;

	/** 值: 本次渲染中 setValue 设的值, 否则为参数 value 绑定的值 */
	public String getValue() {
		return value != null ? value : bound("value");
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getText() {
		return text != null ? text : bound("text");
	}

	public void setText(String text) {
		this.text = text;
	}

	/** 隐藏域名(表单提交的参数名); 未设时子类取表单分配的名称 */
	public String getFieldName() {
		return fieldName != null ? fieldName : bound("fieldName");
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** 点击文本框时执行的脚本 */
	public String getAction() {
		return action != null ? action : bound("action");
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isReadOnly() {
		if (readOnly != null) {
			return readOnly.booleanValue();
		}
		IBinding binding = getBinding("readOnly");
		// No binding means the field is editable.
		return binding != null && binding.getBoolean();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = Boolean.valueOf(readOnly);
	}

	/** 每次渲染前清除上次渲染设的值, 各值重新取自参数绑定 */
	protected void prepareForRender(IRequestCycle cycle) {
		super.prepareForRender(cycle);
		value = null;
		text = null;
		fieldName = null;
		action = null;
		readOnly = null;
	}

	private String bound(String parameter) {
		IBinding binding = getBinding(parameter);
		// An unbound or null-valued parameter gives null, which callers treat as unset; other
		// values are converted with toString.
		Object object = binding == null ? null : binding.getObject();
		return object == null ? null : object.toString();
	}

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
		// Nothing is read back on rewind; the hidden input is submitted as an ordinary request
		// parameter under fieldName.
		if (cycle.isRewinding()) {
			return;
		}
		// Falls back to the component id, so a field with id dept and no fieldName submits dept
		// and shows its label in dept_TEXT.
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
		// Written only when no parameters binding exists, so the action script always finds the
		// attribute.
		if (getBinding("parameters") == null) {
			writer.attribute("parameters", "");
		}
		// The click handler first records fieldName in Wade.popup.field so the pop-up knows which
		// field to fill. A read-only field, or one with no action, gets a disabled box instead.
		if (!isReadOnly() && getAction() != null) {
			writer.attribute("onclick", "Wade.popup.field = '" + fieldName + "'; " + getAction());
		} else {
			writer.attribute("disabled", "disabled");
		}
		renderInformalParameters(writer, cycle);
		writer.closeTag();

		writer.begin("script");
		writer.attribute("type", "text/javascript");
		// Stores the text box name on the hidden element, so script code can reach the label from
		// the value field.
		writer.printRaw("getElement('" + fieldName + "').textName = '" + textName + "';");
		writer.end();
	}

	/** 不在 Tapestry Form 中时用的表单: 元素名为组件 id, 不回绕 */
	private IForm plainForm() {
		// The proxy answers getElementId by naming the component after its id, getName with an
		// empty string, and toString, hashCode and equals by identity. Every other method returns
		// false if it returns boolean, otherwise null.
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
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}
}
