/*
 * Gives a live play a player that is picked at run time from the live stream packetizer settings.
 * init installs a no-op player before the superclass init runs. initLiveStreamRepeating reaches
 * the application instance through the parent stream's stream map, then its virtual host and
 * packetizer list, to find the definition named by lspName. If that definition names a player
 * class, the class is loaded by reflection, swapped in and initialised with the same parent and
 * stream map, so init must be called first.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{

	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{

	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Set before super.init so a player exists even when no player class is configured or
		// loading fails.
		player = new NullLivePlayer();
		super.init(stream, streams);
	}

	public void initLiveStreamRepeating(String asName, String lspName)
	{
		super.initLiveStreamRepeating(asName, lspName);
				
		try
		{
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// A null application instance, virtual host or packetizer list ends the method
			// quietly.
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
							String playerClassStr = lspDef.getLiveRepeaterPlayerClass();
							if (playerClassStr != null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.lastIndexOf("", 63 - -33) + playerClassStr);
								
								ILivePlayer clientPlayer = null;

								try            
								{
									// Needs a fully qualified class name on the classpath with a
									// public no-argument constructor.
									Class<?> c = Class.forName(playerClassStr);
									if (c != null)
										clientPlayer = (ILivePlayer)c.newInstance();
									else
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf("", 492 / 72) + playerClassStr);
										return;
									}
								}
								catch (Exception e)
								{
									// Covers a missing class, failed construction and a class that
									// does not implement ILivePlayer; clientPlayer stays null, so
									// the warning below also fires.
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.split(29 - -48, "") + e.toString());
								}

								if (clientPlayer == null)
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.split(83 + 76, "") + playerClassStr);
								else
								{
									// The field changes before the new player's init, so an
									// exception there is logged by the outer catch with the new
									// player already installed.
									this.player = clientPlayer;
									clientPlayer.init(parent, streams);
								}
							}
							else
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf("", 33 * 55) + playerClassStr);
						}
						else
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.split(1123 / 231, "") + lspName);
					}
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.split(-4 - -58, "") + e.toString());
		}
	}

}
