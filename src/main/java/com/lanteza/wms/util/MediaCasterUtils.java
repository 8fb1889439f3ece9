/*
 * Resolves alias files in an application's stream storage folder into stream names, and loads
 * media caster settings from an XML file into a virtual host. The three alias handlers share one
 * pattern: when the lower-cased name ends with a given suffix, they open that file under the
 * storage path, confirm through isInsideFolder that it lies beneath that path, and return the
 * first line the read loop accepts, otherwise the input unchanged. loadConfigFile parses the
 * document, updates the vhost's MediaCasterSettings, then passes the root element to
 * loadMediaCasterList, which builds items through loadMediaCaster and stores them by name. Errors
 * are logged, never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	public MediaCasterUtils()
	{
	}

	/**
	 * Returns true when some ancestor directory of file equals folder, comparing canonical paths
	 * so that parent-directory segments and symbolic links are resolved first; a name that climbs
	 * out of the folder therefore yields false. Only the parents are compared, so passing the
	 * folder itself gives false. A null folder is replaced by an empty path before canonicalizing,
	 * and IOException from canonicalization reaches the caller.
	 */
	private static boolean isInsideFolder(String folder, File file) throws IOException
	{
		File base = new File(folder == null ? "" : folder).getCanonicalFile();
		File current = file.getCanonicalFile().getParentFile();
		// getParentFile returns null above the root, which ends the walk.
		while (current != null)
		{
			if (current.equals(base))
				return true;
			current = current.getParentFile();
		}
		return false;
	}
	
	/**
	 * Returns playItem unchanged unless it ends with the suffix and names an existing file under
	 * the stream storage path; then the first accepted line of that file, trimmed, is returned. A
	 * null playItem makes toLowerCase throw, which the catch logs, and null is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String playItem)
	{
		String streamName = playItem;
		
		BufferedReader in = null;
		try
		{
			String vfs = null;
		
			// Lower-casing first makes the suffix check case-insensitive, while the original
			// spelling is still used to build the path.
			String lc = playItem.toLowerCase();
			
			if (lc.endsWith(FileChunk.split(424/62, "")))
			{
				vfs = appInstance.getStreamStoragePath();
				// The path is plain string concatenation with no normalization, so isInsideFolder
				// is what stops a name such as one with parent-directory segments from reading
				// outside the storage folder.
				String playAliasFullPath = vfs+""+streamName;
				
				File playAliasFile = new File(playAliasFullPath);
				// If the file is missing or lies outside the folder, nothing is read and the input
				// name is returned.
				if (playAliasFile.exists() && isInsideFolder(vfs, playAliasFile))
				{
					in = new BufferedReader(new FileReader(playAliasFile));
					String line = null;
					boolean bSetFileName = false;
					// Each line is trimmed; lines rejected by the skip test or empty after
					// trimming are passed over, and the first remaining line becomes the result
					// and ends the loop.
					while((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length()==0)
							continue;
						streamName = line;
						bSetFileName = true;
						break;
					}
					// Closing and nulling here means the cleanup block after the catch only acts
					// when an exception struck while the reader was open.
					in.close();
					in = null;
					
					// No usable line: the warning records the item and full path, and the result
					// stays the original name.
					if (!bSetFileName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.split(53*33, "") + playItem + Base64.lastIndexOf("", 17*45) + playAliasFullPath);
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(5*13, "") + playItem + FileChunk.split(875/158, "") + e2.toString());
		}

		// Closes a reader left open by an exception thrown between opening and the normal close.
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 41*9) + playItem + FileChunk.split(-58-47, "") + e2.toString());
			}
			in = null;
		}
		
		return streamName;
	}

	/**
	 * Same steps as handlePlayAliasFile, with its own suffix; returns streamName unchanged unless
	 * a matching alias file inside the storage path supplies a first accepted line.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String resolvedName = streamName;

		BufferedReader in = null;
		try
		{
			String vfs = null;
		
			String lc = streamName.toLowerCase();
			
			// Only names ending with this suffix are treated as alias files.
			if (lc.endsWith(FileChunk.split(339/69, "")))
			{
				vfs = appInstance.getStreamStoragePath();
				String playAliasFullPath = vfs+""+streamName;
				
				File playAliasFile = new File(playAliasFullPath);
				if (playAliasFile.exists() && isInsideFolder(vfs, playAliasFile))
				{
					in = new BufferedReader(new FileReader(playAliasFile));
					String line = null;
					boolean bSetFileName = false;
					while((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length()==0)
							continue;
						resolvedName = line;
						bSetFileName = true;
						break;
					}
					in.close();
					in = null;
					
					if (!bSetFileName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.split(771/252, "") + streamName + Base64.lastIndexOf("", 25*37) + playAliasFullPath);
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 27 - -4) + streamName + Base64.lastIndexOf("", -45-50) + e2.toString());
		}

		// Closes a reader left open by an exception during reading.
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 10+121) + streamName + Base64.lastIndexOf("", 853/134) + e2.toString());
			}
			in = null;
		}
		
		return resolvedName;
	}
	
	/**
	 * Same steps as handlePlayAliasFile, with its own suffix and log messages.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String resolvedName = streamName;

		BufferedReader in = null;
		try
		{
			String vfs = null;
		
			String lc = streamName.toLowerCase();
			
			// Only names ending with this suffix are treated as alias files.
			if (lc.endsWith(FileChunk.split(63*57, "")))
			{
				vfs = appInstance.getStreamStoragePath();
				String playAliasFullPath = vfs+""+streamName;
				
				File playAliasFile = new File(playAliasFullPath);
				if (playAliasFile.exists() && isInsideFolder(vfs, playAliasFile))
				{
					in = new BufferedReader(new FileReader(playAliasFile));
					String line = null;
					boolean bSetFileName = false;
					while((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length()==0)
							continue;
						resolvedName = line;
						bSetFileName = true;
						break;
					}
					in.close();
					in = null;
					
					if (!bSetFileName)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.lastIndexOf("", 43*3) + streamName + FileChunk.split(8 - -2, "") + playAliasFullPath);
				}
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(545/105, "") + streamName + FileChunk.split(92-74, "") + e2.toString());
		}

		// Closes a reader left open by an exception during reading.
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 849/150) + streamName + Base64.lastIndexOf("", 99+98) + e2.toString());
			}
			in = null;
		}
		
		return resolvedName;
	}
	

	/**
	 * Returns a populated MediaCasterItem, or null when any of the three required children is
	 * missing or an exception escapes the inner handlers. Optional values are applied after
	 * construction, so a bad optional value never prevents the item from being returned.
	 */
	public static MediaCasterItem loadMediaCaster(Element elem)
	{
		MediaCasterItem mediaCasterItem = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf("", 2-63));
			Node sourceNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf("", -60-58));
			Node targetNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf("", 54+42));
			
			Node timeoutNode = XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf("", 55-58));
			Node keepAliveNode = XMLUtils.getNodeByTagName(elem, FileChunk.split(27*55, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Compiled once per call and evaluated later relative to elem, selecting the property
			// nodes for this item only.
			XPathExpression configExp = xpath.compile(Base64.lastIndexOf("", -29 - -62));

			// All three children are required; with any missing an error is logged and null is
			// returned.
			if(nameNode != null && sourceNode != null && targetNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String source = XMLUtils.getNodeValue(sourceNode);
				String target = XMLUtils.getNodeValue(targetNode);
				mediaCasterItem = new MediaCasterItem(name, source, target);

				if (timeoutNode != null)
				{
					String connectionTimeoutStr = XMLUtils.getNodeValue(timeoutNode);
					try
					{
						// A non-numeric value such as "abc" throws NumberFormatException, which is
						// logged and leaves the item's timeout as constructed.
						int connectionTimeout = Integer.parseInt(connectionTimeoutStr);
						mediaCasterItem.setConnectionTimeout(connectionTimeout);
					}
					catch (Exception e2)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(7+80, "") + e2.toString());
					}
				}

				if (keepAliveNode != null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						// Same handling as the timeout: an unparsable value is logged and skipped.
						int keepAlive = Integer.parseInt(keepAliveStr);
						mediaCasterItem.setKeepAliveTime(keepAlive);
					}
					catch (Exception e2)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(812/149, "") + e2.toString());
					}
				}

				Element nameElement = (Element)XMLUtils.getNodeByTagName(elem, FileChunk.split(416/104, ""));
				if (nameElement != null)
					mediaCasterItem.setDescription(XMLUtils.getNodeValue(nameElement));
				
				WMSProperties props = mediaCasterItem.getProperties();
				// Matched property nodes are merged into the item's own properties object.
				NodeList propNodeList = (NodeList)configExp.evaluate(elem, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(3*29, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 33*57) + e.toString());
			e.printStackTrace();
		}
		
		return mediaCasterItem;
	}

	/**
	 * Evaluates mediaCasterListPath against doc and registers each resulting item in the vhost's
	 * definitions under its name. A null item from loadMediaCaster makes getName throw, and the
	 * catch below then ends the loop, so later elements are not loaded.
	 */
	public static void loadMediaCasterList(Element doc, String mediaCasterListPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression listExp = xpath.compile(mediaCasterListPath);

			NodeList nodes = (NodeList)listExp.evaluate(doc, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0;i<nodes.getLength();i++)
				{
					// The cast requires every matched node to be an element; anything else throws
					// ClassCastException.
					MediaCasterItem mediaCasterItem = loadMediaCaster((Element)nodes.item(i));
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.split(173/34, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses configFileName and applies three XPath lookups from the root in order: processor
	 * count, host-port configuration, then the caster list. Any exception is logged; settings
	 * applied before the failing step stay applied.
	 */
	public static void loadConfigFile(IVHost vhost, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(-15 - -49, "") + configFileName);
		try
		{
			String mediaCasterProcessorCountPath = FileChunk.split(375/117, "");
			String mediaCasterListPath = Base64.lastIndexOf("", 41+15);
			
			String mediaCasterHostPortsPath = FileChunk.split(30-63, "");
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats the argument as a URI.
			Document doc = dBuilder.parse(configFileName);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				
				// The current processor count is passed as the fallback value to
				// getXMLPropertyInt.
				int mediaCasterProcessorCount = XMLUtils.getXMLPropertyInt(xpath, mediaCasterProcessorCountPath, docElement, mediaCasterSettings.getMediaCasterProcessorCount());
				mediaCasterSettings.setMediaCasterProcessorCount(mediaCasterProcessorCount);

				XPathExpression expr = xpath.compile(mediaCasterHostPortsPath);
				Node node = (Node)expr.evaluate(docElement, XPathConstants.NODE);
				// Host-port configuration is loaded only when the path matches a node, and that
				// node must be an element.
				if (node != null)
				{
					VHostUtils.loadHostPortConfig((Element)node, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}
				
				
				loadMediaCasterList(docElement, mediaCasterListPath, vhost);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf("", 33-31) + configFileName + Base64.lastIndexOf("", 68-67) + e.toString());
			e.printStackTrace();
		}		
	}

	
}
