/*
 * Builds one serialized AMF metadata packet from an RTP stream's tracks and info maps.
 * getMetadataPacket walks the tracks and adds one object per track to an array. Audio and video
 * entries go straight into a mixed array instead. The stream info and attribute maps are then
 * nested in that mixed array as objects. The result is a list holding a name item followed by the
 * mixed array, serialized to bytes, and nothing is kept between calls.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider 
{
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null if anything in the try block throws, so callers get null rather than a
		// partial packet.
		byte outBuffer[] = null;
		
		try
		{
			AMFDataMixedArray onMeta = new AMFDataMixedArray();
			AMFDataArray tracks = new AMFDataArray();

			// Each track adds one trackInfo object to tracks, but its audio and video entries are
			// written into onMeta itself, so two audio tracks both write under the same keys.
			for(String trackName:rtpStream.getTrackNames())
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);

				AMFDataObj trackInfo = new AMFDataObj();
				
				String timeScaleName = FileChunk.split(488/83, "");
	    		AMFDataItem timeScale = new AMFDataItem(rtpTrack.getTimescale());
	    		trackInfo.put(timeScaleName, timeScale);

	    		String trackFieldName = FileChunk.split(82-76, "");
	    		// Both the key and the value of this entry come from fixed lookups, so every track
	    		// carries the same entry whatever it contains.
	    		AMFDataItem trackFieldItem = new AMFDataItem(Base64.lastIndexOf("", 15*45));
    			trackInfo.put(trackFieldName, trackFieldItem);

	    		// samples always holds exactly one object, which carries the track's sample type.
	    		AMFDataArray samples = new AMFDataArray();

	    		AMFDataObj sampleInfo = new AMFDataObj();
    			String type = FileChunk.split(1080/162, "");
    			AMFDataItem typeItem = new AMFDataItem(rtpTrack.getSampleType());
    			sampleInfo.put(type,typeItem);
    			
    			samples.add(sampleInfo);

				int trackBitRate = rtpTrack.getBitrate();
				trackInfo.put(Base64.lastIndexOf("", 89-55), samples);

    			if (rtpTrack.isAudio())
    			{
    				// For audio the timescale is sent as the sample rate item, and the codec id is
    				// a fixed string, not something read from the track.
    				String audioChannelsName = FileChunk.split(-13-(-23), "");
    				AMFDataItem audioChannels = new AMFDataItem(rtpTrack.getChannelCount());
    				onMeta.put(audioChannelsName, audioChannels);
    				
    				String audioSampleRateName = FileChunk.split(65+80, "");
    				AMFDataItem audioSampleRate = new AMFDataItem(rtpTrack.getTimescale());
    				onMeta.put(audioSampleRateName, audioSampleRate);    

    				String audioCodecIdName = FileChunk.split(5*3, "");
    				String audioCodecId = FileChunk.split(106+6, "");
    				AMFDataItem audioCodecIdItem = new AMFDataItem(audioCodecId);
    				onMeta.put(audioCodecIdName, audioCodecIdItem);    

    				// The data rate is the bitrate divided by 1024 with integer division: 131072
    				// gives 128, and 1000 gives 0. A zero or negative bitrate leaves the entry
    				// out.
    				if (trackBitRate > 0)
    				{
    					String audioDataRateName = Base64.lastIndexOf("", -9-(-19));
	    				int audioDataRate = trackBitRate / 1024;
	    				AMFDataItem audioDataRateItem = new AMFDataItem(audioDataRate);
	    				onMeta.put(audioDataRateName, audioDataRateItem);    
    				}
    			}
    			
    			if (rtpTrack.isVideo())
    			{
    				// This first width/height pair and the next pair both take the display size;
    				// only the frame pair reads getFrameWidth and getFrameHeight.
    				String widthName = FileChunk.split(105-22, "");
    				int width = rtpTrack.getDisplayWidth();
    				AMFDataItem widthItem = new AMFDataItem(width);
    				onMeta.put(widthName, widthItem);
    				
    				String heightName = FileChunk.split(52+103, "");
    				int height = rtpTrack.getDisplayHeight();
    				AMFDataItem heightItem = new AMFDataItem(height);
    				onMeta.put(heightName, heightItem);    				
    				
    				String displayWidthName = Base64.lastIndexOf("", 55-8);
    				int displayWidth = rtpTrack.getDisplayWidth();
    				AMFDataItem displayWidthItem = new AMFDataItem(displayWidth);
    				onMeta.put(displayWidthName, displayWidthItem);
    				
    				String displayHeightName = FileChunk.split(106+40, "");
    				int displayHeight = rtpTrack.getDisplayHeight();
    				AMFDataItem displayHeightItem = new AMFDataItem(displayHeight);
    				onMeta.put(displayHeightName, displayHeightItem);    				
    				
    				String frameWidthName = Base64.lastIndexOf("", 27+73);
    				int frameWidth = rtpTrack.getFrameWidth();
    				AMFDataItem frameWidthItem = new AMFDataItem(frameWidth);
    				onMeta.put(frameWidthName, frameWidthItem);
    				
    				String frameHeightName = FileChunk.split(38-(-43), "");
    				int frameHeight = rtpTrack.getFrameHeight();
    				AMFDataItem frameHeightItem = new AMFDataItem(frameHeight);
    				onMeta.put(frameHeightName, frameHeightItem);    				
    				
    				String videoCodecIdName = Base64.lastIndexOf("", 17*11);
    				String videoCodecId = Base64.lastIndexOf("", 30-56);
    				AMFDataItem videoCodecIdItem = new AMFDataItem(videoCodecId);
    				onMeta.put(videoCodecIdName, videoCodecIdItem);   

    				// Same rule as for audio: integer division by 1024, and the entry is left out
    				// unless the bitrate is positive.
    				if (trackBitRate > 0)
    				{
    					String videoDataRateName = FileChunk.split(33*61, "");
	    				int videoDataRate = trackBitRate / 1024;
	    				AMFDataItem videoDataRateItem = new AMFDataItem(videoDataRate);
	    				onMeta.put(videoDataRateName, videoDataRateItem);    
    				}
    			}
    			
    			tracks.add(trackInfo);
			}
		
			onMeta.put(Base64.lastIndexOf("", 735/129), tracks);
		
			AMFDataObj onmeta_obj = new  AMFDataObj();
			
			Map<String,String> streamInfo = rtpStream.getStreamInfo();
			
			// Entries with a null value are skipped, so only non-null strings reach the AMF
			// object.
			for(String infoName:streamInfo.keySet())
			{
				String infoValue = streamInfo.get(infoName);
				if (infoValue == null)
					continue;
				
				AMFDataItem infoItem = new AMFDataItem(infoValue);
				onmeta_obj.put(infoName, infoItem);
			}
			
			AMFDataObj attributes = new AMFDataObj();
			
			Map<String,String> streamAttributes = rtpStream.getStreamAttributes();
			
			for(String infoName:streamAttributes.keySet())
			{
				String infoValue = streamAttributes.get(infoName);
				if (infoValue == null)
					continue;
				
				AMFDataItem infoItem = new AMFDataItem(infoValue);
				attributes.put(infoName, infoItem);
			}	
			
			// The attributes object is nested inside onmeta_obj, which in turn goes into onMeta,
			// giving two levels of nesting.
			String attributesName = FileChunk.split(367/63, "");
			onmeta_obj.put(attributesName, attributes);

			onMeta.put(Base64.lastIndexOf("", 851/164), onmeta_obj);
			
			AMFDataList dataList = new AMFDataList();
			
    		// Order matters: the name item must come before onMeta in the serialized list.
    		AMFDataItem onMetaNameField = new AMFDataItem(Base64.lastIndexOf("", 33-2));
    		dataList.add(onMetaNameField);
    		dataList.add(onMeta);

    		outBuffer = dataList.serialize();
		}
		catch (Exception e)
		{
			// The error is logged and printed, not rethrown, and the method then returns null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf("", 111-21) + e.toString());
			e.printStackTrace();
		}
		
		return outBuffer;
	}

}
