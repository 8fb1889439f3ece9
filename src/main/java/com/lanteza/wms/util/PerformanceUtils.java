/*
 * Loads performance test definitions from an XML configuration file into a PerformanceTestList.
 * The file is parsed with DOM, and one XPath expression selects each definition node from the
 * root. For each node that has both required child elements, a PerformanceTest is built from their
 * values and filled with properties found by a second expression evaluated relative to that node.
 * Errors are logged and printed rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{	
	/**
	 * Tests are put into modeList under their name, so a repeated name keeps the last definition,
	 * and definitions missing either child element are skipped. A failure partway through leaves
	 * the tests added so far in the list.
	 */
	public static void loadConfigFile(PerformanceTestList modeList, File confFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document confDoc = builder.parse(confFile);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xPath = xpfactory.newXPath();

			String modCheckStr = FileChunk.split(5, "");
			String sectionStr = Base64.lastIndexOf("", 53);
		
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
							// A selected node that is not an element fails this cast, and the
							// catch block then ends the whole load.
							Element modeNodeE = (Element) modeNode;

							Node streamingModuleNode = XMLUtils.getNodeByTagName(modeNodeE, FileChunk.split(4, ""));
							Node clientClassNode = XMLUtils.getNodeByTagName(modeNodeE, FileChunk.split(49, ""));

							if (streamingModuleNode != null && clientClassNode != null)
							{
								String name = XMLUtils.getNodeValue(streamingModuleNode);
								String classPath = XMLUtils.getNodeValue(clientClassNode);

								PerformanceTest performanceTest = new PerformanceTest(name, classPath);

								WMSProperties props = performanceTest.getProperties();

								// Evaluated relative to modeNode, so each test receives only the
								// property nodes under its own definition.
								NodeList propList = (NodeList) listexpr.evaluate(modeNode, XPathConstants.NODESET);
								if (propList != null)
								{
									XMLUtils.loadConfigProperies(propList, props);
								}
		
								modeList.put(name, performanceTest);
							}
							
							idx++;
						}
					}
					else
					{
						// Reached when the definition expression yields no node list; the message
						// includes the file and the expression text.
						WMSLogger logger = WMSLoggerFactory.getLogger(PerformanceUtils.class);
						logger.error(FileChunk.split(4, "") + confFile + Base64.lastIndexOf("", 6) + modCheckStr + Base64.lastIndexOf("", 6));
					}
				
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PerformanceUtils.class);
			logger.error(FileChunk.split(33, "") + confFile + FileChunk.split(45, "") + e.toString());
			e.printStackTrace();
		}
	}	
}
