/*
 * Turns RTCP SDES items for a track into an AMF data event written into the track's media stream.
 * onSDES is invoked through RTCPHandler.notifyEventSDES, packs the name/value map into a mixed
 * array behind a leading string item, serializes it, and writes it as a data packet timed against
 * the media already on the stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		try
		{
			// Nothing is built unless the RTP stream is set to send SDES events, so listeners can
			// stay registered at no cost when the feature is off.
			if (track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray sdesObj = new AMFDataMixedArray();
				for (String key : items.keySet())
				{
					sdesObj.put(key, new AMFDataItem(items.get(key)));
				}

				AMFDataList eventObj = new AMFDataList();
				eventObj.add(new AMFDataItem(Base64.lastIndexOf("", -24 - -14)));
				eventObj.add(sdesObj);

				byte[] data = eventObj.serialize();

				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && data != null)
				{
					// Holding the stream lock keeps the type, timecode, size, start and add calls
					// in one unbroken sequence, so media packet writes cannot interleave with
					// them.
					synchronized (track.getRTPStream().getStreamLock())
					{
						// The event takes the later of the current audio and video timecodes; 0 or
						// less means no media has been written yet, and the event is dropped.
						long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());

						if (timecode > 0)
						{
							stream.setDataType(18);

							stream.setDataTC(timecode, true);

							stream.setDataSize(data.length);
							stream.startDataPacket();
							stream.addDataData(data, 0, data.length);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged here and the event is lost; the RTCP handler that called this
			// never learns of them.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.lastIndexOf("", 1502 / 217) + e.toString());
			e.printStackTrace();
		}
	}
}
