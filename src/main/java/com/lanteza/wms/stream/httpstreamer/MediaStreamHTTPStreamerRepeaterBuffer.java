/*
 * Gives a live stream a receiver that is picked at run time from the live stream packetizer
 * settings. init installs a no-op receiver before the superclass init runs.
 * initLiveStreamRepeating then goes from the stream map to the application instance, its virtual
 * host and its packetizer list to find the definition named by lspName. If that definition names a
 * receiver class, the class is loaded by reflection and swapped in, so init must be called first.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{

	public MediaStreamHTTPStreamerRepeaterBuffer()
	{

	}

	public void init(MediaStreamMap streams, int streamId, WMSProperties properties)
	{
		// Installed before super.init so the stream already holds a receiver when no receiver
		// class is configured or loading it fails.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, streamId, properties);
	}

	public void initLiveStreamRepeating(String asName, String lspName)
	{
		super.initLiveStreamRepeating(asName, lspName);
		
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A null application instance, virtual host or packetizer list ends the method without
			// logging anything.
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();

				if (vhost != null)
				{
					LiveStreamPacketizerList lspList = vhost.getLiveStreamPacketizerList();					
					if (lspList != null)
					{
						LiveStreamPacketizerItem lspDef = lspList.getLiveStreamPacketizerDef(lspName);
						if (lspDef != null)
						{
							String bufferClassStr = lspDef.getLiveRepeaterReceiverClass();
							if (bufferClassStr != null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.split(60 - -7, "") + bufferClassStr);
								
								ILiveReceiver clientBuffer = null;

								try            
								{
									// The class is loaded by its fully qualified name, so it must
									// be on the classpath and have a public no-argument
									// constructor for newInstance to succeed.
									Class<?> c = Class.forName(bufferClassStr);
									if (c != null)
										clientBuffer = (ILiveReceiver)c.newInstance();
									else
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.lastIndexOf("", 55 * 15) + bufferClassStr);
										return;
									}
								}
								catch (Exception e)
								{
									// A missing class, failed construction or a class that does
									// not implement ILiveReceiver lands here, leaving clientBuffer
									// null so the warning below is also logged.
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.lastIndexOf("", 35 + 79) + e.toString());
								}

								if (clientBuffer == null)
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.split(492 / 85, "") + bufferClassStr);
								else
								{
									// The field is replaced before the new receiver's init runs,
									// so if that init throws, the outer catch logs it with the new
									// receiver already installed.
									this.liveReceiver = clientBuffer;
									clientBuffer.init(this);
								}
							}
							else
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.split(40 + 43, "") + bufferClassStr);
						}
						else
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.lastIndexOf("", -45 - -42) + lspName);
					}
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.split(60 - 38, "") + e.toString());
		}
	}

}
