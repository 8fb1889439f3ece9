/*
 * Loads live stream packetizer definitions from an XML configuration file into a virtual host's
 * packetizer definition map. loadConfigFile parses the file and passes the document root and a
 * fixed XPath to loadLiveStreamPacketizerList. That method builds a LiveStreamPacketizerItem from
 * each matching element through loadLiveStreamPacketizerItem and stores it under its name. The
 * item loader also reads a description, player and receiver class names, a repeater flag and a
 * block of properties. Each method catches its own exceptions, logs them and prints the stack
 * trace instead of rethrowing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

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

public class LiveStreamPacketizerUtils
{
	/**
	 * The name and base-class children are required. If either is missing, an error is logged and
	 * null is returned. Every other child is optional and is applied only when its value is
	 * non-null.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element item)
	{
		LiveStreamPacketizerItem lr = null;
		
		try
		{
			Element itemNode = item;
			Node nameNode = XMLUtils.getNodeByTagName(itemNode, FileChunk.split(115 - 105, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", -42 - -52));
			Node baseClassNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", 31 * 15));
			Node repeaterNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", 741 / 196));
			Node liveRepeaterPlayerClassNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", 15 - 7));
			Node liveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(itemNode, FileChunk.split(41 * 13, ""));
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			// Compiled once per item and evaluated against itemNode to collect the property nodes
			// that fill the item's properties.
			XPathExpression xPathExpressionProperties = xPath.compile(FileChunk.split(-53 - 49, ""));
			
			if (nameNode != null && baseClassNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String liveRepeaterPlayerClass = XMLUtils.getNodeValue(liveRepeaterPlayerClassNode);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(liveRepeaterReceiverClassNode);
				
				// The item is created before any optional setter runs, so the setters only change
				// values set by the constructor.
				lr = new LiveStreamPacketizerItem(name, baseClass);
				if(liveRepeaterPlayerClass != null)
					lr.setLiveRepeaterPlayerClass(liveRepeaterPlayerClass);
				
				if(liveRepeaterReceiverClass != null)
					lr.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);
				
				if(repeater != null)
					lr.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
				
				if(description != null)
					lr.setDescription(description);
				
				// The properties object belongs to the item. loadConfigProperies adds entries to
				// it, and nothing is assigned back to the item.
				WMSProperties adproperties = lr.getProperties();
				
				NodeList propertyNodes = (NodeList) xPathExpressionProperties.evaluate(itemNode, XPathConstants.NODESET);
				if (propertyNodes != null)
				{
					XMLUtils.loadConfigProperies(propertyNodes, adproperties);
				}
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.debug(lr.toString());
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.error(Base64.lastIndexOf("", 31 + 37));
			}
		}
		catch (Exception e)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
            logger.error(FileChunk.split(550 / 83, "") + e.toString());
			e.printStackTrace();
		}
		
		return lr;
	}
	
	/**
	 * The caller's XPath is evaluated relative to parent. Items are stored only in a name-keyed
	 * map, so document order is not kept, and a duplicate name replaces the earlier entry.
	 */
	public static void loadLiveStreamPacketizerList(Element parent, String xpath, IVHost vhost)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			XPathExpression expression = xPath.compile(xpath);
			NodeList tNodes = (NodeList) expression.evaluate(parent, XPathConstants.NODESET);
			
			if (tNodes != null)
			{
				for (int i = 0; i < tNodes.getLength(); i++)
				{
					// Every selected node is cast to Element. A node of another kind throws, the
					// catch below ends the loop, and items stored before it stay in the map.
					LiveStreamPacketizerItem lr = loadLiveStreamPacketizerItem((Element) tNodes.item(i));
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(lr.getName(), lr);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(FileChunk.split(281 / 93, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A fixed XPath, applied from the document root, selects the packetizer elements.
	 */
	public static void loadConfigFile(IVHost vhost, String filename)
	{
		try
		{
			DocumentBuilderFactory xmlFact = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing the config
			xmlFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder xmlBuild = xmlFact.newDocumentBuilder();
			// parse(String) takes a URI, so filename has to be resolvable as one.
			Document doc = xmlBuild.parse(filename);
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			if (doc != null)
			{
				loadLiveStreamPacketizerList(doc.getDocumentElement(), FileChunk.split(47 * 17, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(FileChunk.split(37 * 57, "") + filename + FileChunk.split(1096 / 174, "") + e.toString());
			e.printStackTrace();
		}
	}
}
