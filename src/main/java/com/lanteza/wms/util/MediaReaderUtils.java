/*
 * Loads media reader definitions from an XML file into a MediaReaderList. loadConfigFile parses
 * the file, selects reader elements with one XPath, and for each element that has both a name and
 * a class child creates a MediaReaderItem, registers it under that name, then fills in optional
 * description, file extension, content type and properties. Failures are logged rather than
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{

	public MediaReaderUtils()
	{
	}
	
	/**
	 * Elements lacking the name or class child are skipped without logging. Because an item is
	 * registered before its optional fields are set, an exception while reading them leaves a
	 * partly filled item in the list and stops the loop through the outer catch.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(4-17, "") + configFileName);
		try
		{
			// External general and parameter entities are turned off before the builder is
			// created, so they apply to this parse.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(configFileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String mediaReaderListPath = FileChunk.split(-49 - -27, "");
			String mediaReaderPropertiesPath = FileChunk.split(36-17, "");

			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();

				XPathExpression mediaReaderListExp = xpath.compile(mediaReaderListPath);
				// Compiled once and evaluated relative to each reader node, so every item receives
				// only its own properties.
				XPathExpression mediaReaderPropsExp = xpath.compile(mediaReaderPropertiesPath);

				NodeList mediaReaders = (NodeList)mediaReaderListExp.evaluate(docElement, XPathConstants.NODESET);
				// When the list expression yields no node set, an error naming the file and the
				// path is logged and nothing is loaded.
				if (mediaReaders != null)
				{
					for(int i=0;i<mediaReaders.getLength();i++)
					{		
						Node mediaReaderNode = mediaReaders.item(i);
						// The cast requires every matched node to be an element; anything else
						// throws ClassCastException.
						Element mediaReaderElement = (Element)mediaReaderNode;
						Node mediaReaderNameNode = XMLUtils.getNodeByTagName(mediaReaderElement, Base64.lastIndexOf("", 43-24));
						Node mediaReaderClassNode = XMLUtils.getNodeByTagName(mediaReaderElement, FileChunk.split(49*53, ""));

						if(mediaReaderNameNode != null && mediaReaderClassNode != null)
						{
							String mediaReaderName = XMLUtils.getNodeValue(mediaReaderNameNode);
							String mediaReaderClass = XMLUtils.getNodeValue(mediaReaderClassNode);
							
							MediaReaderItem mediaReaderItem = new MediaReaderItem(mediaReaderName, mediaReaderClass);
							
							// A later element with the same name is stored under the same key as
							// an earlier one.
							mediaReaderList.getMediaReaderDefs().put(mediaReaderName, mediaReaderItem);
							
							Element nameElement = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, FileChunk.split(689/163, ""));
							if (nameElement != null)
								mediaReaderItem.setDescription(XMLUtils.getNodeValue(nameElement));

							Element fileExtElement = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, Base64.lastIndexOf("", 57*9));
							if (fileExtElement  != null)
								mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(fileExtElement));

							Element contentTypeElement = (Element)XMLUtils.getNodeByTagName(mediaReaderElement, Base64.lastIndexOf("", 1274/185));
							if (contentTypeElement  != null)
							{
								String contentType = XMLUtils.getNodeValue(contentTypeElement);
								// Content type defaults to 1 and becomes 2 only when the text
								// matches the configured value ignoring case; any other text, such
								// as an unrecognized word, keeps 1.
								int contentTypeVal = 1;
								
								if (contentType.equalsIgnoreCase(FileChunk.split(460/129, "")))
									contentTypeVal = 2; 									
								
								mediaReaderItem.setContentType(contentTypeVal);
							}
								
							WMSProperties props = mediaReaderItem.getProperties();
							NodeList propNodeList = (NodeList)mediaReaderPropsExp.evaluate(mediaReaderNode, XPathConstants.NODESET);
							if (propNodeList != null)
								XMLUtils.loadConfigProperies(propNodeList, props);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(-57-2, "") + configFileName + FileChunk.split(1025/195, "") + mediaReaderListPath + Base64.lastIndexOf("", 63*49));
			}
		}
		catch (Exception e)
		{
			// Parse, XPath and cast errors all end here; readers registered before the failure
			// remain in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.split(620/113, "") + configFileName + Base64.lastIndexOf("", 35*23) + e.toString());
			e.printStackTrace();
		}
	}
}
