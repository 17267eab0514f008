/*
 * Parses an XML classpath resource once at construction and answers lookups by walking
 * slash-separated child names down from the root. getProperty follows one path to a single
 * element's trimmed text, and getProperties fans out over every child at a "*" step. getDataset
 * and getElements turn child elements or XPath matches into rows. Each walk stops at the first
 * missing name and reports absence rather than failing.
 */
package com.ralsarex.appframework.config;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

/**
 * XML 配置文件(类路径资源)。路径形如 "project/name", 从根元素之下逐级取子元素;
 * 其中一级可为 "*", 表示该级的所有子元素。
 */
public class XMLConfig {

	private Element root;

	public XMLConfig(String file) throws Exception {
		InputStream in = openResource(file);
		if (in == null) {
			throw new IllegalArgumentException("config file not found: " + file);
		}
		try {
			Document document = new SAXBuilder().build(in);
			root = document.getRootElement();
		} finally {
			in.close();
		}
	}

	/**
	 * Tries the thread's context class loader first, then the loader of this class. Returns null
	 * when neither finds the resource. TEXTConfig also uses this lookup.
	 */
	static InputStream openResource(String file) {
		// Class loader resource names take no leading slash, so one is stripped.
		String name = file.startsWith("/") ? file.substring(1) : file;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = loader == null ? null : loader.getResourceAsStream(name);
		return in != null ? in : XMLConfig.class.getClassLoader().getResourceAsStream(name);
	}

	public Element getChild(String name) {
		return root.getChild(name);
	}

	/** 路径所指元素的文本; 路径不存在时为 null */
	public String getProperty(String path) {
		Element element = root;
		// The root element is not part of the path: "project/name" reads root, then project, then
		// name. Where siblings share a name, getChild takes the first one.
		String[] names = path.split("/");
		for (int i = 0; i < names.length && element != null; i++) {
			element = element.getChild(names[i]);
		}
		// Surrounding whitespace is removed from the text.
		return element == null ? null : element.getTextTrim();
	}

	/** 路径中 "*" 一级的各子元素名 -> 其下剩余路径所指元素的文本 */
	public IData getProperties(String path) {
		IData result = new DataMap();
		int star = path.indexOf('*');
		String head = star > 0 ? path.substring(0, star - 1) : "";
		String tail = path.substring(star + 1);
		Element parent = root;
		if (head.length() > 0) {
			String[] names = head.split("/");
			for (int i = 0; i < names.length && parent != null; i++) {
				parent = parent.getChild(names[i]);
			}
		}
		if (parent == null) {
			return result;
		}
		for (Iterator it = parent.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			Element target = child;
			// The tail's leading slash is skipped. A tail of "" or "/" means each child's own text
			// is taken.
			String[] names = tail.length() > 1 ? tail.substring(1).split("/") : new String[0];
			for (int i = 0; i < names.length && target != null; i++) {
				target = target.getChild(names[i]);
			}
			if (target != null) {
				// Entries are keyed by element name, so a later sibling with the same name
				// overwrites an earlier one.
				result.put(child.getName(), target.getTextTrim());
			}
		}
		return result;
	}

	/** 路径所指元素的各子元素; type 为 "ATTRIBUTE" 时每行是子元素的属性, 否则是 名称 -> 文本 */
	public IDataset getDataset(String path, String type) {
		Element element = root;
		String[] names = path.split("/");
		for (int i = 0; i < names.length && element != null; i++) {
			element = element.getChild(names[i]);
		}
		if (element == null) {
			// A missing path gives null here, whereas getProperties returns an empty map.
			return null;
		}
		IDataset dataset = new DatasetList();
		for (Iterator it = element.getChildren().iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			// Any other type value, null included, gives one single-entry row per child.
			if ("ATTRIBUTE".equals(type)) {
				dataset.add(attributes(child));
			} else {
				IData data = new DataMap();
				data.put(child.getName(), child.getTextTrim());
				dataset.add(data);
			}
		}
		return dataset;
	}

	/** XPath (相对根元素) 选中的元素, 每行是元素的属性 */
	public IDataset getElements(String xpath) throws Exception {
		// The XPath is evaluated with the root element as context. Matches that are not elements,
		// such as attributes or text, are skipped.
		List nodes = XPath.selectNodes(root, xpath);
		IDataset dataset = new DatasetList();
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Object node = it.next();
			if (node instanceof Element) {
				dataset.add(attributes((Element) node));
			}
		}
		return dataset;
	}

	/**
	 * Maps attribute names to values for one element; child elements and text are ignored.
	 */
	private static IData attributes(Element element) {
		IData data = new DataMap();
		for (Iterator it = element.getAttributes().iterator(); it.hasNext();) {
			Attribute attribute = (Attribute) it.next();
			data.put(attribute.getName(), attribute.getValue());
		}
		return data;
	}
}
