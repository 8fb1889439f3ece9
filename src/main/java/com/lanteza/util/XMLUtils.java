/*
 * Reads settings from DOM trees, either by direct child tag name or by an XPath expression
 * compiled on each call. The typed getters fall back to a default when the node or its text is
 * missing or blank. loadConfigProperies turns a list of property elements into typed WMSProperties
 * entries.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	public static Node getNodeByTagName(Node parent, String name)
	{
		// Only direct children are searched, and the first element with a matching name is
		// returned.
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return child;
		}
		return null;
	}

	public static String getNodeValue(Node node)
	{
		// Takes the first child's value: the text for a text child, and null for an element child
		// or an empty element.
		Node child = node.getFirstChild();
		return child == null ? null : child.getNodeValue();
	}

	public static String getNodeValueByTagName(Node parent, String name)
	{
		Node node = getNodeByTagName(parent, name);
		return node == null ? null : getNodeValue(node);
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Node node) throws XPathExpressionException
	{
		return xpath.compile(expression).evaluate(node, XPathConstants.NODE) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Node node) throws XPathExpressionException
	{
		return getXMLPropertyStr(xpath, expression, node, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Node node, String defaultValue) throws XPathExpressionException
	{
		Node propNode = (Node)xpath.compile(expression).evaluate(node, XPathConstants.NODE);
		if (propNode == null)
			return defaultValue;
		String value = getNodeValue(propNode);
		// The text is trimmed, so " 8 " reads as "8"; text of only spaces becomes "", not the
		// default.
		return value == null ? defaultValue : value.trim();
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Node node, int defaultValue) throws XPathExpressionException
	{
		String value = getXMLPropertyStr(xpath, expression, node, null);
		// Blank text falls back to the default, but other non-numeric text makes parseInt throw
		// NumberFormatException.
		return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Node node, boolean defaultValue) throws XPathExpressionException
	{
		String value = getXMLPropertyStr(xpath, expression, node, null);
		// Only "true", in any case, gives true; any other non-blank text gives false, not the
		// default.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	public static void loadConfigProperies(Node parent, String expression, WMSProperties props) throws XPathExpressionException
	{
		// A new XPath is made on each call, and an empty result list adds nothing.
		NodeList propNodes = (NodeList)newXPathFactory().newXPath().compile(expression).evaluate(parent, XPathConstants.NODESET);
		if (propNodes != null)
			loadConfigProperies(propNodes, props);
	}

	// Each node is a property: its Name, Value and Type children (Type one of Boolean, Integer, Long, Double, String)
	public static void loadConfigProperies(NodeList propNodes, WMSProperties props)
	{
		for (int i = 0; i < propNodes.getLength(); i++)
		{
			Node propNode = propNodes.item(i);
			// Skips whitespace text and other non-element nodes found between the property
			// elements.
			if (propNode.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = getNodeValueByTagName(propNode, "Name");
			String value = getNodeValueByTagName(propNode, "Value");
			String type = getNodeValueByTagName(propNode, "Type");
			if (name == null)
				continue;
			name = name.trim();
			// A missing Value becomes "" and a missing Type means String; for Integer, Long or
			// Double an empty value makes valueOf throw, while Boolean gives false.
			value = value == null ? "" : value.trim();
			type = type == null ? "String" : type.trim();
			// Type names match in any case, and an unknown type stores the value as a String.
			if (type.equalsIgnoreCase("Boolean"))
				props.setProperty(name, Boolean.valueOf(value));
			else if (type.equalsIgnoreCase("Integer"))
				props.setProperty(name, Integer.valueOf(value));
			else if (type.equalsIgnoreCase("Long"))
				props.setProperty(name, Long.valueOf(value));
			else if (type.equalsIgnoreCase("Double"))
				props.setProperty(name, Double.valueOf(value));
			else
				props.setProperty(name, value);
		}
	}
}
