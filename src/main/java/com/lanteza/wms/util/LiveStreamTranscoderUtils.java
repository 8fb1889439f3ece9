/*
 * Loads live stream transcoder definitions from an XML configuration file into a virtual host's
 * transcoder list. loadConfigFile parses the file and passes the document root and a fixed XPath
 * to loadLiveStreamTranscoderList. That method first sets the list's maximum number of concurrent
 * transcodes from the configuration. It then builds a LiveStreamTranscoderItem from each matching
 * element through loadLiveStreamTranscoderItem and stores every non-null result under its name.
 * Each method logs its own exceptions and prints the stack trace rather than rethrowing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Requires the name and base-class children. Without them it logs an error and returns null,
	 * which the list loader skips. The description is applied only when present, and properties
	 * are read from the nodes selected by a fixed XPath.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element item)
	{
		LiveStreamTranscoderItem lt = null;
		
		try
		{
			Element itemNode = item;
			Node nameNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", 663 / 109));
			Node descriptionNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", 5 * 37));
			Node baseClassNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", -40 - -46));
			Node videoDecoderNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", -38 - 59));
			Node audioDecoderNode = XMLUtils.getNodeByTagName(itemNode, Base64.lastIndexOf("", -6 - 57));
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			// Compiled per item; evaluated below against itemNode.
			XPathExpression xPathExpressionProperties = xPath.compile(Base64.lastIndexOf("", 5 * 53));
			
			if (nameNode != null && baseClassNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);
				
				// The item exists from this point on, so a later exception, for example during
				// XPath evaluation, returns a partly built item rather than null.
				lt = new LiveStreamTranscoderItem(name, baseClass);
				
				if(description != null)
					lt.setDescription(description);

				WMSProperties adproperties = lt.getProperties();
				
				NodeList propertyNodes = (NodeList) xPathExpressionProperties.evaluate(itemNode, XPathConstants.NODESET);
				if (propertyNodes != null)
				{
					XMLUtils.loadConfigProperies(propertyNodes, adproperties);
				}
				
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
				logger.debug(lt.toString());
			}
			else
			{
                WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
                logger.error(Base64.lastIndexOf("", 36 - 10));
			}
		}
		catch (Exception e)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
            logger.error(Base64.lastIndexOf("", -52 - -18) + e.toString());
			e.printStackTrace();
		}
		
		return lt;
	}
	
	/**
	 * Reads the list-wide setting before the item elements, so it is already in effect if loading
	 * the items later throws.
	 */
	public static void loadLiveStreamTranscoderList(Element parent, String xpath, IVHost vhost)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			XPathExpression expression = xPath.compile(xpath);
			LiveStreamTranscoderList list = vhost.getLiveStreamTranscoderList();
			// Reads an integer at a fixed XPath under parent and passes the list's current maximum
			// as the last argument, so the existing value is offered when the setting has to fall
			// back.
			list.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf("", 7 * 15), parent, list.getMaximumConcurrentTranscodes()));		
			
			NodeList tNodes = (NodeList) expression.evaluate(parent, XPathConstants.NODESET);
			
			if (tNodes != null)
			{
				for (int i = 0; i < tNodes.getLength(); i++)
				{
					// Every selected node is cast to Element. A node of another kind throws, which
					// ends the loop, and transcoders already stored are kept.
					LiveStreamTranscoderItem lt = loadLiveStreamTranscoderItem(vhost, (Element) tNodes.item(i));
					// A null result means the element lacked a name or base class, so it is left
					// out of the map. Because the map is keyed by name, a later duplicate replaces
					// the earlier definition.
					if (lt != null)
						list.getLiveStreamTranscoderDefs().put(lt.getName(), lt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(Base64.lastIndexOf("", 37 - 6) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file with external entities and external DTD loading switched off. It then loads
	 * transcoders from the elements a fixed XPath selects under the document root.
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
			// parse(String) interprets filename as a URI.
			Document doc = xmlBuild.parse(filename);
			
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			
			if (doc != null)
			{
				loadLiveStreamTranscoderList(doc.getDocumentElement(), Base64.lastIndexOf("", 100 + 60), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(FileChunk.split(-8 - 61, "") + filename + Base64.lastIndexOf("", -51 - -59) + e.toString());
			e.printStackTrace();
		}
	}
}
