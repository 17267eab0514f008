/*
 * Loads a flow XML file from the classpath into one row per child of the root element, in file
 * order. Each row holds the element's attributes plus its element name under "tagname". The name
 * is checked for ".." segments before loading. common.error throws on a bad name, and
 * getClassResourceStream throws on a missing resource.
 */
package com.ralsarex.appframework.flow.util;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

/**
 * 流程文件: 类路径上的 XML 资源(如 logicflow/order.xml, pageflow/role.xml)。
 * <p>根元素之下的各子元素依次是流程的节点, 元素名为节点类别(start / step / end), 属性:
 * <ul>
 * <li>id 节点标识(业务流程中对应 TF_F_FLOW_STEP.STEP_ID), name 节点名称;</li>
 * <li>next 后续节点的 id, 多个以逗号分隔; 没有时为文件中的下一个节点(end 节点没有后续);</li>
 * <li>页面流程的步骤另有 page(页面名)、listener(监听方法)、expression(取下一步 id 的表达式, 见
 * {@link FlowHelper})。</li>
 * </ul>
 * 文件名不得含 ".." 段。
 */
public class FlowConfig {

	private static final Common common = Common.getInstance();

	private IDataset stepSet = new DatasetList();

	public FlowConfig(String file) throws Exception {
		// error throws, so loading never runs for a null name or for one with a ".." segment.
		if (file == null || hasParentSegment(file)) {
			common.error("流程文件名 " + file + " 不合法");
		}
		// Relative names are resolved from the classpath root; for example, logicflow/order.xml.
		InputStream in = common.getClassResourceStream(file);
		try {
			Element root = new SAXBuilder().build(in).getRootElement();
			for (Iterator it = root.getChildren().iterator(); it.hasNext();) {
				Element element = (Element) it.next();
				IData step = new DataMap();
				for (Iterator attrs = element.getAttributes().iterator(); attrs.hasNext();) {
					Attribute attribute = (Attribute) attrs.next();
					step.put(attribute.getName(), attribute.getValue());
				}
				// This is written after the attributes, so an attribute named tagname is replaced
				// by the element name.
				step.put("tagname", element.getName());
				stepSet.add(step);
			}
		} finally {
			in.close();
		}
	}

	/** 各节点, 按文件中的顺序: tagname(元素名)和元素的各属性 */
	public IDataset getStepSet() {
		return stepSet;
	}

	private static boolean hasParentSegment(String name) {
		// Splits on both '/' and '\', so "a\..\b" and "a/../b" are both caught. Segments are
		// trimmed, so " .. " counts as well.
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if ("..".equals(parts[i].trim())) {
				return true;
			}
		}
		return false;
	}
}
