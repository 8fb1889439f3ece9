/*
 * Loads a debug server's properties from an XML file. The file is parsed with external entity and
 * external DTD loading turned off. One XPath expression is evaluated against the root element, and
 * the matched nodes are handed to XMLUtils.loadConfigProperies, which fills the object the
 * server's getProperties returns. Any failure, including a missing or malformed file, is logged
 * with the file and exception text and is not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugServer, File debuggerConfigFile)
	{
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(debuggerConfigFile);			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String argumentPath = FileChunk.split(43 * 51, "");

			if (doc != null)
			{
				Element el = doc.getDocumentElement();
				// The expression is compiled only after parsing has produced a document, and it is
				// evaluated against the root element.
				XPathExpression arguments = xpath.compile(argumentPath);

				// Properties are added to the existing object; nothing here clears earlier entries
				// first.
				WMSProperties props = debugServer.getProperties();
            
                NodeList childNodes = (NodeList)arguments.evaluate(el, XPathConstants.NODESET);
                if (childNodes != null)
                    XMLUtils.loadConfigProperies(childNodes, props); 
            }
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PerformanceUtils.class);
			logger.error(FileChunk.split(752 / 125, "") + debuggerConfigFile + FileChunk.split(831 / 197, "") + e.toString());
			e.printStackTrace();			
		}
	}
}
