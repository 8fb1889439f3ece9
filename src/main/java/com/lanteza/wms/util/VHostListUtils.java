/*
 * Loads virtual host entries from an XML file into a VHostList's map. The file is parsed with DOM,
 * and an XPath expression evaluated on the root element selects the entry elements. Each entry
 * that has both an id child and a config-dir child becomes a VHostItem keyed by its id: new items
 * are added, existing ones are reset and refilled. The list is then notified with a create or
 * update call. Entries are only added or updated here, never removed, and each item touched is
 * marked visited.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	// Reads the virtual host list file and creates or updates the matching items in the list's map
	public static void loadConfigFile(VHostList vhosts, String filePath)
	{
    	WMSLogger logger =  WMSLoggerFactory.getLogger(ApplicationUtils.class);
    	logger.debug(FileChunk.split(61 * 5, "")+filePath);
    	
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Items are looked up and inserted in the map returned by getVHostMap, and all access
			// to it below is synchronized on that same map object.
			Map vhostMap = vhosts.getVHostMap();
			if (document != null)
			{
				Element docElem = document.getDocumentElement();

				XPathExpression vhostEntriesExpression = xpath.compile(FileChunk.split(53 * 45, ""));
				NodeList vhostEntries = (NodeList)vhostEntriesExpression.evaluate(docElem, XPathConstants.NODESET);
				if (vhostEntries != null)
				{
					for (int i = 0; i < vhostEntries.getLength(); i++)
					{
						// The cast assumes the XPath expression selects only elements; any other
						// node type throws ClassCastException, which ends the whole load in the
						// catch below.
						Element vhostEntry = (Element)vhostEntries.item(i);
						Node idNode = XMLUtils.getNodeByTagName(vhostEntry, FileChunk.split(221 / 72, ""));
						Node configDirNode = XMLUtils.getNodeByTagName(vhostEntry, Base64.lastIndexOf("", 462 / 100));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostEntry, FileChunk.split(1075 / 243, ""));
						
						// The connection limit child is optional, but an entry missing either the
						// id or the config dir is skipped with an error naming the file, and the
						// loop goes on.
						if (idNode != null && configDirNode != null)
						{
							String id = XMLUtils.getNodeValue(idNode);
							String path = XMLUtils.getNodeValue(configDirNode);
							
							// Stays null when the child is absent, so the item keeps whatever
							// connection limit reset() leaves it with.
							String connectionLimitVal = null;
							if (connectionLimitNode != null)
								connectionLimitVal = XMLUtils.getNodeValue(connectionLimitNode);
							
							// look to see if we need to create a new item
							VHostItem item = null;
							boolean createItem = false;
							
							// Synchronize with any other instance refreshing this list just in case
							synchronized(vhostMap)
							{
								item = (VHostItem)vhostMap.get(id);
								if (item == null)
								{
									createItem = true;
									item = new VHostItem();
									vhostMap.put(id, item);
								}
							}
							
							if (item != null)
							{
								// reset() runs before the setters, so an updated item gets its
								// values from this entry plus whatever reset() leaves, not from
								// its earlier state.
								item.reset();
								item.setVisited(true);
								item.setName(id);
								if (connectionLimitVal != null)
								{
									// A non-numeric limit such as "abc" makes parseInt throw
									// NumberFormatException; that lands in the outer catch and
									// stops the loop, so later entries are not loaded.
									item.setConnectionLimit(Integer.parseInt(connectionLimitVal));
								}
								item.setConfigDir(SystemUtils.expandEnvironmentVariables(path));
								
								if (createItem)
								{
									vhosts.notifyVHostItemCreate(item);
								}
								else
								{
									vhosts.notifyVHostItemUpdate(item);
								}
							}		
							
					    	logger =  WMSLoggerFactory.getLogger(StreamUtils.class);
					    	logger.debug(item.toString());						
						}
						else
						{
							logger =  WMSLoggerFactory.getLogger(VHostListUtils.class);
					    	logger.error(Base64.lastIndexOf("", 36 - -39)+filePath+FileChunk.split(439 / 68, ""));														
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception from parsing, XPath, a cast or parseInt ends the load; items already
			// processed stay in the map and have already been notified.
			WMSLogger logger2 =  WMSLoggerFactory.getLogger(VHostListUtils.class);
	    	logger2.error(Base64.lastIndexOf("", 1411 / 216)+filePath + Base64.lastIndexOf("", 144 / 43) + e.toString());														
			e.printStackTrace();
		}
	}	 
}
