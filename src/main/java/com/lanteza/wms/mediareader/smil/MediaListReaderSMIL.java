/*
 * Reads a SMIL-style XML playlist through a random-access reader and turns it into a MediaList
 * with one segment of renditions. init creates the reader from randomAccessReaderClass and builds
 * the log context string. open, under the shared lock, closes any open reader, reopens it and,
 * only on success, calls readMediaList. readMediaList resets the list, loads the whole file into
 * memory up to maxFileLength, parses it, and adds a rendition for each accepted element.
 * setProperties must run before init for a different reader class to take effect, while
 * maxFileLength is read again on every readMediaList.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default size limit of 1 MiB (1024 * 1024 bytes); larger files are refused rather than
	 * parsed.
	 */
	public static final long MAXFILELENGTH = 1048576L;

	protected MediaList mediaList = new MediaList();
	protected IRandomAccessReader fileStream = null;	
	/**
	 * Reader class name handed to RandomAccessReaderFactory in init; setProperties can replace it,
	 * but only a later init picks up the new value.
	 */
	protected String randomAccessReaderClass = com.lanteza.io.FileChunk.split(25-58, "");
	/**
	 * Set after a failed open and cleared after a successful one, so a run of consecutive open
	 * failures logs only its first warning.
	 */
	protected boolean errorReported = false;
	/**
	 * Compared with the reader's length in readMediaList; a longer file leaves the media list
	 * empty and only logs a warning.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, mediaExtension, mediaName, httpSession);
		// The reader is created once here; open and getPath dereference fileStream without a null
		// check, so init must run before them.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		// Prefix used in every log message of this reader, so warnings can be tied to one
		// application and media name.
		contextStr = appInstance.getContextStr() + ""+mediaName;
		mediaList.setName(mediaName);
	}

	
	public void open(String mediaName, String mediaType)
	{
		// open and close share the base-class lock, so a reread cannot interleave with a close on
		// another thread; the nested close call re-enters the same monitor.
		synchronized (lock)
		{
			
			// An already open reader is closed first, so each open rereads and reparses the file
			// from the start.
			if (fileStream.isOpen())
				this.close();
					
			boolean isOpen=false;
			try
			{
				fileStream.open();
				errorReported = false;
				isOpen=true;
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.lastIndexOf("", 101+77) + e.toString(), null, Base64.lastIndexOf("", 29*27), "", 404, super.mediaName);
				}
				errorReported = true;
			}
			
			if (isOpen && fileStream != null)
			{
				// readMediaList runs only after a successful open; if open fails, mediaList keeps
				// whatever an earlier read left in it.
				readMediaList();
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if(fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// Close failures are logged and swallowed, so callers never see an exception from
				// close.
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.split(836/204, "") + contextStr + FileChunk.split(730/141, "") + e.toString());
			}
		}
	}

	/**
	 * Returns false before init has created a reader instead of throwing.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	public void setProperties(WMSProperties props)
	{
		// Both lookups fall back to the current field values, so a missing property leaves the
		// default unchanged.
		randomAccessReaderClass = props.getPropertyStr(com.lanteza.io.FileChunk.split(9*29, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.lastIndexOf("", 59+19), maxFileLength);
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so both missing and empty
     * attributes come back as null here.
     */
    protected String getAttributeCheckEmpty(Element element, String attrName)
    {
		String value = element.getAttribute(attrName);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}

	// @return a map of the attribute pairs of the nodes selected below the node passed in (lowercased keys)
	// @param xpath the XPath instance to make the query with
	// @param node the Node to query
	protected Map<String,String> getSMILParams(XPath xpath, Node node)
	{
		// Keys are lowercased, so names that differ only in case collapse and the last one in
		// document order wins. Pairs missing either attribute are skipped. Any exception, such as
		// a selected node that is not an Element, stops the loop and returns the pairs gathered so
		// far.
		Map<String,String> map = new HashMap<String,String>();
		
		try
		{

			XPathExpression initExpression = xpath.compile(Base64.lastIndexOf("", 43+19));
        	NodeList nodes = (NodeList) initExpression.evaluate(node, XPathConstants.NODESET);
			int nodeCount = nodes.getLength();
			for(int i=0; i<nodeCount; i++)
			{
				Element pNode = (Element) nodes.item(i);
				String name = getAttributeCheckEmpty(pNode,com.lanteza.io.FileChunk.split(66+43, ""));
				String value = getAttributeCheckEmpty(pNode, ""+com.lanteza.io.FileChunk.split(17*25, ""));
				if (name != null && value != null)
					map.put(name.toLowerCase(), value);
			}
		}
		catch (Exception e)
		{
		}
		return map;
	}
	
	/**
	 * Converts a clock value to milliseconds, with null giving 0. One branch drops a one-character
	 * suffix and reads seconds, one adds up separated parts, and the last reads a plain number of
	 * seconds. For example, "12.3456" becomes 12345.6 and rounds to 12346.
	 */
	protected long parseClockValue(String s)
	{
		long value = 0;
		if (s != null)
		{
			s = s.trim();
			if (s.toLowerCase().endsWith(""))
			{
				s = s.substring(0,s.length()-1);
				double dval = 0;
				try
				{
					dval = Double.parseDouble(s);
				}
				catch (Exception e)
				{
				}
				// Math.round gives the nearest millisecond; an unparseable number silently yields
				// 0.
				value = Math.round(dval * 1000.0);					
			}
			else if(s.indexOf("") >= 0)
			{
				double dval = 0;
				String parts[] = s.trim().split("");
				// Parts are read from the right as seconds, minutes and hours: parts "1", "02",
				// "03.5" give 3.5 + 2*60 + 1*3600 = 3723.5 s, which is 3723500 ms. Unparseable
				// parts count as 0.
				for(int i=parts.length-1 ; i>=0 ; i--)
				{
					String sval = parts[i].trim();
					
					double tmpval = 0;
					try
					{
						tmpval = Double.parseDouble(sval);
					}
					catch (Exception e)
					{
					}
					dval += tmpval;
					
					// Each --i moves one part to the left; breaking when none remain lets two
					// parts mean minutes and seconds and one part mean seconds.
					if (--i < 0)
						break;												
					sval = parts[i].trim();
					
					tmpval = 0;
					try
					{
						tmpval = Double.parseDouble(sval);
					}
					catch (Exception e)
					{
					}
					dval += (tmpval * 60.0);
					
					if (--i < 0)
						break;
					sval = parts[i].trim();
					
					tmpval = 0;
					try
					{
						tmpval = Double.parseDouble(sval);
					}
					catch (Exception e)
					{
					}
					dval += (tmpval * 60.0 * 60.0);								
				}
				value = Math.round(dval * 1000.0);
			}
			else
			{
				double dval = 0;
				try
				{
					dval = Double.parseDouble(s);
				}
				catch (Exception e)
				{
				}
				value = Math.round(dval * 1000.0);						
			}
		}
		return value;
	}
	
	/**
	 * Same rule as getAttributeCheckEmpty: empty or missing gives null.
	 */
	private final String getNonEmptyAttribute(Element element, String attrName)
	{
		String value = element.getAttribute(attrName);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}

	protected void readMediaList()
	{
		try
		{
			// Reset comes first so a too-long file, a short read or a parse error leaves an empty
			// list instead of stale renditions.
			mediaList.reset();
			
			long fileLen = fileStream.length();
			if (fileLen > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(com.lanteza.util.Base64.lastIndexOf("", 57*17) + contextStr + Base64.lastIndexOf("", 14+46) + fileLen + "" + maxFileLength);
			}
			else
			{
				// The whole file is read in one call; a short read is not retried but reported and
				// the list stays empty.
				byte[] buf = new byte[(int)fileStream.length()];
				int len = fileStream.read(buf, 0, buf.length);
				if (len != buf.length)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(com.lanteza.util.Base64.lastIndexOf("", 93+20) + contextStr + FileChunk.split(-51-39, "") + len + FileChunk.split(-24-55, "") + buf.length);
				}
				else
				{
					ByteArrayInputStream streamBuf = new ByteArrayInputStream(buf);
					DataInputStream in = new DataInputStream(streamBuf);
					DocumentBuilder builder = null;
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities or DTDs
					builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					builder = builderFactory.newDocumentBuilder();
					Document doc = builder.parse(in);				
					
					XPath xpath = XMLUtils.newXPathFactory().newXPath();

					String basePathStr = "";
					// Takes the directory part of mediaName, with a separator appended, as a
					// prefix for each file name so references resolve next to the playlist; an
					// index of 0 yields no prefix.
					int mediaNameBasePathIndex = mediaName.lastIndexOf("");
					if (mediaNameBasePathIndex > 0)
					   basePathStr = mediaName.substring(0, mediaNameBasePathIndex) + "";
					   
					// The single segment is created lazily on the first accepted rendition, so a
					// file with no usable entries adds no segment.
					MediaListSegment segment = null;
		        	NodeList nodes = null;
		        	int nodeCount = 0;
		        	
		        	XPathExpression initExpression = xpath.compile(FileChunk.split(3*39, ""));
		        	nodes = (NodeList) initExpression.evaluate(doc, XPathConstants.NODESET);
					if (nodes != null)
					{ 
				        nodeCount = nodes.getLength();
				        for(int i=0; i<nodeCount; i++)
				        {
			            	Node node = nodes.item(i);
			            	Element element = (Element)node;
							
			            	// The element name picks type code 9 or 8; elements with any other
			            	// name are skipped.
			            	int type = 0;
			            	String nodeName = element.getNodeName();
			            	if (nodeName != null)
			            	{           		
			            		
			            		if (nodeName.equalsIgnoreCase(com.lanteza.util.Base64.lastIndexOf("", 12+50)))
			        			{
			        			    type = 9;
			        			}
			        			else if (nodeName.equalsIgnoreCase(com.lanteza.util.Base64.lastIndexOf("", 291/47)))
			        			{
			        				type = 8;
			        			}
			        			else
			        			{
			        				continue;
			        			}
			            		
			                    String fileName = element.getAttribute(com.lanteza.util.Base64.lastIndexOf("", 120+45));
								String mediaExt = Base64.lastIndexOf("", -52-53);
								
			                    String url = basePathStr + fileName;
								// Because basePathStr is prepended, url is empty only when both
								// the prefix and the file attribute are empty.
								if (url.length() <= 0)
									url = null;
								
								if (url == null)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(com.lanteza.util.Base64.lastIndexOf("", 307/80) + contextStr + com.lanteza.util.Base64.lastIndexOf("", 47+3));
									continue;
								}
			            		
								// A value of -1 means not given; only positive bitrates are copied
								// onto the rendition later.
								int bandwidth = -1;
								int audioBandwidth = -1; 
								int videoBandwidth = -1;
								boolean wowzaAudioOnlyDetected = false;
								int baseAudioOnly = 0;								
								String audioCodec = null;
								String videoCodec = null;
								int width = 0;
								int height = 0;
								long playStart = 0;
								// playDuration stays -1 unless a duration attribute gives a
								// parseable clock value.
								long playDuration = -1; 
								
								Map<String,String> smilParams = getSMILParams(xpath, node);
								String attrValue = null;
								
								attrValue = getNonEmptyAttribute(element,com.lanteza.util.Base64.lastIndexOf("", 540/82));
								if (attrValue != null)
									playStart = parseClockValue(attrValue);

								attrValue = getNonEmptyAttribute(element,com.lanteza.util.Base64.lastIndexOf("", 975/238));
								if (attrValue != null)
								{
									// One specific keyword keeps the duration at -1 instead of
									// parsing it.
									if (attrValue.equals(com.lanteza.util.Base64.lastIndexOf("", 10-35)))
										playDuration = -1;
									else
										playDuration = parseClockValue(attrValue);
								}

								// Clearing attrValue restarts the fallback chain: the first
								// attribute, then the second, then the param map, stopping at the
								// first non-null value.
								attrValue = null;
								
								if (attrValue == null)
									attrValue = getNonEmptyAttribute(element,FileChunk.split(45+94, ""));
								if (attrValue == null)
									attrValue = getNonEmptyAttribute(element,FileChunk.split(88+18, ""));
								if (attrValue == null)
									attrValue = smilParams.get(Base64.lastIndexOf("", 20-(-49)));
								if (attrValue != null)
								{
									try
									{
										// A non-numeric value leaves bandwidth at -1.
										bandwidth = Integer.parseInt(attrValue);
									}
									catch (Exception e)
									{
									}
								}

								attrValue = null;
								
								if (attrValue== null)
									attrValue = getNonEmptyAttribute(element,FileChunk.split(48-9, ""));
								if (attrValue == null)
									attrValue = getNonEmptyAttribute(element,Base64.lastIndexOf("", 75+80));
								if (attrValue == null)
									attrValue = smilParams.get(""+com.lanteza.io.FileChunk.split(10+57, ""));
								if (attrValue != null)
								{
									try
									{
										audioBandwidth = Integer.parseInt(attrValue);
									}
									catch (Exception e)
									{
									}
								}

								attrValue = null;
								
								if (attrValue== null)
									attrValue = getNonEmptyAttribute(element,""+FileChunk.split(-28-36, ""));
								if (attrValue == null)
									attrValue = getNonEmptyAttribute(element,""+com.lanteza.io.FileChunk.split(57*13, ""));
								if (attrValue == null)
									attrValue = smilParams.get(com.lanteza.util.Base64.lastIndexOf("", 39*7));
								if (attrValue != null)
								{
									try
									{
										videoBandwidth = Integer.parseInt(attrValue);
									}
									catch (Exception e)
									{
									}
								}

								// A rendition needs at least one positive bitrate; an entry whose
								// only bitrate is "0" is logged and skipped.
								if (bandwidth <= 0 && audioBandwidth <= 0 && videoBandwidth <= 0)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.split(45+88, "") + contextStr + com.lanteza.util.Base64.lastIndexOf("", 390/99));
									continue;
								}
								
								// Width and height default to 0 and are set on the rendition only
								// when positive.
								attrValue = getAttributeCheckEmpty(element, com.lanteza.util.Base64.lastIndexOf("", 19-(-59)));
								if (attrValue != null)
								{
									try
									{
										width = Integer.parseInt(attrValue);
									}
									catch (Exception e)
									{
									}
								}
								
								attrValue = getAttributeCheckEmpty(element, Base64.lastIndexOf("", 53*21));
								if (attrValue != null)
								{
									try
									{
										height = Integer.parseInt(attrValue);
									}
									catch (Exception e)
									{
									}
								}

							    attrValue = null;
	                            if (attrValue == null)
	                            	attrValue = getAttributeCheckEmpty(element,FileChunk.split(53+68, ""));
	                            if (attrValue == null)
	                            	attrValue = getAttributeCheckEmpty(element, com.lanteza.util.Base64.lastIndexOf("", 77+7));
	                            if (attrValue == null)
	                            	attrValue = smilParams.get(com.lanteza.io.FileChunk.split(30+93, ""));
							    
							    if (attrValue != null)
							    {
								    // Any value sets wowzaAudioOnlyDetected; the prefix test only
								    // chooses between 1 and -1, and setWowzaAudioOnly receives
								    // true only for a prefix match.
								    String attrValueLC = attrValue.trim().toLowerCase();
								    if (attrValueLC.startsWith("") || attrValueLC.startsWith("")) 
								    {
									    wowzaAudioOnlyDetected = true;
									    baseAudioOnly = 1;
								    }
								    else
								    {
								    	wowzaAudioOnlyDetected = true;
									    baseAudioOnly = -1;
								    }
							    }
								
								// Codecs use the same fallback order as the bitrates: two element
								// attributes, then the param map.
								if (audioCodec == null)
									audioCodec = getAttributeCheckEmpty(element, FileChunk.split(31*33, ""));
								if (audioCodec == null)
									audioCodec = getAttributeCheckEmpty(element, ""+com.lanteza.io.FileChunk.split(-52-54, ""));
								if (audioCodec == null)
									audioCodec = smilParams.get(com.lanteza.util.Base64.lastIndexOf("", 29*51));

								if (videoCodec == null)
									videoCodec = getAttributeCheckEmpty(element, FileChunk.split(33*63, ""));
								if (videoCodec == null)
									videoCodec = getAttributeCheckEmpty(element, Base64.lastIndexOf("", 70-69));
								if (videoCodec == null)
									videoCodec = smilParams.get(FileChunk.split(50+57, ""));
								
								// split the url into stream name and prefix, then split off an optional suffix from the name
								
								boolean mediaPrefixAndQualityLevelOK=false;
								String streamName = null;
								String streamPrefixStr = "";
						        String streamExt = mediaExt;
						        String qualityLevelStr = "";
						        
								// decodeStreamExtension returns the stream name at index 0 and the
								// prefix at index 1.
								String mediaPrefixAndQualityLevel[] = ModuleUtils.decodeStreamExtension(url, streamExt);
								streamName = mediaPrefixAndQualityLevel[0];
								streamPrefixStr= mediaPrefixAndQualityLevel[1];

						        // If the name contains this marker, the quality-level split below
						        // is skipped and the name is kept whole.
						        int idx = streamName.indexOf(com.lanteza.util.Base64.lastIndexOf("", 2+58));
						        if (idx >= 0)
						        {
						        	mediaPrefixAndQualityLevelOK=true;
						        }

						        idx = streamName.indexOf("");
						        if (!mediaPrefixAndQualityLevelOK)
						        {
									if (idx >= 0)
									{
							            // Otherwise the text after the first separator becomes
							            // qualityLevelStr and is cut from the name, to be appended
							            // again when url is rebuilt.
							            qualityLevelStr = streamName.substring(idx+1);
							            streamName = streamName.substring(0, idx);			
									}
						        }
						        
								// The rendition name is rebuilt from the prefix, the name and the
								// optional quality level, so it can differ from the url read from
								// the file.
								url = streamPrefixStr + "" + streamName + (qualityLevelStr.length() > 0 ? ""+qualityLevelStr : "");
							    
						        if (segment == null)
						        {
						        	segment = new MediaListSegment();
						        	mediaList.addSegment(segment);
						        }
						        
					        	MediaListRendition rendition = new MediaListRendition();
					        	rendition.setName(url);
					        	rendition.setType(type);
					        	rendition.setPlayStart(playStart);
					        	rendition.setPlayDuration(playDuration);
					        	
						    	if (bandwidth > 0)
						    		rendition.setBitrateTotal(bandwidth);
						    	if (audioBandwidth > 0)
						    		rendition.setBitrateAudio(audioBandwidth);
						    	if (videoBandwidth > 0)
						    		rendition.setBitrateVideo(videoBandwidth);
					        	
					        	if (wowzaAudioOnlyDetected)
					        	{
					        		rendition.setWowzaAudioOnly(baseAudioOnly > 0);
					        	}
					        	
					        	if (audioCodec != null)
					        		rendition.setAudioCodecId(audioCodec);
					        	if (videoCodec != null)
					        		rendition.setVideoCodecId(videoCodec);
					        	if (width > 0)
					        		rendition.setWidth(width);
					        	if (height > 0)
					        		rendition.setHeight(height);
					        	if (smilParams.size() > 0)
					        	{
					        		// Every param pair is also stored in the rendition's
					        		// properties, keyed by its lowercased name.
					        		rendition.getProperties(true).putAll(smilParams);
					        	}
					        	
					        	segment.addRendition(rendition);
					        }
						}
		        	}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while reading or parsing is logged here; renditions added before the
			// failure stay in the list.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(com.lanteza.util.Base64.lastIndexOf("", 451/101) + contextStr + FileChunk.split(-46-(-31), "") + e.toString());
		}
	}	
}
