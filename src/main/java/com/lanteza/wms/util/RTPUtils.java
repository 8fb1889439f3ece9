/*
 * Converts between session descriptions and the server's RTP model, starts and stops pulls of RTP
 * sources into live streams, loads de-packetizer settings from XML and builds codec configuration
 * packets. updateSDPDestination rewrites a description so its port and connection lines point at
 * an RTPDestination, and decodeStreamInfo parses a description into an RTPStream holding
 * RTPTracks. startRTPPull builds an RTPSession and RTPStream, adds them to the vhost's session
 * list, runs describe, setup and play on the tracks, and registers an idle handler; stopRTPPull
 * removes that handler and shuts the session down. loadConfigFile parses an XML file and fills the
 * RTPContext's de-packetizer list. The remaining methods assemble AVC decoder configuration
 * records and the small headers written before codec data into an IMediaStream.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * 	RTPUtils is a utility class that provides:
 * 		- Methods to initiate a pull
 * 		- Methods to update the session description to reflect changes in address and port
 * 		- Methods to create codec specific data packets (h.264 & aac support)
 */

public class RTPUtils
{
	/**
	 * Rewrites a description line by line: lines with one prefix are dropped, port-carrying lines
	 * get the destination's port, and a generated connection line is written straight after each
	 * of them. Blank lines are dropped and kept lines are trimmed. A null input, or any exception,
	 * returns the input unchanged, because updatedSDP starts out as sdp and is replaced only after
	 * the whole loop completes.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp)
	{
		String updatedSDP = sdp;
		try
		{
        	if (sdp != null)
        	{
        		// The description is split on a fixed separator, so each element is one line
        		// before trimming.
        		String[] sdpLines = sdp.split(FileChunk.split(632 / 102, ""));
        		StringBuffer updatedSDPBuffer = new StringBuffer();
        		
        		String connectLine = null;
        		// Every non-audio port line gets this port: the single stream port when the
        		// destination is in stream mode, otherwise the video port. For example, with
        		// stream mode and stream port 10000, both the video and any other non-audio port
        		// lines get 10000.
        		int defaultPort = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
        		int audioPort = destination.getAudioPort();
        		// Only multicast destinations have their TTL added to the generated connection
        		// lines.
        		boolean isMulticast = destination.isMulticast();
        		
				for(int i=0; i<sdpLines.length; i++)
				{
            		String line = sdpLines[i].trim();
            		if (line.length() > 0)
            		{
            			// Only the first prefix removes a line; every other non-blank line is
            			// copied, changed or not.
            			boolean includeLine = true;
            			if (line.startsWith(FileChunk.split(22 - -54, "")))
            				includeLine = false;
            			else if (line.startsWith(FileChunk.split(87 + 105, "")))
            			{
	            			// Audio lines are the narrower case of the port-line prefix and take
	            			// the audio port instead of the default one.
	            			boolean isAudio = line.startsWith(FileChunk.split(19 * 57, ""));
	            			int destPort = defaultPort;
	            			if (isAudio)
	            				destPort = audioPort;
	            						            			
	            			// The three characters starting at the found token are replaced by the
	            			// destination port with a space on each side. If the token is absent
	            			// the line keeps its text but still produces a connection line below.
	            			int idx = line.indexOf(Base64.lastIndexOf("", 789 / 144));
	            			if (idx >= 0)
	            				line = line.substring(0, idx)+" "+destPort+" "+line.substring(idx+3);
	            			
	            			if (isAudio)
	            			{
            					// The TTL is appended as bare decimal digits right after the host
            					// text, and only for multicast.
            					String ttl = "";
            					if (isMulticast)
            						ttl += destination.getTTL();
            					// Audio lines point their connection at the audio host, with the
            					// destination's host type in front.
            					connectLine = FileChunk.split(59 * 5, "")+destination.getHostType()+" "+destination.getAudioHost()+ttl;
	            			}
	            			else
	            			{
            					String ttl = "";
            					if (isMulticast)
            						ttl += destination.getTTL();
            					// Non-audio lines point their connection at the video host.
            					connectLine = FileChunk.split(77 - 44, "")+destination.getHostType()+" "+destination.getVideoHost()+ttl;
	            			}	            			
            			}
            			if (includeLine)
            			{
            				// Each kept line is re-terminated with a fixed line ending, since
            				// trimming removed the original one.
            				updatedSDPBuffer.append(line+Base64.lastIndexOf("", 29 * 3));
            				// The pending connection line is written directly after the line that
            				// produced it and then cleared, so it is emitted exactly once and
            				// never attached to a later line.
            				if (connectLine != null)
            				{
            					updatedSDPBuffer.append(connectLine+FileChunk.split(1271 / 254, ""));
            					connectLine = null;
            				}
            			}
            		}
				}

    			updatedSDP = updatedSDPBuffer.toString();
        	}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf("", 737 / 112)+e.toString());
		}
		return updatedSDP;
	}

	/**
	 * Returns {start, stop} in seconds as doubles, with -1 meaning absent or unparsable. A null
	 * input gives {-1, -1}; an input without the expected prefix is logged as a warning and also
	 * gives {-1, -1}.
	 */
	public static double[] decodeRangeHeader(String rangeStr)
	{
		double[] rangeRes = new double[2];
		rangeRes[0] = -1;
		rangeRes[1] = -1;
		
		if (rangeStr != null)
		{
			if (rangeStr.startsWith(FileChunk.split(71 + 9, "")))
			{
				// The first four characters are removed before the remainder is trimmed.
				rangeStr = rangeStr.substring(4).trim();
				int idx = rangeStr.indexOf("");
				String startStr = rangeStr;
				String stopStr = null;
				if (idx >= 0)
				{
					stopStr = rangeStr.substring(idx+1).trim();
					startStr = rangeStr.substring(0, idx).trim();
					// An empty stop part is treated the same as a missing one, so the stop value
					// stays -1.
					if (stopStr.length() <= 0)
						stopStr = null;
				}
				// A start value that begins with this second prefix leaves both values at -1, even
				// when a stop part exists.
				if (!startStr.startsWith(FileChunk.split(909 / 137, "")))
				{
					// Parse failures are swallowed on purpose, so a bad number leaves that element
					// at -1 instead of throwing to the caller.
					try { rangeRes[0] = Double.parseDouble(startStr); } catch (Exception e) {}
					if (stopStr != null)
					{
						try { rangeRes[1] = Double.parseDouble(stopStr); } catch (Exception e) {}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf("", -66 - 44)+rangeStr);
		}
		
		return rangeRes;
	}
	/**
	 * Tears down a pull created by startRTPPull. The idle handler is unregistered from the vhost's
	 * idle workers before the session is shut down, so the workers stop servicing a session that
	 * is closing. A session without an application instance is left untouched. Any exception,
	 * including one from a null argument, is logged and not rethrown.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushPublishSession)
	{
		try
		{
			RTPSession rtpSession = pushPublishSession.getRTPSession();
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					// A fresh status object is passed to shutdown, and its result is not
					// inspected.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					if (rtpSession != null)
						rtpSession.shutdown(requestStatus);
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.split(61 * 45, "")+e.toString());
    		e.printStackTrace();
		}
	}
	/**
	 * Convenience overload with no second port (-1), honouring the caller's RTP-wrapping choice.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port, boolean isRTPWrapped)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, isRTPWrapped);
	}
	/**
	 * Convenience overload with no second port and RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port, -1, true);
	}
	/**
	 * Convenience overload taking two ports, with RTP wrapping on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port1, int port2)
	{
		return startRTPPull(appInstance, streamName, isStream, host, port1, port2, true);
	}
	/**
	 * In stream mode port1 is the single stream port. Otherwise port1 is the audio port and port2
	 * the video port, so the one-port overloads with isStream false leave the video port at -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStream, String host, int port1, int port2, boolean isRTPWrapped)
	{
		RTPDestination rtpDest = new RTPDestination();
		rtpDest.setHost(host);
		if (isStream)
			rtpDest.setStreamPort(port1);
		else
		{
			rtpDest.setAudioPort(port1);
			rtpDest.setVideoPort(port2);
		}
		rtpDest.setRTPWrapped(isRTPWrapped);
		return startRTPPull(appInstance, streamName, rtpDest);
	}
	/**
	 * Creates and registers an RTPSession for streamName, describes the stream, sets up and plays
	 * each track, and registers an idle handler. The returned RTPPushPublishSession wraps the
	 * session whenever it was created, even if a later step failed or the stream never came to
	 * exist; its SDP data is the describe result, or null if describe did not return. It returns
	 * null only when creating the session itself failed.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDest)
	{
		RTPPushPublishSession pushPublishSession = null;
		
		int rtpStreamPort = rtpDest.getStreamPort();
		int rtpAudioPort = rtpDest.getAudioPort();
		int rtpVideoPort = rtpDest.getVideoPort();

		String rtpHost = rtpDest.getHost();
		String rtpAudioHost = rtpDest.getAudioHost();
		String rtpVideoHost = rtpDest.getVideoHost();
		
		// Passed to describe: 1 selects the single-stream setup, -1 the per-track one.
		int setupType = -1;
		if (rtpDest.isStream())
			setupType = 1;
		
		boolean isRTPWrapped = rtpDest.isRTPWrapped();
		
		boolean isMulticast = rtpDest.isMulticast();
		int ttl = rtpDest.getTTL();
		
		// Host fallback: the general host falls back to the video host and then the audio host,
		// and each per-type host falls back to the general host. For example, host null, video
		// host "a" and audio host null give host "a" and audio host "a".
		if (rtpHost == null)
			rtpHost = rtpVideoHost;
		if (rtpHost == null)
			rtpHost = rtpAudioHost;
		if (rtpAudioHost == null)
			rtpAudioHost = rtpHost;
		if (rtpVideoHost == null)
			rtpVideoHost = rtpHost;
		
		String rtspHeader = null;
		RTPSession rtspSession = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtspSessions = rtpContext.getSessions();
			// The new session gets its id from the shared session list and is added to it before
			// any setup, so the session is registered even if a later step throws.
			String rtspSessionId = rtspSessions.getNextSessionId();
			rtspSession = new RTPSession(rtspSessionId);
			rtspSessions.addSession(rtspSession);

			// The RTPStream's name joins the application name, the instance name and the requested
			// stream name.
			String rtspStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtspStream = new RTPStream(rtpContext, rtspStreamName);
			rtspStream.setRTSP(true);
			rtspStream.setMode(1);
			rtspStream.setOutHost(rtpHost);
			rtspSession.addRTSPStream(rtspStream);
			rtspSession.setAppInstance(appInstance);
			rtspStream.setAppName(appInstance.getApplication().getName());
			rtspStream.setAppInstanceName(appInstance.getName());
			
			// The stream name is split into a base name and an extension, using a fixed default,
			// and the parts are stored separately below.
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, Base64.lastIndexOf("", 19 * 9));
			String stream = streamInfo[0];
			String streamExt = streamInfo[1];
			
			rtspStream.setStreamName(stream);
			rtspStream.setStreamNameLogging(stream);
			rtspStream.setStreamExt(streamExt);
			
			// SSRCs of incoming packets are not checked, but source addresses are.
			rtspStream.setCheckSSRC(false);
			rtspStream.setCheckIpAddr(true);

			// Listeners are notified only after the stream is attached and named.
			rtspSessions.notifySessionCreate(appInstance, rtspSession);
			
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			// The describe flag is set before describe runs, and the returned header becomes the
			// SDP data of the result.
			rtspSession.setDescribe(true);				
			rtspHeader = rtspStream.describe(rtspSession, setupType, requestStatus);
			// The stream is created only if describe did not produce one. If it still does not
			// exist, no track is set up and no idle handler is registered.
			if (!rtspStream.streamExists())
				rtspStream.createStream(requestStatus);
			if (rtspStream.streamExists())
			{
				RTPTrack streamTrack = rtspStream.getStreamTrack();
				// The transport header is built from fixed pieces: first a single-stream or
				// per-track part, then a multicast or unicast part, with the port pair added per
				// track below.
				String transportHeader = "";
				if (streamTrack != null)
					transportHeader += FileChunk.split(745 / 160, "");
				else
					transportHeader += Base64.lastIndexOf("", 54 - -51);
				transportHeader += "";
				
				if (isMulticast)
					transportHeader += FileChunk.split(3 - 35, "");
				else
					transportHeader += Base64.lastIndexOf("", 32 - 10);
				transportHeader += "";
				
				if (streamTrack != null)
				{
					// The single stream track gets the port and port+1 as its pair; for example,
					// stream port 10000 gives 10000 and 10001. Multicast also sets its output host
					// and the same TTL for RTP and RTCP.
					streamTrack.setup(requestStatus, transportHeader+FileChunk.split(329 / 96, "")+rtpStreamPort+""+(rtpStreamPort+1));
					streamTrack.setRTPWrapped(isRTPWrapped);
					if (isMulticast)
					{
						streamTrack.setOutHost(rtpHost);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);					
					}
				}
				else
				{
					// Without a single stream track, the video and audio tracks are each optional
					// and are set up with their own port pair and host.
					RTPTrack videoTrack = rtspStream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(requestStatus, transportHeader+FileChunk.split(625 / 114, "")+rtpVideoPort+""+(rtpVideoPort+1));
						videoTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							videoTrack.setOutHost(rtpVideoHost);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);					
						}
					}
					RTPTrack audioTrack = rtspStream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(requestStatus, transportHeader+FileChunk.split(778 / 136, "")+rtpAudioPort+""+(rtpAudioPort+1));
						audioTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							audioTrack.setOutHost(rtpAudioHost);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);					
						}
					}
				}
				
				// Every named track is played before the stream itself is played.
				List<String> trackNames = rtspStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = rtspStream.getTrack(trackName);
					track.play(requestStatus, false);
				}
				
				rtspStream.play(requestStatus);
				
				rtspStream.getMetadataPacket();
				
				// The idle handler is registered last and only for an existing stream; stopRTPPull
				// looks it up on the session to unregister it.
				RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);
				rtspSession.setIdleHandler(idleHandler);
				vhost.getIdleWorkers().registerIdleClient(idleHandler);
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf("", 49 * 43)+e.toString());
    		e.printStackTrace();
		}
		
		// A result is built whenever the session object exists, regardless of whether the try
		// block finished.
		if (rtspSession != null)
		{
			pushPublishSession = new RTPPushPublishSession();
			pushPublishSession.setRTPSession(rtspSession);
			
			pushPublishSession.setSDPData(rtspHeader);
		}
		return pushPublishSession;
	}
	/**
	 * Writes one codec configuration packet into the track's media stream: a small header followed
	 * by data. The audio header byte puts dataType in the upper four bits and 0x0f in the lower
	 * four, so dataType 10 gives 0xAF. The video header byte puts 1 in the upper four bits and
	 * dataType in the lower four, so dataType 7 gives 0x17, followed by four zero bytes.
	 * Exceptions, including a track with no RTP stream, are logged and swallowed.
	 */
	public static void writeCodecConfig(RTPTrack track, int dataType, long timecode, byte[] data)
	{
		try
		{
			int configSize = 0;
			byte[] configData = null;
			
			if(track.isAudio())
			{
				// audio config packet
				configData = new byte[2];
				configData[0] = (byte)((dataType << 4) | 0x0f);
				configData[1] = 0;
				// The declared packet size covers the header plus the payload and must be set
				// before the packet is started.
				configSize = 2 + data.length;
		    }
			else
			{
				// video config packet
				configData = new byte[5];
				configData[0] = (byte)((1 << 4) | dataType); 
			    configData[1] = 0;
			    configData[2] = 0;
			    configData[3] = 0;
			    configData[4] = 0;
			    configSize = 5 + data.length;
			}

			// Nothing is written when the RTP stream has no media stream attached.
			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if(track.isAudio())
				{		
				    // The steps run in order: set the timecode, declare the size, start the
				    // packet, then add the header and the payload. The two added parts together
				    // make up exactly the declared size.
				    stream.setAudioTC(timecode, true);
				    stream.setAudioSize(configSize);
				    stream.startAudioPacket();
				    stream.addAudioData(configData, 0, configData.length);
				    stream.addAudioData(data, 0, data.length);		    				    
				}
				else
				{				
				    stream.setVideoTC(timecode, true);		    
				    stream.setVideoSize(configSize);
				    stream.startVideoPacket();
				    stream.addVideoData(configData, 0, configData.length);
				    stream.addVideoData(data, 0, data.length);		    
				}
			}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf("", 43 * 25)+e.toString());
    		e.printStackTrace();
		}
	}
	/**
	 * Same as the dataType overload with fixed headers: 0xAF for audio, which equals dataType 10,
	 * and 0x17 plus four zero bytes for video, which equals dataType 7.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] data)
	{

		try
		{
			int configSize = 0;
			byte[] configData = null;
			
			if (track.isAudio())
			{
				// aac config packet
				configData = new byte[2];
				configData[0] = (byte) 0xAF;
				configData[1] = 0;
				configSize = 2 + data.length;
			}
			else
			{
				// avc config packet
				configData = new byte[5];
				configData[0] = 0x17;
				configData[1] = 0;
				configData[2] = 0;
				configData[3] = 0;
				configData[4] = 0;
				configSize = 5 + data.length;
			}

			IMediaStream stream = track.getRTPStream().getStream();
			if (stream != null)
			{
				if(track.isAudio())
				{		
				    stream.setAudioTC(timecode, true);
					stream.setAudioSize(configSize);
					stream.startAudioPacket();
				    stream.addAudioData(configData, 0, configData.length);
				    stream.addAudioData(data, 0, data.length);		    
				}
				else
				{				
				    stream.setVideoTC(timecode, true);		    
				    stream.setVideoSize(configSize);
				    stream.startVideoPacket();
				    stream.addVideoData(configData, 0, configData.length);
				    stream.addVideoData(data, 0, data.length);		    
				}
			}

		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.lastIndexOf("", 11 * 21)+e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Fills the context's de-packetizer list from item elements under parentElement. Items without
	 * a name or class child are skipped. Config nodes are loaded into the item's properties first,
	 * then property nodes into the same properties object. An item joins the list only if the
	 * factory returned an instance, although setInstance is called either way. Any exception is
	 * logged, and items already added stay in the list.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element parentElement)
	{
	    try
	    {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	    	String xpathDePackItem = Base64.lastIndexOf("", 86 + 99);
	    	// Three expressions are compiled once and reused for every item: one selects the
	    	// items, and the others select property and config nodes relative to each item.
	    	XPathExpression xclsInstancesExpr = xpath.compile(xpathDePackItem);
	    	XPathExpression xpropertyExpr = xpath.compile(FileChunk.split(213 / 59, ""));
	    	XPathExpression xcfgExpr = xpath.compile(Base64.lastIndexOf("", 37 * 45));

        	Object result = xclsInstancesExpr.evaluate(parentElement, XPathConstants.NODESET);
        	NodeList nodes = (NodeList)result;
        	if (nodes != null)
    		{
        		for (int i=0; i<nodes.getLength(); i++)
        		{
        			Node node = nodes.item(i);
        			Element rtpDePackElement = (Element)node;

        	        Node nameNode = XMLUtils.getNodeByTagName(rtpDePackElement, FileChunk.split(53 * 39, ""));
        	        Node classNode = XMLUtils.getNodeByTagName(rtpDePackElement, FileChunk.split(5 + 69, ""));
        	        Node descNode = XMLUtils.getNodeByTagName(rtpDePackElement, Base64.lastIndexOf("", 51 + 65));
        	        
        	        RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();

        	        // The name and class children are required; the description is optional.
        	        if (nameNode == null || classNode == null)
        	        	continue;
        	        
        	        String itemName = XMLUtils.getNodeValue(nameNode);
        	        String itemClassName = XMLUtils.getNodeValue(classNode);
        	        
        	        // A taken name gets a counter appended until it is free. For example, if "x"
        	        // and "x1" already exist, the item is stored as "x2".
        	        int uniqueIdx = 1;
        	        String uniqueName = itemName;
        	        while(dePacketizerList.exists(uniqueName))
        	        {
        	        	uniqueName = itemName+""+uniqueIdx+"";
        	        	uniqueIdx++;
        	        }
        	        itemName = uniqueName;
        	        
        	        String itemDesc = null;
        	        if (descNode != null)
        	        	itemDesc = XMLUtils.getNodeValue(descNode);
        	        
    	        	RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(itemName, itemClassName);
    	        	if (itemDesc != null)
    	        		dePacketizerItem.setDescription(itemDesc);

    	        	WMSProperties dePacketizerProps = dePacketizerItem.getProperties();
        	        Object resultcfg = xcfgExpr.evaluate(rtpDePackElement, XPathConstants.NODESET);
    	        	NodeList nodescfg = (NodeList)resultcfg;
    	        	if (nodescfg != null)
    	        		XMLUtils.loadConfigProperies(nodescfg, dePacketizerProps);
        	        Object resultproperty = xpropertyExpr.evaluate(rtpDePackElement, XPathConstants.NODESET);
    	        	NodeList nodesprops = (NodeList)resultproperty;
    	        	if (nodesprops != null)
    	        		XMLUtils.loadConfigProperies(nodesprops, dePacketizerProps);
    	        	 
		        	IRTPDePacketizer clsInstance = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
		        	dePacketizerItem.setInstance(clsInstance);
		        	if (clsInstance != null)
		        	{
		        		// The debug output uses the MediaWriterUtils logger, not this class's
		        		// logger.
		        		dePacketizerList.put(itemName, dePacketizerItem);
		        		if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
		        			WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
		        	}
        		}
    		}
        	else
        		WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.split(9 - -21, "")+xpathDePackItem+FileChunk.split(102 + 78, ""));

		}
	    catch (Exception e)
	    {
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf("", 802 / 225)+e.toString());
    		e.printStackTrace();
	    }
	}

	/**
	 * Parses xmlFilename as XML and loads its de-packetizers into rtpContext. Parse or load errors
	 * are logged with the file name and not rethrown.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String xmlFilename)
	{
		try
		{
			// External general and parameter entities and external DTD loading are switched off
			// before any parsing. A parser that rejects one of these features throws here, and the
			// remaining features in this block are then skipped.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while reading the configuration
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e2) {}
			// Entity references are kept as nodes instead of being expanded.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
        	Document document = builder.parse(xmlFilename);
        	XMLUtils.newXPathFactory().newXPath();
        	if(document != null)
        		loadDePacketizers(rtpContext, document.getDocumentElement());

		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.split(44 + 75, "")+xmlFilename+Base64.lastIndexOf("", -32 - -54)+e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Parses a session description into a new RTPStream with one RTPTrack per track-opening line.
	 * The variable track holds the section being read, and null means session level, so many
	 * prefixes go to the stream before the first track and to that track afterwards. Some prefixes
	 * are only handled at session level; inside a track section such lines fall through to later
	 * branches. Every line, handled or not, is appended to announceData. Parse errors in single
	 * values are swallowed and leave defaults in place.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String streamName, String sdpData)
	{
		RTPStream stream = new RTPStream(rtpContext, streamName);
    
		String[] sdpDataLines = null;
		RTPTrack track = null;
		int defaultTTL = -1;
		
    	// The logger is kept only when debug output is enabled, so the per-line check is a cheap
    	// null test.
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if (!logger.isDebugEnabled())
    		logger = null;
    	
    	String announceData = "";
		
		// One line-ending form and any remaining carriage return are both turned into newlines
		// before splitting, so input with mixed line endings is split the same way.
		String sdpStr = sdpData.replace(FileChunk.split(31 - 16, ""), "\n").replace("\r","\n");
		
		sdpDataLines = sdpStr.split("\n");
		for(int i=0; i<sdpDataLines.length; i++)
		{
			String line = sdpDataLines[i].trim();

			if (logger != null)
				logger.debug(FileChunk.split(19 * 61, "")+line);
			
    		if(line.startsWith(Base64.lastIndexOf("", 47 * 29)))
    		{
                // A new track line closes the previous track: it stores the lines gathered since
                // its own opening line, replaces a default track id with a type-specific one, and
                // adds it to the stream. The first track is opened while track is null, so no
                // reset happens and its announce data also includes every session-level line.
                if (track != null)
        		{
                	track.setAnnounceData(announceData);
                	if (track.getTrackId().equals(Base64.lastIndexOf("", -4 - -48)))
                	{
                		if (track.isVideo())
                			track.setTrackId(Base64.lastIndexOf("", 41 - -62));
                		if (track.isAudio())
                			track.setTrackId(Base64.lastIndexOf("", -42 - -48));
                	}
                	stream.addTrack(track);
                	announceData = "";
        		}

                track = null;
                // Each track starts with a fixed default id, which the closing step may later
                // replace. A positive TTL from an earlier session-level connection line is copied
                // into both its RTP and RTCP TTLs.
                track = new RTPTrack(Base64.lastIndexOf("", 13 * 41));
                track.setStream(stream);

                if (defaultTTL > 0)
                {
                	track.setRTPTTL(defaultTTL);
                	track.setRTCPTTL(defaultTTL);	                	
                }

                // The text after the two-character prefix is split into tokens. The first token,
                // lowercased, picks track type 8 or 9, or switches RTCP off for a third kind.
                String[] sv = line.substring(2).split(FileChunk.split(105 + 35, ""));
                String typeStr = sv[0].trim().toLowerCase();
                if (typeStr.startsWith(FileChunk.split(-25 + 73, "")))
                	track.setTrackType(8);
                else if (typeStr.startsWith(Base64.lastIndexOf("", 1018 / 206)))
                	track.setTrackType(9);
                else if (typeStr.startsWith(FileChunk.split(710 / 137, "")))
                {
                	track.setRTCP(false);
                }
                // A positive port from the second token sets the RTP input port, and the RTCP
                // input port becomes the next number; for example, 5004 gives 5004 and 5005.
                if (sv.length > 1)
                {
                	try
                	{
                		String[] sv2 = sv[1].split("");
                		int port = Integer.parseInt(sv2[0]);
                		if (port > 0)
                		{
                    		track.setRTPInPortNum(port);
                    		track.setRTCPInPortNum(port+1);
                		}
                	}
                	catch (Exception e2) {}
       			}
                // The fourth token is stored as the mmap type, but only when it parses to a
                // non-negative number.
                if (sv.length > 3)
                {
                	int mmapType = -1;
                	try
                	{
                		mmapType = Integer.parseInt(sv[3].trim());
                	}
                	catch (Exception e2) {}
                	if (mmapType >= 0)
                	{
	            		track.setMMapType(mmapType);
                	}
    			}
        		
    		}
    		else if(line.startsWith(Base64.lastIndexOf("", 14 - 58)))
    		{
    			// The stream's audio language is the text after the separator, trimmed.
    			String audioLang = null;
            	int idx = line.indexOf("");
        		if (idx >= 0)
        			audioLang = line.substring(idx+1).trim();
            	if (audioLang != null)
        			stream.setMPEGTSAudioLanguage(audioLang);
    		}
    		else if(line.startsWith(FileChunk.split(112 + 113, "")))
    		{
    			int audioBitrate = -1;
            	int idx = line.indexOf("");
        		if (idx >= 0)
        		{
    				// Only positive bitrates are stored; an unparsable value stays -1 and is
    				// ignored.
    				try {audioBitrate = Integer.parseInt(line.substring(idx+1).trim());} catch (Exception e) {}
        		}
        		if (audioBitrate > 0)
	        		stream.setMPEGTSAudioBitrate(audioBitrate);
    		}
    		else if(line.startsWith(FileChunk.split(677 / 113, "")))
    		{
    			int videoBitrate = -1;
            	int idx = line.indexOf("");
        		if (idx >= 0)
        		{
    				try {videoBitrate = Integer.parseInt(line.substring(idx+1).trim());} catch (Exception e) {}
        		}
        		if (videoBitrate > 0)
	        		stream.setMPEGTSVideoBitrate(videoBitrate);
    		}
    		else if(line.startsWith(FileChunk.split(14 - 8, "")) || line.startsWith(FileChunk.split(55 - 23, "")) || line.startsWith(FileChunk.split(55 - -43, "")))
    		{
	        	// These three prefixes share one parser. A value with the hex prefix has its first
	        	// two characters removed and is read in base 16, so "100" gives 256 in hex but 100
	        	// in decimal. Only non-negative results are stored, in the field matching the
	        	// prefix.
	        	int pid = -1;
            	int idx = line.indexOf("");
        		if (idx >= 0)
        		{
        			String pidStr = line.substring(idx+1).trim();
        			int radix = 10;
        			if(pidStr.startsWith(FileChunk.split(-9 - -49, "")))
        			{
        				radix = 16;
        				pidStr = pidStr.substring(2);
        			}
    				try {pid = Integer.parseInt(pidStr, radix);} catch (Exception e) {}
        		}
    			if (pid >= 0)
    			{
    				if(line.startsWith(FileChunk.split(40 - 45, "")))
    					stream.setMPEGTSVideoPID(pid);
    				else if(line.startsWith(Base64.lastIndexOf("", 268 / 41)))
    					stream.setMPEGTSAudioPID(pid);
    				else if(line.startsWith(Base64.lastIndexOf("", 33 * 49)))
    					stream.setMPEGTSProgramID(pid);
    			}
    		}
    	   	else if(line.startsWith(FileChunk.split(31 - 52, "")))
         	{
    			// Ignored before the first track. The first token sets the track's RTP map type
    			// and is stored as -1 when unparsable. The last token is split into a sample type,
    			// a timescale and, for audio only, a channel count, each also kept as track info.
    			// For example, a last token with pieces "X" and "90000" gives sample type "X" and
    			// timescale 90000.
    			if (track != null)
        		{
            		int idx = line.indexOf("");
            		if (idx >= 0)
            			line = line.substring(idx+1);
                	String[] sv2 = line.split(" ");
                	if (sv2.length > 0)
                	{
                    	int rtpMapType = -1;
                    	try
                    	{
                    		rtpMapType = Integer.parseInt(sv2[0].trim());
                    	}
                    	catch (Exception e2) {}
                    	track.setRTPMapType(rtpMapType);
                	}
                	
                	if (sv2.length > 1)
                	{
                    	sv2 = sv2[sv2.length-1].trim().split(Base64.lastIndexOf("", 47 * 17));
                    	if (sv2.length > 0)
                    	{
                        	track.addTrackInfo(Base64.lastIndexOf("", 36 - 30), sv2[0]);
                        	track.setSampleType(sv2[0]);
                        	// One sample type switches RTCP off for the track.
                        	if (sv2[0].startsWith(FileChunk.split(59 * 57, "")))
                        		track.setRTCP(false);
                    	}
                    	if (sv2.length > 1)
                    	{
                        	track.addTrackInfo(Base64.lastIndexOf("", 1071 / 229), sv2[1]);
                        	try { track.setTimescale(Integer.parseInt(sv2[1])); } catch (Exception e2) {}
                    	}
                    	if (track.isAudio() && sv2.length > 2)
                    	{
                        	track.addTrackInfo(Base64.lastIndexOf("", 14 + 109), sv2[2]);
                        	try { track.setChannelCount(Integer.parseInt(sv2[2])); } catch (Exception e2) {}
                    	}
                	}
        		}
         	}
    		else if(line.startsWith(Base64.lastIndexOf("", 21 * 33)))
    		{
    			// The text after the first space is split into pairs, each divided at its
    			// separator into a lowercased key and a trimmed value. Empty pairs and pairs
    			// without a separator are skipped.
    			if (track != null)
        		{
            		int idx = line.indexOf(" ");
            		if (idx >= 0)
            		{
                		String[] sv2 = line.substring(idx+1).trim().split(FileChunk.split(82 - 44, ""));
                		for(int k=0; k<sv2.length; k++)
                		{
                			String pair = sv2[k].trim();
                			if (pair.length() == 0)
                				continue;
                			idx = pair.indexOf("");
                			if (idx >= 0)
                			{
                				String key = pair.substring(0, idx).trim().toLowerCase();
                				String value = pair.substring(idx+1).trim();
                				track.addTrackInfo(key, value);
                			}
                		}
            		}
        		}
    		}
    		else if(line.startsWith(Base64.lastIndexOf("", 54 + 7)))
    		{
    			if (track != null)
        		{
            		// The track id becomes the raw text after the separator, untrimmed.
            		int idx = line.indexOf("");
            		if (idx >= 0)
            			track.setTrackId(line.substring(idx+1));
        		}
    		}
    		else if(line.startsWith(Base64.lastIndexOf("", 835 / 237)))
    		{
    			if (track != null)
        		{
            		int idx = line.indexOf("");
            		if (idx >= 0)
            		{
            			String fmtp = line.substring(idx+1).trim();
            			track.addTrackInfo(Base64.lastIndexOf("", 11 * 13), fmtp);
            		}
        		}
    		}
     		else if(line.startsWith(FileChunk.split(106 + 67, "")))
    		{
    			// The second token is split into a width and a height, and both are set only if
    			// both parse.
    			if (track != null)
        		{
            		int idx = line.indexOf("");
            		if (idx >= 0)
            		{
            			String fmtp = line.substring(idx+1).trim();
                		String[] sv2 = fmtp.split(Base64.lastIndexOf("", 1014 / 243));
                    	if (sv2.length >= 2)
                    	{
                    		String[] sizeSV = sv2[1].split(Base64.lastIndexOf("", 15 - 25));
                    		if (sizeSV.length >= 2)
                    		{
                    			try
                    			{
                    				track.setFrameWidth(Integer.parseInt(sizeSV[0]));
                    				track.setFrameHeight(Integer.parseInt(sizeSV[1]));
                    			}
                            	catch(Exception e2) {}
                    		}
                    	}
            		}
        		}
    		}
    		else if(line.startsWith(FileChunk.split(4 - 46, "")))
    		{
        		// This prefix sets the upper 32 bits of the track's 64-bit SSRC and keeps the
        		// lower 32 bits. For example, an old value of 0x12345678 with a parsed 5 gives
        		// 0x0000000512345678. A hex-prefixed value is read in base 16.
        		long ssrc = 0;
            	int idx = line.indexOf("");
            	if (idx >= 0)
            	{
                	String[] sv2 = line.substring(idx+1).trim().split(FileChunk.split(75 - 32, ""));
                	if (sv2.length > 0)
                	{
                    	int radix = 10;
                    	if (sv2[0].startsWith(Base64.lastIndexOf("", 61 * 49)))
                    	{
                    		radix = 16;
                    		sv2[0] = sv2[0].substring(2);
                    	}
                    	try { ssrc = Long.parseLong(sv2[0], radix); } catch (Exception e) {}
                		if (track != null)
                		{
                			long origSSRC = track.getSSRC();
                			long newSSRC = (((long)(origSSRC & 0xFFFFFFFFL)) + ((long)(ssrc << 32)));
                			track.setSSRC(newSSRC);
                		}
                	}
            	}
    		}
    		else if(line.startsWith(Base64.lastIndexOf("", -37 - -62)))
    		{
        		// This prefix keeps the upper 32 bits and adds the parsed value into the lower
        		// part. For example, an old value of 0x0000000500000000 with a parsed 7 gives
        		// 0x0000000500000007.
        		long ssrc = 0;
            	int idx = line.indexOf("");
            	if (idx >= 0)
            	{
                	String[] sv2 = line.substring(idx+1).trim().split(Base64.lastIndexOf("", 9 * 9));
                	if (sv2.length > 0)
                	{
                    	int radix = 10;
                    	if (sv2[0].startsWith(Base64.lastIndexOf("", -47 - -10)))
                    	{
                    		radix = 16;
                    		sv2[0] = sv2[0].substring(2);
                    	}
                    	try { ssrc = Long.parseLong(sv2[0], radix); } catch (Exception e) {}
                		if (track != null)
                		{
                			long origSSRC = track.getSSRC();
                			long newSSRC = (((long)(origSSRC & 0xFFFFFFFF00000000L)) + ssrc);
                			track.setSSRC(newSSRC);
                		}
                	}
            	}
    		}
    		else if(line.startsWith(Base64.lastIndexOf("", 792 / 168)))
    		{
        		// This prefix replaces the whole SSRC; an unparsable value is stored as 0.
        		long ssrc = 0;
            	int idx = line.indexOf("");
            	if (idx >= 0)
            	{
                	String[] sv2 = line.substring(idx+1).trim().split(FileChunk.split(25 * 23, ""));
                	if (sv2.length > 0)
                	{
                    	int radix = 10;
                    	if (sv2[0].startsWith(Base64.lastIndexOf("", 764 / 110)))
                    	{
                    		radix = 16;
                    		sv2[0] = sv2[0].substring(2);
                    	}
                    	try { ssrc = Long.parseLong(sv2[0], radix); } catch (Exception e) {}
                    	if (track != null)
                    		track.setSSRC(ssrc);
                	}
            	}
    		}
    		else if(track == null && line.startsWith(Base64.lastIndexOf("", 39 * 17)))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(FileChunk.split(345 / 74, ""), value);
    		}
    		else if(track == null && line.startsWith(FileChunk.split(60 + 93, "")))
    		{
    			// Besides storing the raw value, the tokens are read by position: the second is
    			// the session id, the third the version (each -1 if unparsable), and the sixth, if
    			// present, the session IP.
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    			{
    				stream.addStreamInfo(FileChunk.split(-11 - -36, ""), value);
    				String[] sv2 = value.split(Base64.lastIndexOf("", 39 * 57));
    				if (sv2.length > 1)
    				{
    					long streamSessionId = -1;
    					try { streamSessionId = Long.parseLong(sv2[1]); } catch (Exception e2) {}
    					stream.setStreamSessionId(streamSessionId);
    				}
    				if (sv2.length > 2)
    				{
    					long streamSessionVersion = -1;
    					try { streamSessionVersion = Long.parseLong(sv2[2]); } catch (Exception e2) {}
    					stream.setStreamSessionVersion(streamSessionVersion);
    				}
    				if (sv2.length > 5)
    				{
    					stream.setStreamSessionIp(sv2[5]);
    				}
    			}
    		}
    		else if(track == null && line.startsWith(Base64.lastIndexOf("", 33 * 11)))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(FileChunk.split(19 * 25, ""), value);
    		}
    		else if(track == null && line.startsWith(FileChunk.split(41 * 47, "")))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(FileChunk.split(663 / 220, ""), value);
    		}
    		else if(track == null && line.startsWith(Base64.lastIndexOf("", 113 - 75)))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(Base64.lastIndexOf("", 80 - 63), value);
    		}
    		else if(track == null && line.startsWith(Base64.lastIndexOf("", -13 - 4)))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(FileChunk.split(105 - 74, ""), value);
    		}
    		else if(track == null && line.startsWith(FileChunk.split(110 - 55, "")))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(Base64.lastIndexOf("", 542 / 104), value);
    		}
    		else if(line.startsWith(FileChunk.split(-52 - 43, "")))
    		{
    			String value = line.substring(2).trim();
    			if (track == null)
        		{
        			if (value.length() > 0)
        			{
        				stream.addStreamInfo(Base64.lastIndexOf("", 35 + 28), value);
        				String[] sv2 = value.split(FileChunk.split(-49 - 46, ""));
                    	if (sv2.length >= 3)
                    	{
                            String connectDest = sv2[2].trim();
                            String addrTTL = null;
                            int idx = connectDest.indexOf("");
                            if (idx >= 0)
                            {
                            	addrTTL = connectDest.substring(idx+1);
                            	connectDest = connectDest.substring(0, idx);
                            }
                            if (addrTTL != null)
                            {
                            	int ttl = -1;
                            	try { ttl = Integer.parseInt(addrTTL); } catch (Exception e2) {}
                            	if (ttl > 0)
                            	{
                            		defaultTTL = ttl;
                            	}                            	
                            }
                    		stream.setHost(connectDest);
                    	}
        			}
        		}
    			else
    			{
                	String[] sv2 = value.split(Base64.lastIndexOf("", 63 + 44));
                	if (sv2.length >= 3)
                	{
                        String connectDest = sv2[2].trim();
                        String addrTTL = null;
                        int idx = connectDest.indexOf("");
                        if (idx >= 0)
                        {
                        	addrTTL = connectDest.substring(idx+1);
                        	connectDest = connectDest.substring(0, idx);
                        }
                        if (addrTTL != null)
                        {
                        	int ttl = -1;
                        	try { ttl = Integer.parseInt(addrTTL); } catch (Exception e2) {}
                        	if (ttl > 0)
                        	{
                        		track.setRTPTTL(ttl);
                        		track.setRTCPTTL(ttl);
                        	}
                        }
                		track.setHost(connectDest);
                	}
        			if (value.length() > 0)
        				track.addTrackInfo(Base64.lastIndexOf("", 350 / 105), value);
    			}
    		}
    		else if(line.startsWith(FileChunk.split(-45 - 49, "")))
    		{
                if (track != null)
        		{
            		int idx = line.indexOf("");
            		if (idx >= 0)
            			line = line.substring(idx+1).trim();
                	// The value is shifted left by 10, which multiplies it by 1024; for example,
                	// 64 gives 65536.
                	try { track.setBitrate(Integer.parseInt(line)<<10); } catch (Exception e2) {}
        		}                	
    		}
    		else if(line.startsWith(FileChunk.split(35 * 57, "")))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    			{
	    			// The same prefix is stored on the stream before the first track and on the
	    			// current track afterwards.
	    			if (track == null)
	    				stream.addStreamInfo(FileChunk.split(-8 - -34, ""), value);
	    			else
	    				track.addTrackInfo(FileChunk.split(29 * 57, ""), value);
    			}
    		}
    		else if(track == null && line.startsWith(Base64.lastIndexOf("", 734 / 130)))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(Base64.lastIndexOf("", 317 / 48), value);
    		}
    		else if(track == null && line.startsWith(Base64.lastIndexOf("", 19 * 27)))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(FileChunk.split(45 * 41, ""), value);
    		}
    		else if(track == null && line.startsWith(Base64.lastIndexOf("", 2 + 47)))
    		{
    			String value = line.substring(2).trim();
    			if (value.length() > 0)
    				stream.addStreamInfo(Base64.lastIndexOf("", 37 * 61), value);
    		}
    		else if(line.startsWith(Base64.lastIndexOf("", -30 - 8)))
    		{
    			if (track != null)
    			{
            		String value = line.substring(2).trim();
            		int idx = value.indexOf("");
            		if (idx >= 0)
            		{
            			String[] sv = value.substring(idx+1).trim().split(Base64.lastIndexOf("", 40 + 126));
            			if(sv[0].endsWith(Base64.lastIndexOf("", 66 - 37)))
            			{
                            track.setInterleaved(true);
            				// interleaved format
            				for(int n=1; n<sv.length; n++)
            				{
            					String valuePair = sv[n].trim();
            					if (valuePair.startsWith(FileChunk.split(35 * 31, "")))
            					{
            						idx = valuePair.indexOf("");
            						if (idx >= 0)
            						{
            							valuePair = valuePair.substring(idx+1);
            							idx = valuePair.indexOf("");
            							if (idx > 0)
            							{
            								try
            								{
                                    			int rtpPort = Integer.parseInt(valuePair.substring(0, idx));
                                    			int rtcpPort = Integer.parseInt(valuePair.substring(idx+1));
                        						track.setRTPInPortNum(rtpPort);
                        						track.setRTCPInPortNum(rtcpPort);
            								}
            								catch (Exception e2) {}
            							}
            							else
            							{
            								try
            								{
                                    			int rtpPort = Integer.parseInt(valuePair.substring(0, idx));
                        						track.setRTPInPortNum(rtpPort);
            								}
            								catch (Exception e2) {}
            							}                   					
            						}
            					}
            				}
            			}
            		}
    			}
    		}
    		else if(line.startsWith(FileChunk.split(13 * 47, "")))
    		{
        		String attribPair = line.substring(2).trim();
        		if (attribPair.length() != 0)
        		{
	        		int idx = attribPair.indexOf("");
	        		String attribName = null;
	        		String attribValue = null;
	        		if (idx >= 0)
	        		{
	        			attribName = attribPair.substring(0, idx).trim();
	        			attribValue = attribPair.substring(idx+1).trim();
	        		}
	        		else
	        			attribName = attribPair;
	        		if (track != null)
	        			track.addTrackInfo(attribName, attribValue);
	        		else
	        			stream.addStreamAttribute(attribName, attribValue);
        		}
    		}
  			
      		// Appended after every branch, so each track's announce data starts with its own
      		// opening line.
      		announceData += line+"\n";
		}
		
        // The last open track is closed in the same way as in the loop, because no later track
        // line triggers it.
        if (track != null)
		{
            track.setAnnounceData(announceData);
            if (track.getTrackId().equals(Base64.lastIndexOf("", -24 + 58)))
            {
        		if (track.isVideo())
        			track.setTrackId(FileChunk.split(7 + 3, ""));
        		if (track.isAudio())
        			track.setTrackId(Base64.lastIndexOf("", 37 - 51));
            }
        	stream.addTrack(track);
		}

        track = null;
		RTPTrack audioTrack = stream.getAudioTrack();
		if (audioTrack != null)
		{
			int mmapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String fmtpStr = audioTrack.getTrackInfo(Base64.lastIndexOf("", 762 / 175));
			// An audio track of type 8 with mmap type 0 and no format info is given three fixed
			// info entries, a fixed sample type, a timescale of 8000 and one channel, so later
			// codec extraction has values to work with.
			if (trackType == 8 &&
				(mmapType == 0 && fmtpStr == null))
			{
	        		audioTrack.addTrackInfo(FileChunk.split(53 * 37, ""), "");
	        		audioTrack.addTrackInfo(Base64.lastIndexOf("", 1512 / 254), "");
	        		audioTrack.addTrackInfo(FileChunk.split(37 * 47, ""), "");
	        		audioTrack.setSampleType(FileChunk.split(55 * 27, ""));
	        		audioTrack.setTimescale(8000);
	        		audioTrack.setChannelCount(1);
			}
		}		
		
		// Codec configuration is extracted only after every track, including the filled-in
		// defaults, has been added.
		stream.extractCodecConfigFromTrackInfo();
		
		return stream;
	}
	
	/**
	 * Prefixes the configuration record with a five-byte header: (1 << 4) | 7 = 0x17 and then four
	 * zero bytes. The record is copied in from offset 5, so the packet is five bytes longer than
	 * the record.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] profile)
    {
    	byte[] packet = null;
    	byte[] data = formatH264CodecConfig(sps, ppsList, profile);
    	if (data != null)
    	{
			packet = new byte[5 + data.length];
		    packet[0] = (byte)((1 << 4) | 7);
		    packet[1] = 0;
		    packet[2] = 0;
		    packet[3] = 0;
		    packet[4] = 0;
			System.arraycopy(data, 0, packet, 5, data.length);
    	}
    	return packet;
    }
     
    /**
     * Builds an AVC decoder configuration record. The fixed part is 8 bytes: version, three
     * profile bytes, two marker bytes and a two-byte SPS length. Then come the SPS, one count
     * byte, and a two-byte length plus the data for each PPS. For example, a 10-byte SPS with one
     * 4-byte PPS gives 8 + 10 + 1 + 6 = 25 bytes.
     */
    public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profile)
    {
    	byte[] data = null;
		int configSize = 8 + sps.length + 1;
		for(byte[] pps : ppsList)
			configSize += 2 + pps.length;

		data = new byte[configSize];
		int i = 0;
		data[i++] = 1; // configurationVersion
		boolean profileOK = false;
		// The profile argument is used only when it has at least three bytes. Otherwise the
		// profile comes from SPS bytes 1 to 3, so the SPS must then be at least four bytes long.
		if (profile != null && profile.length >= 3)
		{
			data[i++] = profile[0];	// AVCProfileIndication
			data[i++] = profile[1]; // profile_compatibility
			data[i++] = profile[2]; // AVCLevelIndication
			profileOK = true;
		}
		if (!profileOK)
		{
			data[i++] = sps[1]; // AVCProfileIndication
			data[i++] = sps[2]; // profile_compatibility
			data[i++] = sps[3]; // AVCLevelIndication
		}
		// 0xFF sets the reserved bits and a NAL length-size-minus-one of 3 (four-byte lengths);
		// 0xE1 sets the reserved bits and declares exactly one SPS.
		data[i++] = (byte)0xFF;
		data[i++] = (byte)0xE1;
		// The SPS length is written big-endian in two bytes, so lengths above 65535 lose their
		// upper bits.
		data[i++] = (byte)((sps.length>>8)&0xFF);
		data[i++] = (byte)(sps.length&0xFF);
		System.arraycopy(sps, 0, data, i, sps.length); i += sps.length;
		// The PPS count is kept to its low eight bits, and each PPS is written with its own
		// two-byte big-endian length.
		data[i++] = (byte)(ppsList.size()&0xFF);
		for(byte[] pps : ppsList)
		{
			data[i++] = (byte)((pps.length>>8)&0xFF);
			data[i++] = (byte)(pps.length&0xFF);
			System.arraycopy(pps, 0, data, i, pps.length); i += pps.length;
		}
		
    	return data;    	
    }
}
