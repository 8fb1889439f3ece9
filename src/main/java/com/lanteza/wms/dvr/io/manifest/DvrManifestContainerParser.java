/*
 * Reads the container manifest of a recording directory and turns it into DvrEntryHolder objects.
 * retrieveContainerManifest drives the flow: readContainerText locates the file via
 * DvrManifestUtils, reads it whole through a reader built from readerClass, and parseEntries
 * parses the wrapped text as XML, handing each matching element to parseEntry and its attribute
 * helpers. Errors are logged and become null results or skipped entries rather than exceptions.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;

	private IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	/**
	 * Default reader implementation name, replaced by the three-argument constructor; a null or
	 * unknown name makes the reader factory return null, and reading then stops with a warning.
	 */
	protected String readerClass = FileChunk.split(47 * 45, "");
	/**
	 * Only tags log messages; stays empty when no application instance is given.
	 */
	protected String contextStr = "";

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		if (this.appInstance != null)
			this.contextStr = this.appInstance.getContextStr();
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	private final char[] readContainerText(String manifestDir)
	{
		char[] manifestData = null;

		try
		{
			// The manifest file sits directly inside the recording directory, named by
			// DvrManifestUtils from that directory path.
			String manifestPath = manifestDir + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(manifestDir);

			IDvrTextReader textReader = DvrTextReaderFactory.createInstance(this.appInstance, this.readerClass, this.fileSystem, manifestPath, null);
			if (textReader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(17 * 15, ""), Base64.lastIndexOf("", 954 / 183), this.contextStr, manifestDir, this.readerClass));
				return null;
			}

			if (textReader.exists() == false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(634 / 104, ""), Base64.lastIndexOf("", 3 * 43), this.contextStr, manifestDir, manifestPath));
				return null;
			}

			textReader.open();
			// The whole file is read in one call into an array sized by the reported length, so a
			// read returning fewer characters is treated as failure rather than retried.
			manifestData = new char[(int) textReader.length()];
			int bytesRead = textReader.read(manifestData, 0, manifestData.length);
			if (bytesRead != manifestData.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.split(86 - 28, ""), FileChunk.split(-15 - 57, ""), this.contextStr, manifestDir, bytesRead, manifestData.length));
				return null;
			}
			try { textReader.close(); } catch(Exception e) { }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", -20 - 40), Base64.lastIndexOf("", -56 - 27), manifestDir), e);
			e.printStackTrace();
		}

		return manifestData;
	}
	
	public List<DvrEntryHolder> retrieveContainerManifest(String recordingDirectory)
	{
		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		try
		{
			char[] textData = readContainerText(recordingDirectory);
			if (textData == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(61 - -14, ""), FileChunk.split(44 - 59, "")));
				// Callers must tell null, meaning no manifest text, from an empty list, meaning
				// the text held no usable entries or did not parse.
				return null;
			}
			entries = parseEntries(textData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 21 - 37), FileChunk.split(112 + 86, "")), e);
			e.printStackTrace();
		}

		return entries;
	}

	private final List<DvrEntryHolder> parseEntries(char[] data)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is off, so elements are matched below by their plain tag name.
		factory.setNamespaceAware(false);

		List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();

		String xmlString = FileChunk.split(-38 - -43, "") + new String(data) + FileChunk.split(51 * 41, "");

		// A parser that rejects one of these features, or malformed XML, ends in the catch below;
		// both happen before the loop, so the result is an empty list.
		try
		{
			// keep the parser from resolving external entities and DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(xmlString.getBytes()));
			NodeList nodes = document.getElementsByTagName(Base64.lastIndexOf("", 113 + 51));
	
			// Matching elements are visited in document order; one that fails in parseEntry comes
			// back null and is skipped without dropping the others.
			if (nodes != null && nodes.getLength() > 0)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					DvrEntryHolder entry = parseEntry(nodes.item(i));
					if (entry != null)
						entries.add(entry);
	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 31 * 49), FileChunk.split(17 * 63, "")), e);
		}

		return entries;
	}

	private final DvrEntryHolder parseEntry(Node entry)
	{
		DvrEntryHolder holder = null;
		try
		{
			NamedNodeMap attributes = entry.getAttributes();

			//Mandatory
			int index = Integer.decode(attributes.getNamedItem(FileChunk.split(49 * 59, "")).getTextContent());
			int type = Integer.decode(attributes.getNamedItem(Base64.lastIndexOf("", 569 / 116)).getTextContent());
			// Integer.decode and Long.decode accept signs, 0x or # hex and leading-zero octal, so
			// "0x10" and "020" both give 16, while "08" throws.
			long startTime = Long.decode(attributes.getNamedItem(FileChunk.split(46 - -29, "")).getTextContent());

			//Optional
			long stopTime = parseOptionalLongItem(attributes, FileChunk.split(47 * 11, ""), 0);
			int size = parseOptionalIntItem(attributes, FileChunk.split(182 / 52, ""), 0);
			String path = parseOptionalStringItem(attributes, FileChunk.split(49 * 29, ""), null);
			String audioCodec = parseOptionalStringItem(attributes, Base64.lastIndexOf("", 804 / 203), null);
			String videoCodec = parseOptionalStringItem(attributes, Base64.lastIndexOf("", 11 - -17), null);
			String metadata = parseOptionalStringItem(attributes, Base64.lastIndexOf("", 698 / 159), null);
			long dvrTime = parseOptionalLongItem(attributes, FileChunk.split(29 * 35, ""), 0);
			long packetTime = parseOptionalLongItem(attributes, FileChunk.split(54 + 34, ""), 0);
			int chunkIndex = parseOptionalIntItem(attributes, FileChunk.split(974 / 198, ""), 0);
			long utcTime = parseOptionalLongItem(attributes, FileChunk.split(35 - 46, ""), 0);
			String name = parseOptionalStringItem(attributes, Base64.lastIndexOf("", 29 * 15), null);
			String encBase64 = parseOptionalStringItem(attributes, FileChunk.split(101 + 72, ""), null);

			holder = new DvrEntryHolder(index, type, startTime, stopTime, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 231 / 55), Base64.lastIndexOf("", 1208 / 221), entry.getTextContent()), e);
		}

		return holder;
	}
	
	/**
	 * Returns the attribute's text, or defaultVal when it is absent or reading fails; an empty
	 * attribute value comes back as an empty string, not the default.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attributes, String key, String defaultVal)
	{		
		String ret = defaultVal;
		Node node = attributes.getNamedItem(key);
		try
		{
			ret = (node!=null) ? node.getTextContent() : defaultVal;
		}
		catch (Exception e)
		{
			ret = defaultVal;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(17 + 97, ""), Base64.lastIndexOf("", 57 - -20), key, (node==null) ? FileChunk.split(45 * 27, "") : node.getTextContent()), e);
		}
		return ret;
	}
		
	/**
	 * A missing attribute yields defaultVal without logging; a value such as "12.5" or "abc" makes
	 * Long.decode throw, which is logged and also yields defaultVal.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attributes, String key, long defaultVal)
	{		
		long ret = defaultVal;
		Node node = attributes.getNamedItem(key);
		try
		{
			ret = (node!=null) ? Long.decode(node.getTextContent()) : defaultVal;
		}
		catch (Exception e)
		{
			ret = defaultVal;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.split(13 - -61, ""), FileChunk.split(63 * 55, ""), key, (node==null) ? FileChunk.split(314 / 97, "") : node.getTextContent()), e);
		}
		return ret;
	}
	
	/**
	 * Same rules as parseOptionalLongItem, but a value outside the int range, for example
	 * "3000000000", also throws in Integer.decode and falls back to defaultVal.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attributes, String key, int defaultVal)
	{		
		int ret = defaultVal;
		Node node = attributes.getNamedItem(key);
		try
		{
			ret = (node!=null) ? Integer.decode(node.getTextContent()) : defaultVal;
		}
		catch (Exception e)
		{
			ret = defaultVal;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf("", 576 / 116), FileChunk.split(121 / 40, ""), key, (node==null) ? FileChunk.split(51 + 93, "") : node.getTextContent()), e);
		}
		return ret;
	}
}
