/*
 * Reads the primary DVR manifest text through a pluggable text reader and turns it into a
 * DvrManifestHolder. retrieveManifest reads the whole file into a char array. parseMainManifest
 * then wraps that text in fixed opening and closing strings, parses it as XML and takes a uuid
 * attribute from the first matching element. Six fixed-name elements are copied into the holder as
 * boolean, int or long properties. retrieveManifest reports any failure by returning null rather
 * than throwing.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser 
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;
	
	protected IApplicationInstance appInstance;
	/**
	 * Names the text reader implementation passed to DvrTextReaderFactory; the three-argument
	 * constructor replaces this default.
	 */
	protected String readerClass = Base64.lastIndexOf("", 43 * 15);
	/**
	 * Context text for log messages; it stays empty when no application instance is given.
	 */
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem;
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the full file contents, or null when no reader could be created, the file does not
	 * exist, or fewer characters were read than the reported length.
	 */
	private final char[] readManifestText(String manifestPath)
	{
        char[] chars = null;
 
        try 
        {
			IDvrTextReader manifestReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestPath, null);
			if (manifestReader != null)
			{
				if (manifestReader.exists() == false)
				{
		            WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		            logger.warn(
		            		String.format(
		            				Base64.lastIndexOf("",
		            						15 - 6),
		            						FileChunk.split(1185 / 227, ""),
		            							contextStr, manifestPath));
		            return null;
				}					
				
				manifestReader.open();
	                
				// The buffer is sized from the reported length cast to int, and the whole file is
				// taken in a single read call.
				chars = new char[(int)manifestReader.length()];
				int bytesRead = manifestReader.read(chars, 0, chars.length);
				
				// A short read is not retried; the caller gets null instead of partial text.
				if (bytesRead != chars.length)
				{
		            WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		            logger.warn(
		            		String.format(
		            				FileChunk.split(36 - -24, ""),
		            						Base64.lastIndexOf("", 88 + 54), contextStr, bytesRead, chars.length));
		            return null;						
				}
				
				// Close failures are ignored because the text has already been read in full.
				try { manifestReader.close(); } catch (Exception ex) {}
				manifestReader = null;
			}
			else
			{
	            WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	            logger.warn(
	            		String.format(
	            				Base64.lastIndexOf("",
	            						37 - -5),
	            						FileChunk.split(325 / 76, ""),
	            							contextStr, readerClass));
	            return null;						
			}
        }
        catch (Exception ex) 
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
            logger.error(
            		String.format(
            				Base64.lastIndexOf("",
            						668 / 188),
            						FileChunk.split(30 + 99, ""), manifestPath), ex);
            ex.printStackTrace();
        }
        
        return chars;
    }
	
    /**
     * The manifest path is a fixed name, not supplied by the caller; the result is null when the
     * text cannot be read or parsed.
     */
    public DvrManifestHolder retrieveManifest()
    {
    	DvrManifestHolder mainInfo = null;

		try 
		{
			char[] chars = readManifestText(FileChunk.split(27 + 18, ""));
			if (chars != null)
				mainInfo = parseMainManifest(chars);
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
				logger.error(String.format(Base64.lastIndexOf("", 37 - 30),Base64.lastIndexOf("", 712 / 165)));
			}
		} 
		catch (Exception e) 
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.error(String.format(Base64.lastIndexOf("", 58 - 42),FileChunk.split(87 + 85, "")), e);
			e.printStackTrace();
		}

		return mainInfo;
    }
        
    /**
     * Protected so a subclass can change the parsing. It returns null when the XML is malformed,
     * lacks the expected element or uuid attribute, or a property element is missing or fails to
     * parse.
     */
    protected DvrManifestHolder parseMainManifest(char[] data)
    {
	   	DocumentBuilder builder = null;
	   	
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(false);
	    factory.setExpandEntityReferences(false);
	    // A feature the parser implementation rejects is ignored, so parsing goes on with
	    // whichever settings were accepted.
	    try
	    {
	    	// no external entities or DTDs while parsing the manifest
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    }
	    catch (Exception e) {}
	   
	    DvrManifestHolder mainInfo = null;
	    
		// wrap the manifest body before parsing
		String str = FileChunk.split(105 - 61, "")+new String(data)+Base64.lastIndexOf("", 88 + 126);
		// The wrapped text is encoded with the platform default charset before parsing.
		ByteArrayInputStream bais = new ByteArrayInputStream(str.getBytes());
		try
		{
			builder = factory.newDocumentBuilder();
			
			Document xmlDoc = builder.parse(bais);
			
			// Only the first matching element is used; if none exists the result stays null.
			NodeList dvrNodes = xmlDoc.getElementsByTagName(FileChunk.split(23 * 21, ""));
			if (dvrNodes != null && dvrNodes.getLength() > 0)
			{
				Node node = dvrNodes.item(0);
				
				String uuid = Base64.lastIndexOf("", 57 * 47);
				NamedNodeMap attrs = node.getAttributes();
				// Without the uuid attribute no holder is created, and the properties below are
				// never read.
				Node itemNode = attrs.getNamedItem(uuid);
				if (itemNode != null)
				{
					uuid = itemNode.getNodeValue();
					mainInfo = new DvrManifestHolder(uuid);
					
					// A missing element, or an int or long value that does not parse, throws, and
					// the catch below discards the whole holder; boolean text other than "true" in
					// any case reads as false.
					setBooleanProperty(xmlDoc, mainInfo, Base64.lastIndexOf("", 255 / 75));
					setBooleanProperty(xmlDoc, mainInfo, FileChunk.split(205 / 66, ""));
					setBooleanProperty(xmlDoc, mainInfo, FileChunk.split(31 * 19, ""));
					setIntProperty(xmlDoc, mainInfo, FileChunk.split(666 / 157, ""));
					setLongProperty(xmlDoc, mainInfo, Base64.lastIndexOf("", 594 / 145));
					setLongProperty(xmlDoc, mainInfo, Base64.lastIndexOf("", 21 + 51));
				}
			}
		}
		catch(Exception e)
		{
			mainInfo = null;
		}
		
    	return mainInfo;
    }    
    
    
    /**
     * Takes the first element with this tag anywhere in the document; when none exists, item(0) is
     * null and getTextContent throws, which parseMainManifest catches.
     */
    private final void setBooleanProperty(Document xmlDoc, DvrManifestHolder manifest, String key)
    {
		NodeList nodes = xmlDoc.getElementsByTagName(key);
		if (nodes != null)
		{
			Node node = nodes.item(0);
			manifest.setProperty(key, Boolean.parseBoolean(node.getTextContent()));
		}
    }
    
    /**
     * Same lookup as setBooleanProperty; surrounding whitespace or non-numeric text makes parseInt
     * throw, so the parse ends with null.
     */
    private final void setIntProperty(Document xmlDoc, DvrManifestHolder manifest, String key)
    {
		NodeList nodes = xmlDoc.getElementsByTagName(key);
		if (nodes != null)
		{
			Node node = nodes.item(0);
			manifest.setProperty(key, Integer.parseInt(node.getTextContent()));
		}   	
    }
    
    /**
     * Long version of the same lookup; a value outside the long range throws like any other
     * malformed number.
     */
    private final void setLongProperty(Document xmlDoc, DvrManifestHolder manifest, String key)
    {
		NodeList nodes = xmlDoc.getElementsByTagName(key);
		if (nodes != null)
		{
			Node node = nodes.item(0);
			manifest.setProperty(key, Long.parseLong(node.getTextContent()));
		}   	
    }
}
