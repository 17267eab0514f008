package com.ralsarex.component.util.sso;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * W3C DOM 文档的 XPath 取节点工具。
 */
public class W3CDocumentUtil
{
	/**
	 * 文档中 XPath 表达式 expr 选中的第一个节点, 无则为 null
	 * 
	 * @param document 文档
	 * @param expr XPath 表达式, 前缀由 nsContext 解析
	 * @param nsContext 命名空间
	 */
	public static Node getNodeFromDocument(Document document, String expr, NamespaceContext nsContext)
			throws Exception
	{
		return evaluate(document, expr, nsContext);
	}

	/**
	 * 节点 node 下 XPath 表达式 expr 选中的第一个节点; expr 为空时即 node 本身
	 */
	public static Node processNode(Node node, String expr) throws Exception
	{
		if (node == null || expr == null || "".equals(expr))
			return node;
		return evaluate(node, expr, null);
	}

	private static Node evaluate(Node context, String expr, NamespaceContext nsContext) throws Exception
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (nsContext != null)
			xpath.setNamespaceContext(nsContext);
		return (Node) xpath.evaluate(expr, context, XPathConstants.NODE);
	}
}
