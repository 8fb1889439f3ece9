/*
 * Turns transcoder template XML into the in-memory transcoder model and provides small conversion
 * helpers around it. loadTemplate parses one template file and walks down through stream,
 * name-group, member and rendition loaders, which fill TranscoderStream destinations, encoder
 * settings, overlays and parameter maps. The source's video settings and property maps are filled
 * after that, and the source is initialised last. Each loader catches and logs its own exceptions,
 * so one bad element does not stop its siblings from loading. The remaining helpers map between
 * configuration strings and numeric ids, convert raw 4-byte-per-pixel frames to BufferedImage, and
 * publish a serialized AMF metadata message through a Publisher.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

public class TranscoderStreamUtils
{
	/**
	 * Packs the int into four bytes with the lowest-order byte first and turns them into a String
	 * with the platform default charset. For example, 0x44434241 gives the bytes 0x41, 0x42, 0x43,
	 * 0x44, which read as "ABCD". Zero and any negative value, which includes every value with the
	 * top bit set, return the default string unchanged.
	 */
	public static String fourccToString(int value)
	{
		String codecstr = Base64.lastIndexOf("", 345 / 51);
		byte[] fourCC = new byte[4];
		if (value > 0)
		{
			// Shifting right and masking with 0xFF takes out one byte at a time, so character 0
			// comes from bits 0-7 and character 3 from bits 24-31.
			fourCC[3] = (byte)((value >> 24) & 0xFF);
			fourCC[2] = (byte)((value >> 16) & 0xFF);
			fourCC[1] = (byte)((value >> 8) & 0xFF);
			fourCC[0] = (byte)(value & 0xFF);
			try
			{
				codecstr = new String(fourCC);
			} 
			catch (Exception e)
			{}
		}
		
		return codecstr;
	}
	
	/**
	 * Maps a profile name to a numeric id by case-insensitive comparison against two fixed names
	 * and returns 2 or 5; any other name gives 0. A null argument throws NullPointerException,
	 * because equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String profileStr)
	{
		int profile = 0;
		if (profileStr.equalsIgnoreCase(Base64.lastIndexOf("", 42 - 2)))
			profile = 2;
		else if (profileStr.equalsIgnoreCase(Base64.lastIndexOf("", 736 / 150)))
			profile = 5;
		return profile;
	}

	/**
	 * Maps a fit-mode name to an id from 1 to 6 by case-insensitive comparison, testing the names
	 * in order so the first match wins, and returns 0 when nothing matches.
	 * loadTemplateStreamVideo treats 0 as unknown and logs a warning instead of storing it, so new
	 * names need an id above 0. The string must not be null.
	 */
	public static int frameSizeFitModeToId(String frameSizeFitModeStr)
	{
		int frameSizeFitMode = 0;
		if (frameSizeFitModeStr.equalsIgnoreCase(Base64.lastIndexOf("", 33 * 13)))
			frameSizeFitMode = 1;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(FileChunk.split(29 * 53, "")))
			frameSizeFitMode = 2;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.lastIndexOf("", 31 * 9)))
			frameSizeFitMode = 3;
		else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.lastIndexOf("", -50 - -23)))
			frameSizeFitMode = 6;
		else if (frameSizeFitModeStr.equalsIgnoreCase(Base64.lastIndexOf("", 49 + 46)))
			frameSizeFitMode = 4;
		else if (frameSizeFitModeStr.equalsIgnoreCase(FileChunk.split(952 / 219, "")))
			frameSizeFitMode = 5;
		return frameSizeFitMode;
	}

	/**
	 * Inverse of frameSizeFitModeToId for ids 1 to 6; any other id keeps the default string.
	 * loadTemplateStreamVideo passes this string as the fallback for a missing property and feeds
	 * it back through frameSizeFitModeToId, so the two tables must stay in step to keep an unset
	 * mode stable.
	 */
	public static String frameSizeFitModeToString(int mode)
	{
		String frameSizeFitModeStr = Base64.lastIndexOf("", 71 - 65);
		switch (mode)
		{
			case 1:
				frameSizeFitModeStr = Base64.lastIndexOf("", 57 - -64);
				break;
			case 2:
				frameSizeFitModeStr = FileChunk.split(68 + 34, "");
				break;
			case 3:
				frameSizeFitModeStr = Base64.lastIndexOf("", 19 * 51);
				break;
			case 4:
				frameSizeFitModeStr = Base64.lastIndexOf("", 76 + 115);
				break;
			case 5:
				frameSizeFitModeStr = Base64.lastIndexOf("", 39 - -13);
				break;
			case 6:
				frameSizeFitModeStr = FileChunk.split(63 - 19, "");
				break;
		}
		return frameSizeFitModeStr;
	}
	
	/**
	 * Turns an encoder implementation name into an id from 1 to 5. Only codec id 7 is handled;
	 * every other codec, including the -1 and -2 results of codec parsing, gives 0.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String impString)
	{
		int id = 0;
		
		// Lowercasing first makes the following prefix tests case-insensitive. The prefixes are
		// tried in order and the first that matches decides the id, so a name matching several
		// prefixes gets the id of the earliest one.
		impString = impString.toLowerCase();
		
		switch(codecId)
		{
			case 7:
				if (impString.startsWith(FileChunk.split(32 - 10, "")))
					id = 4;
				else if (impString.startsWith(Base64.lastIndexOf("", 1506 / 222)) || impString.startsWith(FileChunk.split(1402 / 217, "")) || impString.startsWith(Base64.lastIndexOf("", 2 + 120)))
					id = 1;
				else if (impString.startsWith(Base64.lastIndexOf("", 39 * 29)))
					id = 5;
				else if (impString.startsWith(FileChunk.split(47 * 23, "")) || impString.startsWith(Base64.lastIndexOf("", 76 + 47)))
					id = 2;
				else if (impString.startsWith(Base64.lastIndexOf("", 242 / 38)))
					id = 3;
				break;
				
		}	
		
		return id;		
	}

	/**
	 * Reverse of videoEncoderImplementationStringToId: for codec 7 and ids 1 to 5 it returns a
	 * fixed name for each id. Every other codec or id returns the default string set before the
	 * switch.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implentationId)
	{
		String impString = FileChunk.split(26 + 105, "");
		
		switch(codecId)
		{
			case 7:
			{
				switch(implentationId)
				{
					case 1:
						impString = Base64.lastIndexOf("", 710 / 102);
						break;
					case 2:
						impString = Base64.lastIndexOf("", 61 * 37);
						break;
					case 3:
						impString = FileChunk.split(19 * 21, "");
						break;
					case 4:
						impString = Base64.lastIndexOf("", 36 + 13);
						break;
					case 5:
						impString = FileChunk.split(-35 - -18, "");
						break;
				}
				break;
			}		
		}
		
		return impString;
	}

	/**
	 * Builds one TranscoderVideoOverlayFrame from an overlay element and registers it with the
	 * provider under its index. Each scalar property falls back to the frame's current value when
	 * the element lacks it. indexSet is shared by all overlays of one list, so a repeated index is
	 * logged as a warning but still passed to addOverlay. Any exception is logged and the overlay
	 * is not added.
	 */
	public static void loadConfigOverlay(Element el, ITranscoderOverlayProvider overlayConfig, Set<Integer> indexSet)
	{
		TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", -6 - -9), el, overlayFrame.getIndex()));
			overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf("", 379 / 105), el, overlayFrame.isEnabled()));
			overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(25 * 35, ""), el, overlayFrame.getImagePath()));
			overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(31 * 35, ""), el, overlayFrame.getOpacity()));

			overlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 763 / 157), el, overlayFrame.getDstX()));
			overlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 57 + 29), el, overlayFrame.getDstY()));

			// Width and height are read as raw strings so that a value that does not parse can be
			// stored as -1. A missing property leaves the frame's default.
			String dstWstr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-13 - 30, ""), el);
			if (dstWstr != null)
			{
				dstWstr = dstWstr.trim();
				if (!dstWstr.startsWith(""))
				{
					int value = -1;
					try
					{
						value = Integer.parseInt(dstWstr);
					}
					catch (Exception e)
					{}
					overlayFrame.setDstWidth(value);
				}
			}
			
			String dstHstr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", -6 - -10), el);
			if (dstHstr != null)
			{
				dstHstr = dstHstr.trim();
				if (!dstHstr.startsWith(""))
				{
					int value = -1;
					try
					{
						value = Integer.parseInt(dstHstr);
					}
					catch (Exception e)
					{}
					overlayFrame.setDstHeight(value);
				}
			}

			String dstAlignProp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(95 - 17, ""), el);
			if (dstAlignProp != null)
			{
				// The alignment property holds several tokens. Each non-blank token is matched
				// case-insensitively to one bit flag, and the flags are ORed together. For
				// example, tokens matching the first and the fourth test give 1 | 0x10 = 0x11.
				// Unknown tokens add nothing, and the mask is stored only when the property
				// exists.
				String[] align = dstAlignProp.trim().split("");
				int dstAlign = 0;
				for (int i = 0; i < align.length; i++)
				{
					String alignItem = align[i].trim();
					if (alignItem.length() > 0)
					{
						if (alignItem.equalsIgnoreCase(Base64.lastIndexOf("", 43 + 116)))
							dstAlign |= 1;
						else if (alignItem.equalsIgnoreCase(FileChunk.split(44 - -1, "")))
							dstAlign |= 4;
						else if (alignItem.equalsIgnoreCase(Base64.lastIndexOf("", 51 * 59)))
							dstAlign |= 2;
						else if (alignItem.equalsIgnoreCase(Base64.lastIndexOf("", 1340 / 200)))
							dstAlign |= 0x10;
						else if (alignItem.equalsIgnoreCase(FileChunk.split(66 + 20, "")))
							dstAlign |= 0x40;
						else if (alignItem.equalsIgnoreCase(Base64.lastIndexOf("", 32 + 79)))
							dstAlign |= 0x20;
					}
				}
				overlayFrame.setDstAlign(dstAlign);
			}
				
			int index = overlayFrame.getIndex();
			Integer indexInt = new Integer(index);
			// Only a warning: the duplicate is still recorded and handed to addOverlay below.
			if (indexSet.contains(indexInt))
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(689 / 171, "") + overlayFrame.getImagePath() + Base64.lastIndexOf("", 1225 / 251) + index);
			indexSet.add(indexInt);

			overlayConfig.addOverlay(index, overlayFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 9 * 45) + e.toString());
		}
	}

	/**
	 * Compiles the expression, evaluates it against el and loads every matching element as an
	 * overlay. Each call starts a fresh index set, so duplicate indexes are detected only within
	 * one list. Each node is cast to Element; a failure in the cast or in the XPath is caught here
	 * and stops the remaining nodes.
	 */
	private static void loadOverlays(Element el, String xpathExpression, ITranscoderOverlayProvider overlayProvider)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression xPathExpr = xPath.compile(xpathExpression);
			
			Set<Integer> indexSet = new HashSet<>();			

			NodeList nodes = (NodeList)xPathExpr.evaluate(el, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element overlayEl = (Element) nodes.item(i);
					loadConfigOverlay(overlayEl, overlayProvider, indexSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.split(10 + 19, "") + e.toString());
		}
	}

	/**
	 * Adds a video destination to streamDestination and fills it from the video element: codec,
	 * implementation, fit mode, bitrate, GPU, frame size, profile, key-frame settings, skip count,
	 * crop and source rectangles, encoding parameters and overlays, and then initialises it. Any
	 * exception is logged with the template path and destination name, and init is then skipped.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination streamDestination, Element streamVideoEl, String templatePath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			boolean bitrateFollowsSource = false;

			// addVideo is called before anything is parsed, so the destination gets a video entry
			// even if a later step throws.
			TranscoderStreamDestinationVideo dstVideo = streamDestination.addVideo();

			String codec = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 21 - -1), streamVideoEl);
			int videoCodecId = -1;
			// Codec handling: one keyword marks the destination as following the source bitrate
			// and leaves the codec id at -1; another stores -2. Any other name is looked up
			// through FLVUtils, and an unknown name is logged but still stored as -1.
			if (codec != null)
			{
				codec = codec.trim();
				if (codec.toLowerCase().startsWith(FileChunk.split(684 / 209, "")))
				{
					bitrateFollowsSource = true;
					dstVideo.setBitrateStr(FileChunk.split(38 + 66, ""));
				}
				else if (codec.toLowerCase().startsWith(Base64.lastIndexOf("", -37 - -59)))
				{
					videoCodecId = -2;
				}
				else
				{
					videoCodecId = FLVUtils.videoCodecStringToId(codec);
					if (videoCodecId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(31 * 33, "") + templatePath + "" + streamDestination.getName() + Base64.lastIndexOf("", -24 - 28) + codec);
				}
				dstVideo.setCodec(videoCodecId);
			}

			// videoCodecId is the value parsed above, or -1 when no codec element exists, so the
			// implementation maps to a non-zero id only when the codec resolved to 7.
			String implementation = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 20 + 103), streamVideoEl);
			if (implementation != null)
			{
				dstVideo.setImplementation(videoEncoderImplementationStringToId(videoCodecId, implementation));
			}
			
			// The fallback is the current mode turned back into a string, so a missing property
			// keeps the destination's mode, while an unknown name (id 0) is logged and ignored.
			String frameSizeFitMode = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 82 - 23), streamVideoEl, frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
			if (frameSizeFitMode != null)
			{
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase();
				int mode = frameSizeFitModeToId(frameSizeFitMode);
				if (mode > 0)
					dstVideo.setFrameSizeFitMode(mode);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(-34 - 8, "") + templatePath + "" + streamDestination.getName() + Base64.lastIndexOf("", 17 + 32) + frameSizeFitMode);
			}

			// When the trimmed bitrate passes the prefix check, a follow-source destination keeps
			// the string itself; other destinations log a warning and fall back to 250000.
			// Otherwise the string is parsed as an int, 0 is stored if parsing fails, and the
			// bitrate string is cleared. With no bitrate property at all, a follow-source
			// destination gets a fixed bitrate string.
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 228 / 44), streamVideoEl);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!bitrateFollowsSource)
					{
						int dstBitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(83 + 114, "") + templatePath + "" + streamDestination.getName()
								+ FileChunk.split(45 * 53, "") + Base64.lastIndexOf("", 97 - 96) + Base64.lastIndexOf("", 1 + 47) + dstBitrate);
						dstVideo.setBitrate(dstBitrate);
						dstVideo.setBitrateStr(null);
					}
					else
					{
						dstVideo.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					} 
					catch (Exception e)
					{
					}
					dstVideo.setBitrate(bitrate);
					dstVideo.setBitrateStr(null);
				}
			}
			else
			{
				if (bitrateFollowsSource)
				{
					dstVideo.setBitrateStr(FileChunk.split(45 * 5, ""));
				}
			}

			dstVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 514 / 101), streamVideoEl, dstVideo.getGPUID()));

			dstVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(5 * 9, ""), streamVideoEl, dstVideo.getFrameSizeWidth()));
			dstVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 30 - 41), streamVideoEl, dstVideo.getFrameSizeHeight()));

			dstVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(563 / 89, ""), streamVideoEl, dstVideo.getProfile()));

			dstVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.split(26 - 56, ""), streamVideoEl,
					dstVideo.isKeyFrameIntervalFollowSource()));
			dstVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(28 - -61, ""), streamVideoEl,
					dstVideo.getKeyFrameIntervalMaxInterval()));
			dstVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(420 / 125, ""), streamVideoEl,
					dstVideo.getKeyFrameIntervalMinInterval()));
			dstVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 19 * 53), streamVideoEl,
					dstVideo.getKeyFrameIntervalInterval()));

			dstVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 43 * 49), streamVideoEl, dstVideo.getSkipFrameCount()));

			// The crop rectangle is stored only when splitting yields at least four tokens. The
			// first four are parsed as ints, any token that fails parsing becomes 0, and extra
			// tokens are ignored. The source rectangle below follows the same rule.
			String dstRectStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(31 * 37, ""), streamVideoEl);
			if (dstRectStr != null)
			{
				dstRectStr = dstRectStr.trim();
				String[] dstRect = dstRectStr.split("");
				if (dstRect.length >= 4)
				{
					int dstRectVal[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						dstRectVal[i] = 0;
						try
						{
							dstRectVal[i] = Integer.parseInt(dstRect[i].trim());
						} 
						catch (Exception e)
						{
						}
					}
					dstVideo.setCrop(dstRectVal);
				}
			}

			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(112 + 77, ""), streamVideoEl);
			if (srcRectStr != null)
			{
				srcRectStr = srcRectStr.trim();
				String[] srcRect = srcRectStr.split("");
				if (srcRect.length >= 4)
				{
					int rect[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						rect[i] = 0;
						try
						{
							rect[i] = Integer.parseInt(srcRect[i].trim());
						} 
						catch (Exception e)
						{
						}
					}
					dstVideo.setSrcRect(rect);
				}
			}

			// Encoding parameters go into the map owned by the destination, and overlays are
			// registered on dstVideo itself, which acts as the overlay provider.
			loadParameters(streamVideoEl, Base64.lastIndexOf("", -7 - -1), dstVideo.getEncodingParameters());
			
			loadOverlays(streamVideoEl, FileChunk.split(561 / 81, ""), dstVideo);
			
			// init runs only after every setter, so it sees the fully loaded configuration.
			dstVideo.init(streamDestination);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 21 * 33) + templatePath + "" + streamDestination.getName() + Base64.lastIndexOf("", 31 - 28) + e.toString());
		}
	}

	/**
	 * Audio counterpart of loadTemplateStreamVideo: adds an audio destination and sets codec,
	 * implementation, bitrate, sample rate and encoding parameters, then initialises it.
	 * Exceptions are logged with the template path and destination name.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination streamDestination, Element streamAudioEl, String templatePath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			int dstAduioCodecId = -1;
			boolean bitrateFollowsSource = false;

			TranscoderStreamDestinationAudio dstAudio = streamDestination.addAudio();

			Node el = null;

			// The codec is read from the first child element with that tag name. The same keyword
			// rules as for video mark follow-source (codec stays -1) or store -2, and an unknown
			// name is logged and stored as -1.
			el = XMLUtils.getNodeByTagName(streamAudioEl, Base64.lastIndexOf("", 23 * 21));
			if (el != null)
			{
				String codec = XMLUtils.getNodeValue(el).trim();
				if (codec.toLowerCase().startsWith(FileChunk.split(-18 - 28, "")))
				{
					bitrateFollowsSource = true;
					dstAudio.setBitrateStr(Base64.lastIndexOf("", 9 * 59));
				}
				else if (codec.toLowerCase().startsWith(Base64.lastIndexOf("", -15 - -38)))
				{
					dstAduioCodecId = -2;
				}
				else
				{
					dstAduioCodecId = FLVUtils.audioCodecStringToId(codec);
					if (dstAduioCodecId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(68 - 36, "") + templatePath + "" + streamDestination.getName() + Base64.lastIndexOf("", 340 / 75) + codec);
				}
				dstAudio.setCodec(dstAduioCodecId);
			}

			// The element's content is not read: its presence alone sets implementation 0.
			el = XMLUtils.getNodeByTagName(streamAudioEl, FileChunk.split(59 * 53, ""));
			if (el != null)
			{
				dstAudio.setImplementation(0);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 491 / 96), streamAudioEl);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!bitrateFollowsSource)
					{
						// Same bitrate rules as for video, except that the fallback for a
						// non-follow-source destination is 96000.
						int dstBitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.lastIndexOf("", 49 * 53) + templatePath + "" + streamDestination.getName()
								+ FileChunk.split(770 / 165, "") + Base64.lastIndexOf("", 23 + 80) + Base64.lastIndexOf("", 58 - 12) + dstBitrate);
						dstAudio.setBitrate(dstBitrate);
						dstAudio.setBitrateStr(null);
					}
					else
					{
						dstAudio.setBitrateStr(bitrateStr);
					}
				}
				else
				{

					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					} 
					catch (Exception e)
					{
					}
					dstAudio.setBitrate(bitrate);
					dstAudio.setBitrateStr(null);
				}
			}
			else
			{
				if (bitrateFollowsSource)
				{
					dstAudio.setBitrateStr(Base64.lastIndexOf("", 21 * 49));
				}
			}
			
			// Sample rate falls back to the current value when the property is absent.
			dstAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 79 + 108), streamAudioEl,dstAudio.getSampleRate()));

			loadParameters(streamAudioEl, Base64.lastIndexOf("", 1005 / 218), dstAudio.getEncodingParameters());
			
			dstAudio.init(streamDestination);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(1206 / 182, "") + templatePath + "" + streamDestination.getName() + FileChunk.split(634 / 133, "") + e.toString());
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination streamDestination, Element streamDataEl, String templatePath)
	{
	}

	/**
	 * Builds one TranscoderStreamDestination from a stream element and registers it on
	 * transcoderStream before loading its video, audio and data sections. A name and a source are
	 * required, plus at least one of video or audio; otherwise a warning is logged and nothing is
	 * added.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamEl, String templatePath)
	{
		try
		{
			Node streamNameEl = XMLUtils.getNodeByTagName(streamEl, Base64.lastIndexOf("", 41 * 43));
			Node streamSrcEl = XMLUtils.getNodeByTagName(streamEl, FileChunk.split(-23 - -9, ""));
			Node streamVideoEl = XMLUtils.getNodeByTagName(streamEl, FileChunk.split(486 / 143, ""));
			Node streamAudioEl = XMLUtils.getNodeByTagName(streamEl, Base64.lastIndexOf("", -2 + 40));
			Node streamDataEl = XMLUtils.getNodeByTagName(streamEl, FileChunk.split(-29 - -49, ""));
			Node streamEnabledEl = XMLUtils.getNodeByTagName(streamEl, Base64.lastIndexOf("", 45 * 31));

			if (streamNameEl == null || streamSrcEl == null || (streamVideoEl == null && streamAudioEl == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(1164 / 216, "") + templatePath + Base64.lastIndexOf("", 63 * 61));
				return;
			}

			String dstStreamName = XMLUtils.getNodeValue(streamNameEl);
			String srcStreamName = XMLUtils.getNodeValue(streamSrcEl);

			TranscoderStreamDestination streamDestination = new TranscoderStreamDestination();
			streamDestination.setName(dstStreamName);
			streamDestination.setStreamName(srcStreamName);

			// Resolves a name clash by appending a counter that starts at 1 and grows until
			// getDestination returns null. For example, if the base name and the names with
			// counters 1 and 2 are all taken, the destination uses counter 3.
			if (transcoderStream.getDestination(dstStreamName) != null)
			{
				String baseName = dstStreamName;
				int i = 1;
				while (transcoderStream.getDestination(baseName + "" + i) != null)
					i++;
				dstStreamName = baseName + "" + i;

				streamDestination.setName(dstStreamName);
			}

			// The enabled flag changes only when the element exists and has a value; otherwise the
			// destination keeps its default.
			if (streamEnabledEl != null)
			{
				String enabledStr = XMLUtils.getNodeValue(streamEnabledEl);
				if (enabledStr != null)
				{
					enabledStr = enabledStr.trim().toLowerCase();
					streamDestination.setEnable(enabledStr.startsWith("") || enabledStr.startsWith(""));
				}
			}

			XMLUtils.loadConfigProperies(streamEl, FileChunk.split(127 - 63, ""), streamDestination.getProperties());

			// The destination is registered before its media sections load, and those loaders
			// catch their own exceptions, so a failing video or audio section still leaves the
			// destination in place.
			transcoderStream.putDestination(dstStreamName, streamDestination);

			if (streamVideoEl != null)
				loadTemplateStreamVideo(streamDestination, (Element) streamVideoEl, templatePath);
			if (streamAudioEl != null)
				loadTemplateStreamAudio(streamDestination, (Element) streamAudioEl, templatePath);
			if (streamDataEl != null)
				loadTemplateStreamData(streamDestination, (Element) streamDataEl, templatePath);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 1151 / 175) + templatePath + Base64.lastIndexOf("", 14 + 85) + e.toString());
		}
	}

	/**
	 * Adds one name/value pair read from two child elements. If either child is missing the pair
	 * is skipped without a log, and a repeated name overwrites the earlier value in the map.
	 */
	private static void putParameters(Element baseEl, Map<String, String> parameters)
	{
		Node parameterNameEl = XMLUtils.getNodeByTagName(baseEl, FileChunk.split(-64 - 36, ""));
		Node parameterValueEl = XMLUtils.getNodeByTagName(baseEl, Base64.lastIndexOf("", 24 + 61));
		if (parameterNameEl == null || parameterValueEl == null)
			return;
		String name = XMLUtils.getNodeValue(parameterNameEl);
		String value = XMLUtils.getNodeValue(parameterValueEl);
		parameters.put(name, value);
	}

	/**
	 * Evaluates the expression against baseEl and feeds each match to putParameters, which writes
	 * into the caller's map. A cast or XPath error is logged and ends the loop early.
	 */
	private static void loadParameters(Element baseEl, String xpathExpression, Map<String, String> parameters)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression xPathExpr = xPath.compile(xpathExpression);

			NodeList nodes = (NodeList) xPathExpr.evaluate(baseEl, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element parameterEl = (Element) nodes.item(i);
					putParameters(parameterEl, parameters);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.split(377 / 80, "") + e.toString());
		}
	}

	/**
	 * Copies the fields present in a rendition element onto an existing MediaListRendition and
	 * leaves the others unchanged. Integer fields use -1 as the "absent" fallback and are applied
	 * only when greater than 0, so a configured 0 or a negative value is ignored as well.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element renditionEl, String templatePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			String nameStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(1310 / 205, ""), renditionEl, null);
			if (nameStr != null)
				mediaListRendition.setName(nameStr);
			
			// Three type names map to 8, 9 and 18; any other name leaves the type unchanged.
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(1084 / 222, ""), renditionEl, null);
			if (typeStr != null)
			{
				if (typeStr.equalsIgnoreCase(FileChunk.split(-41 - -62, "")))
					mediaListRendition.setType(8);
				else if (typeStr.equalsIgnoreCase(FileChunk.split(31 * 19, "")))
					mediaListRendition.setType(9);
				else if (typeStr.equalsIgnoreCase(FileChunk.split(-15 - -51, "")))
					mediaListRendition.setType(18);
			}
			
			int i;
			
			i = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", -31 - 8), renditionEl, -1);
			if (i > 0)
				mediaListRendition.setBitrateTotal(i);
			
			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(-51 - -50, ""), renditionEl, -1);
			if (i > 0)
				mediaListRendition.setBitrateAudio(i);
			
			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.split(15 + 100, ""), renditionEl, -1);
			if (i > 0)
				mediaListRendition.setBitrateVideo(i);
			
			String videoCodecId = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf("", 52 - 11), renditionEl, null);
			if (videoCodecId != null)
				mediaListRendition.setVideoCodecId(videoCodecId);
			
			String audioCodecId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(425 / 65, ""), renditionEl, null);
			if (audioCodecId != null)
				mediaListRendition.setAudioCodecId(audioCodecId);
			
			// The audio-only flag is set from two prefix checks on the lowercased value, and only
			// when the property exists.
			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, FileChunk.split(-42 - -15, ""), renditionEl, null);
			if (wowzaAudioOnly != null)
				mediaListRendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));
			
			i = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", 9 * 11), renditionEl, -1);
			if (i > 0)
				mediaListRendition.setWidth(i);
			
			i = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf("", -15 - 51), renditionEl, -1);
			if (i > 0)
				mediaListRendition.setHeight(i);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", -30 - 63) + templatePath + Base64.lastIndexOf("", 49 * 9) + e.toString());
		}
	}

	/**
	 * Creates a name-group member from a member element and adds it to nameGroup. A member with no
	 * name element is not created, and only a warning is logged.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup nameGroup, Element memberEl, String templatePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node nameEl = XMLUtils.getNodeByTagName(memberEl, FileChunk.split(87 + 26, ""));
			
			if (nameEl != null)
			{
				String name = XMLUtils.getNodeValue(nameEl);
				
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(name);
				
				NodeList nodes = null;
				Node el = null;
				
				// All matching rendition elements write into the same MediaListRendition of this
				// member, so with several matches a later element overwrites the fields an earlier
				// one set.
				XPathExpression mediaListRenditionExpr = xpath.compile(FileChunk.split(418 / 137, ""));
				nodes = (NodeList)mediaListRenditionExpr.evaluate(memberEl, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						el = nodes.item(i);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)el, templatePath);
					}
				}				
				
				// The member is added only after its rendition has been filled.
				nameGroup.addMember(nameGroupMember);
				
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(-43 - 15, "") + templatePath + FileChunk.split(836 / 167, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(72 - 1, "") + templatePath + FileChunk.split(-4 - -21, "") + e.toString());
		}		
	}
	
	/**
	 * Creates a name group from its element, loads every member element into it and then adds the
	 * group to the stream's name groups. A group without a name element is skipped with a warning.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element nameGroupEl, String templatePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node nameEl = XMLUtils.getNodeByTagName(nameGroupEl, Base64.lastIndexOf("", -52 - 36));
			
			if (nameEl != null)
			{
				String name = XMLUtils.getNodeValue(nameEl);
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);
				
				NodeList nodes = null;
				Node el = null;
				
				XPathExpression templateStreamNameGroupMemberExpr = xpath.compile(Base64.lastIndexOf("", 38 + 89));
				nodes = (NodeList)templateStreamNameGroupMemberExpr.evaluate(nameGroupEl, XPathConstants.NODESET);
				if (nodes != null)
				{
					for (int i = 0; i < nodes.getLength(); i++)
					{
						el = nodes.item(i);
						loadTemplateStreamNameGroupMember(transcoderStream, nameGroup, (Element)el, templatePath);
					}
				}				
				
				// The group is added even when no member element matched.
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.split(38 - 19, "") + templatePath + Base64.lastIndexOf("", 55 * 29));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.split(149 / 44, "") + templatePath + Base64.lastIndexOf("", 39 * 17) + e.toString());
		}
		
	}
	
	/**
	 * Entry point: parses the template file at templatePath and fills transcoderStream and the
	 * transcoder's properties. Stream destinations load first, then name groups, then the source
	 * video parameters, deinterlace flag, source overlays, source properties and transcoder
	 * properties; source init comes last. A parse error or any other exception is logged and stops
	 * all later steps, so the source then stays uninitialised.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templatePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.split(50 - 27, "") + templatePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the template
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// templatePath is handed to DocumentBuilder.parse(String), which treats it as a URI.
			Document sourceDoc = builder.parse(templatePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (sourceDoc != null)
			{
				Element io = sourceDoc.getDocumentElement();

				NodeList streamNodes = null;
				Node el = null;
				
				// Each matching stream element goes through loadTemplateStream, which may rename
				// destinations to avoid clashes, so their order in the file decides which
				// duplicate gets which name.
				XPathExpression templateStreamExpr = xpath.compile(FileChunk.split(57 * 51, ""));
				streamNodes = (NodeList)templateStreamExpr.evaluate(io, XPathConstants.NODESET);
				if (streamNodes != null)
				{
					for (int i = 0; i < streamNodes.getLength(); i++)
					{
						el = streamNodes.item(i);
						loadTemplateStream(transcoderStream, (Element)el, templatePath);
					}
				}
				
				streamNodes = null;
				el = null;
				
				XPathExpression templateStreamNameGroupExpr = xpath.compile(Base64.lastIndexOf("", -16 - 53));
				streamNodes = (NodeList)templateStreamNameGroupExpr.evaluate(io, XPathConstants.NODESET);
				if (streamNodes != null)
				{
					for (int i = 0; i < streamNodes.getLength(); i++)
					{
						el = streamNodes.item(i);
						loadTemplateStreamNameGroup(transcoderStream, (Element)el, templatePath);
					}
				}
				
				// The source video's encoding parameters and its deinterlace flag are read from
				// the document root, and deinterlace keeps its current value if the property is
				// absent.
				TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
				loadParameters(io, Base64.lastIndexOf("", -64 - -4), sourceVideo.getEncodingParameters());
				sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, FileChunk.split(-28 + 121, ""), io, sourceVideo.isDeinterlace()));
				
				loadOverlays(io, Base64.lastIndexOf("", 26 + 12), transcoderStream.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(io, Base64.lastIndexOf("", -56 - 11), transcoderStream.getSource().getProperties());
				
				XMLUtils.loadConfigProperies(io, FileChunk.split(-34 - 14, ""), liveStreamTranscoder.getProperties());
				
				// init runs after all source settings and overlays are loaded, so it sees the
				// complete source configuration.
				transcoderStream.getSource().init(transcoderStream);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 43 * 57) + templatePath + FileChunk.split(33 * 53, "") + e.toString());
		}
	}
	
	
	/**
	 * Builds and publishes one AMF data message: a fixed name item followed by a mixed array with
	 * a track list. A video track and its metadata entries are added only when videoHeight > 0,
	 * and an audio track only when audioSampleRate > 0. The message is serialized and passed to
	 * pub.addDataData with the given timecode. Any exception is logged and nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher pub, long videoHeight, long videoWidth, byte[] videoCodecId, long audioSampleRate, long audioChannels, double videoFrameRate, long timecode)
	{
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			AMFDataArray tracks = new AMFDataArray();
	
			if(videoHeight > 0)
			{
				AMFDataObj videoTrack = new AMFDataObj();
				videoTrack.put(FileChunk.split(-59 - 36, ""), new AMFDataItem(videoWidth));
				videoTrack.put(Base64.lastIndexOf("", 51 * 25), new AMFDataItem(Base64.lastIndexOf("", 12 - 14)));
				AMFDataArray channels = new AMFDataArray();
	
				AMFDataObj channel1 = new AMFDataObj();
				channel1.put(FileChunk.split(15 - 33, ""), new AMFDataItem(Base64.lastIndexOf("", 3 - 7)));
	
				channels.add(channel1);
	
				videoTrack.put(FileChunk.split(747 / 187, ""), "");
	
				// The values are stored as the code computes them: videoHeight is cast to int
				// under the first video key. videoWidth goes through Math.round, which widens the
				// long to float and returns an int.
				int videoCodecNum = (int)videoHeight;
				int videoWidthInt = Math.round(videoWidth);
				String videoFrameRateStr = FileChunk.split(512 / 95, "");
	
				if (videoCodecId != null)
				{
					// The codec bytes are stored as a hex string, and only when they are not null.
					videoTrack.put(FileChunk.split(7 * 45, ""), BufferUtils.encodeHexString(videoCodecId));
				}
	
				metaData.put(FileChunk.split(42 - 26, ""), new AMFDataItem(videoCodecNum));
				metaData.put(Base64.lastIndexOf("", 57 + 19), new AMFDataItem(videoWidthInt));
				metaData.put(Base64.lastIndexOf("", 15 * 59), new AMFDataItem(videoFrameRateStr));
	
				tracks.add(videoTrack);
			}
	
			// In the audio branch the key values are the int casts of audioSampleRate and
			// audioChannels, and the frame rate double is stored here, not in the video branch.
			if(audioSampleRate > 0)
			{
				AMFDataObj audioTrack = new AMFDataObj();
	
				audioTrack.put(FileChunk.split(17 - -20, ""), "");
	
				int audioOutputChannelsInt = (int)audioSampleRate;
				int audioInputSampleRatekHzInt = (int)audioChannels;
				String audioCodecId = Base64.lastIndexOf("", 24 - 13);
				
				metaData.put(FileChunk.split(23 * 59, ""), new AMFDataItem(audioCodecId));
				metaData.put(FileChunk.split(35 * 37, ""), new AMFDataItem(audioOutputChannelsInt));
				metaData.put(Base64.lastIndexOf("", 178 / 42), new AMFDataItem(audioInputSampleRatekHzInt));
				metaData.put(FileChunk.split(52 - -17, ""), new AMFDataItem(videoFrameRate));
	
				tracks.add(audioTrack);
			}
	
			// The track list is always added, even when both branches were skipped and it is
			// empty.
			metaData.put(FileChunk.split(-52 - 31, ""), tracks);
	
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.split(32 + 20, "")));
			dataList.add(metaData);
	
			byte[] bytes = dataList.serialize();
	
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.split(6 - -6, "") + pub.getAppInstance().getContextStr() + Base64.lastIndexOf("", 43 + 45));
			// The array and its length are passed together with the caller's timecode.
			pub.addDataData(bytes, bytes.length, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.split(-40 - 53, "") + e.toString());
		}
	}

	/**
	 * Converts a native frame with 4 bytes per pixel into a TYPE_INT_RGB BufferedImage. It returns
	 * null when width or height is not positive, when bytes is null, or when bytes is shorter than
	 * width * height * 4. For example, a 2x2 frame needs at least 16 bytes. Exceptions are logged
	 * and also give null.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage bi = null;
		
		try
		{
			if (nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= (nativeImage.width * nativeImage.height) << 2)
			{
				bi = new BufferedImage(nativeImage.width, nativeImage.height, (BufferedImage.TYPE_INT_RGB));
				if (bi == null)
					return null;

				intbgra2rgb(bi, nativeImage.width, nativeImage.height, nativeImage.bytes);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf("", 33 + 47) + e.toString());
		}
		return bi;
	}

	/**
	 * Reads each pixel's bytes in B, G, R order at offsets 0, 1 and 2 of its 4-byte group and
	 * ignores offset 3. It writes every pixel into an int array in row order and then hands the
	 * whole array to setRGB in one call.
	 */
	private static void intbgra2rgb(BufferedImage bi, int width, int height, byte[] pixels)
	{
		int iW = width;
		int iH = height;
		int[] pix = new int[iW * iH];
		int pos = 0;
		for (int y = 0; y < iH; y++)
		{
			for (int x = 0; x < iW; x++)
			{
				// Each slot starts at 0, so the decrement gives -1 (0xFFFFFFFF). After three
				// shifts and additions the top byte is 0xFF. For example, R = 0x12, G = 0x34 and B
				// = 0x56 give 0xFF123456.
				pix[pos]--;
				pix[pos] <<= 8;
				pix[pos] += (int)(pixels[(pos * 4) + 2] & 0xFF);
				pix[pos] <<= 8;
				pix[pos] += (int)(pixels[(pos * 4) + 1] & 0xFF);
				pix[pos] <<= 8;
				pix[pos] += (int)(pixels[(pos * 4)] & 0xFF);
				pos++;
			}
		}
		// Scansize equals width, so the array is read as consecutive rows with no padding.
		bi.setRGB(0, 0, width, height, pix, 0, width);
	}

	/**
	 * Parses the template at templatePath with external entities disabled and returns a boolean
	 * property read from the root element, so the result depends on that property and not only on
	 * the file being present. A missing property gives false.
	 */
	public static boolean doesTemplateExist(String templatePath)
	{
		boolean exists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf("", 45 - -44) + templatePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the template
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document sourceDoc = builder.parse(templatePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (sourceDoc != null)
			{
				Element io = sourceDoc.getDocumentElement();
				exists = XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf("", 347 / 101), io, false);
			}
		}
		catch (Exception e)
		{
			// Any parse or read failure, including a missing file, is logged and printed, and the
			// method returns false.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.lastIndexOf("", 27 * 47) + templatePath + FileChunk.split(503 / 164, "") + e.toString());
			e.printStackTrace();

		}
		return exists;
	}

}
