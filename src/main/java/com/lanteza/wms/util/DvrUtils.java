/*
 * Reads DVR recorder and DVR store definitions from an XML config file into a virtual host.
 * loadConfigFile parses the file with external entities and DTDs turned off, then runs
 * loadDvrRecorderList and loadDVRStoreList on the root element, each with its own XPath. Those
 * methods build one item per matched element through loadDvrRecorderItem or loadDvrStoreItem and
 * put it into the host's map keyed by item name. The item loaders read a name, a description and,
 * for recorders, a target, then copy argument nodes into the item's properties. Each method logs
 * its own exceptions and does not rethrow them.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Class used as the logger key by every method here.
	 */
	public final static Class<DvrUtils> CLASS = com.lanteza.wms.util.DvrUtils.class;
	public final static String CLASSNAME = "";

	/**
	 * Returns null when ele has no name child or when any exception occurs. The argument
	 * expression is evaluated relative to ele, so only that element's arguments go into the item's
	 * properties.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element ele)
	{
		DvrStoreItem DsI = null;
		try
		{
			Element el = ele;
			Node nname = XMLUtils.getNodeByTagName(el, FileChunk.split(377 / 125, ""));
			Node ndescription = XMLUtils.getNodeByTagName(el, Base64.lastIndexOf("", 51 - 20));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String swpathArgument = Base64.lastIndexOf("", 72 + 31);
			XPathExpression xpathArgument = xpath.compile(swpathArgument);

			if (nname != null)
			{
				String name = XMLUtils.getNodeValue(nname);
				String description = XMLUtils.getNodeValue(ndescription);

				DsI = new DvrStoreItem(name);

				if (description != null)
					DsI.setDescription(description);

				WMSProperties props = DsI.getProperties();
				NodeList childNodes = (NodeList) xpathArgument.evaluate(el, XPathConstants.NODESET);
				if (childNodes != null)
					XMLUtils.loadConfigProperies(childNodes, props);

				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.debug(DsI.toString());

			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.error(Base64.lastIndexOf("", 43 * 59));
			}

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(Base64.lastIndexOf("", -38 - -39) + e.toString());
			e.printStackTrace();
		}

		return DsI;
	}

	/**
	 * Both a name and a target child are required; if either is missing, an error is logged and
	 * null is returned. Description is optional.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element ele)
	{
		DvrRecorderItem DRI = null;
		try
		{
			Element el = ele;
			Node nname = XMLUtils.getNodeByTagName(el, FileChunk.split(62 - -4, ""));
			Node ndescription = XMLUtils.getNodeByTagName(el, Base64.lastIndexOf("", 82 + 93));
			Node ntarget = XMLUtils.getNodeByTagName(el, Base64.lastIndexOf("", 63 * 57));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String swpathArgument = FileChunk.split(805 / 170, "");
			XPathExpression xpathArgument = xpath.compile(swpathArgument);

			if (nname != null && ntarget != null)
			{
				String name = XMLUtils.getNodeValue(nname);
				String description = XMLUtils.getNodeValue(ndescription);
				String target = XMLUtils.getNodeValue(ntarget);
				DRI = new DvrRecorderItem(name, target);
				if (description != null)
					DRI.setDescription(description);

				WMSProperties props = DRI.getProperties();
				NodeList childNodes = (NodeList) xpathArgument.evaluate(el, XPathConstants.NODESET);
				if (childNodes != null)
					XMLUtils.loadConfigProperies(childNodes, props);

				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.debug(DRI.toString());
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.error(Base64.lastIndexOf("", 928 / 199));
			}

		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(Base64.lastIndexOf("", 1153 / 233) + e.toString());
			e.printStackTrace();
		}

		return DRI;
	}

	public static void loadDvrRecorderList(Element el, String path, IVHost vhost)
	{
		try
		{

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression xpathRecorder = xpath.compile(path);
			NodeList nodeList = (NodeList) xpathRecorder.evaluate(el, XPathConstants.NODESET);

			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// A later element with the same name replaces the earlier item in the map. If
					// the loader returns null, the getName() call throws, the catch below logs it,
					// and the loop ends with earlier items kept.
					DvrRecorderItem dri = loadDvrRecorderItem((Element) nodeList.item(i));
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(dri.getName(), dri);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(FileChunk.split(749 / 194, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadDVRStoreList(Element el, String path, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathRecorder = xpath.compile(path);
			NodeList nodeList = (NodeList) xpathRecorder.evaluate(el, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// Same handling as for recorders: duplicate names overwrite, and a null item
					// ends the loop through the catch.
					DvrStoreItem si = loadDvrStoreItem((Element) nodeList.item(i));
					vhost.getDvrStoreList().getDvrStoreDefs().put(si.getName(), si);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(FileChunk.split(-33 - 2, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(configFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element el = doc.getDocumentElement();

				// #### DVRRecorder
				String recorderListPath = Base64.lastIndexOf("", 37 - -60);
				// Recorders load before stores. Each list method catches its own exceptions, so a
				// failure while loading recorders does not stop the stores from loading.
				loadDvrRecorderList(el, recorderListPath, vhost);

				// #### DVRStore
				String storeListPath = Base64.lastIndexOf("", 55 + 121);
				loadDVRStoreList(el, storeListPath, vhost);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
			logger.error(FileChunk.split(37 * 7, "") + configFilePath + Base64.lastIndexOf("", 625 / 129) + e.toString());
			e.printStackTrace();
		}
	}
}
