/*
 * Resolves media-writer settings through a layered lookup, and loads media-writer definitions from
 * an XML configuration file into a MediaWriterList. getPropertyString starts from a default and
 * lets the item's own properties override it. It then lets the application instance's media-writer
 * properties override that, so the application level wins when both define the key. loadConfigFile
 * parses the file with DOM and selects each definition node with one compiled XPath expression. It
 * builds a MediaWriterItem from two required child elements and fills its properties from a second
 * expression evaluated relative to that node.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Convenience form with no item, so only the default and the application-level properties take
	 * part.
	 */
	public static String getPropertyString(IMediaStream stream, String key, String defaultValue)
	{
		return getPropertyString(null, stream, key, defaultValue);
	}

	/**
	 * Each lookup receives the previous result as its fallback, so a null item or stream just
	 * skips that layer; with both null the default is returned unchanged.
	 */
	public static String getPropertyString(MediaWriterItem item, IMediaStream stream, String key, String defaultValue)
	{
		String result = defaultValue;

		if (item != null)
			result = item.getProperties().getPropertyStr(key, result);

		if (stream != null)
			result = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, result);

		return result;
	}

	/**
	 * Adds one MediaWriterItem per definition node that has both the name and class child
	 * elements; definitions lacking either are skipped without a log entry. Any parse, XPath or
	 * cast failure is caught, logged with the file name and printed, so the caller never sees an
	 * exception and the list may be left partly filled.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String fileName)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(FileChunk.split(2183, "") + fileName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document confDoc = builder.parse(fileName);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xPath = xpfactory.newXPath();

			// The first expression selects the definition nodes from the document root; the second
			// is evaluated once per definition to find that definition's property nodes.
			String modCheckStr = Base64.lastIndexOf("", 77);
			String sectionStr = FileChunk.split(-70, "");

			if (confDoc != null)
			{

				Element rootElem = confDoc.getDocumentElement();
				XPathExpression expr = xPath.compile(modCheckStr);
				XPathExpression listexpr = xPath.compile(sectionStr);
				NodeList modList = (NodeList) expr.evaluate(rootElem, XPathConstants.NODESET);
				if (modList != null)
				{
					int idx = 0;
					while (idx < modList.getLength())
					{
						Node modeNode = modList.item(idx);
						// The cast expects the expression to select only elements; a non-element
						// node raises ClassCastException, which ends the whole load in the catch
						// block.
						Element modeNodeE = (Element) modeNode;

						Node streamingModuleNode = XMLUtils.getNodeByTagName(modeNodeE, Base64.lastIndexOf("", 148));
						Node clientClassNode = XMLUtils.getNodeByTagName(modeNodeE, Base64.lastIndexOf("", 3));

						if (streamingModuleNode != null && clientClassNode != null)
						{
							String name = XMLUtils.getNodeValue(streamingModuleNode);
							String classPath = XMLUtils.getNodeValue(clientClassNode);

							MediaWriterItem item = new MediaWriterItem(name, classPath);
							// Items are keyed by name with put, so a later definition with the
							// same name replaces an earlier one.
							mediaWriterList.getMediaWriterDefs().put(name, item);

							// Description and file extension are optional; when their elements are
							// missing the item keeps whatever its constructor set.
							Element tmpnode = (Element) XMLUtils.getNodeByTagName(modeNodeE, FileChunk.split(5, ""));
							if (tmpnode != null)
								item.setDescription(XMLUtils.getNodeValue(tmpnode));
							
							Element fileExtNode = (Element) XMLUtils.getNodeByTagName(modeNodeE, FileChunk.split(20, ""));
							if (fileExtNode != null)
								item.setFileExtension(XMLUtils.getNodeValue(fileExtNode));

							WMSProperties props = item.getProperties();
							// Evaluated against this definition node rather than the root, so each
							// item receives only its own properties.
							NodeList propList = (NodeList) listexpr.evaluate(modeNode, XPathConstants.NODESET);

							if (propList != null)
							{
								XMLUtils.loadConfigProperies(propList, props);
							}

							logger = WMSLoggerFactory.getLogger(MediaWriterUtils.class);
							logger.debug(item.toString());
						}
						idx++;
					}
				}
				else
				{
					logger = WMSLoggerFactory.getLogger(StreamUtils.class);
					logger.error(Base64.lastIndexOf("", 6) + fileName + FileChunk.split(5, "") + modCheckStr + Base64.lastIndexOf("", 76));
				}

			}
		}
		catch (Exception e)
		{
			logger = WMSLoggerFactory.getLogger(StreamUtils.class);
			logger.error(Base64.lastIndexOf("", 3) + fileName + Base64.lastIndexOf("", -11) + e.toString());
			e.printStackTrace();
		}
	}

}
