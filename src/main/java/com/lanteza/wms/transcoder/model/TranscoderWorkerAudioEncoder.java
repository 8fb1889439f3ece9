/*
 * Encodes decoded audio for one transcoder destination with a native encoder, or forwards
 * pass-through packets, and delivers each result as an audio tag to the packet sorter or straight
 * to the destination publisher. init binds the session objects and the shared lock; setupEncoder
 * then adds the native encoder, and initializeEncoder configures it and builds codec private data.
 * addEncoderFrame and addPassThroughPacket queue work under the session audio lock, and run drains
 * that queue. While draining, run encodes each frame, sends codec config when the destination asks
 * for it, sends encoded packets and marks the decoder frame done.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Worker for one audio destination; its queue and its updates to the session encode share the
 * session audio lock, so they are serialized with other users of that lock.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle; stays -1 until setupEncoder gets an id from audioEncoderAdd, and is
	 * never set when the destination is pass-through or disabled.
	 */
	private long encoderId = -1;
	/**
	 * Pending work, added by the two add methods and removed from the head by run, always under
	 * lock; each holder carries either a decoded frame or a pass-through packet, and run handles
	 * whichever is set.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue	= new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Copied from the destination in init; initializeEncoder and setupEncoder read the destination
	 * again instead of these copies.
	 */
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Built by initializeEncoder from the encoder headers; stays null if initialization fails or
	 * returns no header bytes, and sendVorbisCodecConfig then sends codec info without a config.
	 */
	private byte[] codecPrivateData = null;
	private int channels = 0;
	/**
	 * Used as the divisor for every outgoing timestamp; set by initializeEncoder and replaced by
	 * the frame's own rate in sendAACCodecConfig.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode audioEncode = null;

	/**
	 * Stays true until the first pass-through packet that is not a codec config has been sent, so
	 * the MP3 layer check runs only once.
	 */
	private boolean firstPacketPending = true;

	private ITranscoderWorkerSorterSender sorterSender = null;
	
	/**
	 * Must run before any other method: everything else uses the session objects, the lock and the
	 * encode record looked up here by the destination name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		super.init(liveStreamTranscoder);
		this.name = audioDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.name);
		this.sorterSender = transcodingSession.getSortAdderWorker(this.name);
		// Takes the session audio lock rather than creating one, so the queue is guarded by the
		// same monitor that protects the session audio encode records.
		lock = this.sessionAudio.getLock();
		
		this.passThrough = audioDestination.isPassThrough();
		this.disabled = audioDestination.isDisable();
		this.audioDestination = audioDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codecId = audioDestination.getCodec();
		
		this.audioEncode = sessionAudio.getEncode(this.name);
	}
	
	/**
	 * Configures the native encoder in a fixed order: sample rate, channels, quality 1.0, bitrate,
	 * optional extra parameters, then initialize and fetch headers. Any nonzero return from a
	 * required step logs the name and code and returns, leaving the encoder uninitialized and
	 * codecPrivateData unchanged; a failed extra-parameter call only logs and continues. The
	 * channels and sample rate are stored before the pass-through and disabled checks, so the send
	 * methods still have them in those modes.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{		
		long ret = 0;
		int i = 0;
		List<TranscoderPacket> headers;	
		
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (this.audioDestination.isPassThrough())
				return;
			if (this.audioDestination.isDisable())
				return;
			
			// Each native call is followed by doNativeLogging so messages produced by that call
			// are emitted before the return code is checked.
			ret = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderId, sampleRate);
			doNativeLogging();
			
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 484 / 105)+name+FileChunk.split(47 * 15, "")+ret);
				return;	
			}

			ret = nativeSession.audioEncoderSetChannels(nativeObj, encoderId, channels);
			doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -42 - -23)+name+Base64.lastIndexOf("", 29 * 37)+ret);
				return;	
			}
			
			ret = nativeSession.audioEncoderSetQuality(nativeObj, encoderId, 1.0);
			doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(23 * 11, "")+name+FileChunk.split(24 + 44, "")+ret);
				return;	
			}
			
			ret = nativeSession.audioEncoderSetBitrate(nativeObj, encoderId, audioDestination.getBitrate());
			doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 25 * 25)+name+FileChunk.split(1284 / 235, "")+ret);
				return;	
			}
						
			// Extra parameters are resolved for the destination's implementation; a null or empty
			// map skips this step entirely.
			Map<String, String> parameters = audioDestination.getEncodingParameters();
			if (parameters != null && parameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(parameters, audioDestination.getImplementation());
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue values[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
				
					ret = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderId, values);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 57 - 16)+name+Base64.lastIndexOf("", 27 * 7)+FLVUtils.audioCodecToString(audioDestination.getCodec())+Base64.lastIndexOf("", 73 - 17)+ret);
				}
			}
			
			// Reads back the current values of all parameters of this implementation and logs each
			// one's type, description, group, name and value, only when the destination asks for
			// it.
			if (audioDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getImplementation(), true);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue values[] = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
	
					ret = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId, values);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(13 * 51, "")+name+Base64.lastIndexOf("", 36 + 9)+FLVUtils.audioCodecToString(audioDestination.getCodec())+Base64.lastIndexOf("", 679 / 116)+ret);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.split(29 - -40, "")+name+FileChunk.split(80 + 113, ""));
						for(i=0; i<values.length; i++)
						{
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)values[i];
							logger.info(FileChunk.split(-38 - 58, "")+holder.dataTypeToString()+FileChunk.split(-62 - 55, "")+holder.getDescription() );
							logger.info(holder.getGroupName()+""+holder.getVariableName()+Base64.lastIndexOf("", 53 * 17)+holder.valueToString());
						}
					}
				}
			}
			
			// init the encoder to use these parameters
			ret = nativeSession.audioEncoderInitialize(nativeObj,  encoderId);
			doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(126 - 34, "")+name+Base64.lastIndexOf("", 9 + 37)+ret);
				return;	
			}
			
			// The native call fills this list with header packets after initialize succeeds; their
			// total length decides whether private data is built.
			headers = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderId, headers);
			doNativeLogging();
			
			i =0;
			int len = 0;
			for(TranscoderPacket packet: headers)
			{
				len += packet.len;
				i++;
			}
			
			// With headers of 30, 60 and 3000 bytes, len is 3090, the array is 3093 bytes, bytes 1
			// and 2 hold 30 and 60, and the headers are copied in order from index 3.
			if (len > 0)
			{			
				// private data layout:
				//	02        number of packets, minus one
				//	xx        length of header 1
				//	xx        length of header 2
				//	...       header 1 ...
				//	...       header 2 ...
				//	...       header 3 ...
				
				this.codecPrivateData = new byte[len+3];
				// Headers start after the three layout bytes, so the copy begins at index 3 and
				// advances by each packet's length.
				int idx = 3;			
				for(TranscoderPacket packet: headers)
				{
					System.arraycopy(packet.buffer, 0, this.codecPrivateData, idx, (int)packet.len);
					idx += packet.len;
				}
								
				this.codecPrivateData[0] = (byte)0x02;

				// set the size of the first header buffer	
				this.codecPrivateData[1] = (byte)(headers.get(0).len & 0xFF);
				// set the size of the second headerbuffer
				this.codecPrivateData[2] = (byte)(headers.get(1).len & 0xFF);

				// The encode record is fetched again under the lock so its private data, channels
				// and sample rate are updated together.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode encode = sessionAudio.getEncode(name);
					if (encode != null)
					{
						encode.setAudioPrivateData(this.codecPrivateData);
						encode.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", 81 + 48)+name+FileChunk.split(31 * 39, "")+ret);
		}
	}

	/**
	 * Adds the native encoder for the destination codec unless the destination is pass-through or
	 * disabled, and records the returned id. Whatever the outcome, including an exception, the
	 * session encode is then marked as set up and the transcoder is notified.
	 */
	public void setupEncoder()
	{
		long ret = 0;

		try
		{
			if (!this.audioDestination.isPassThrough() && !this.audioDestination.isDisable())
			{
				TranscoderLongByReference encoderIdByRef = new TranscoderLongByReference();
				ret = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0, encoderIdByRef);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -57 + 102)+ret);
				}
				else
				{
					this.encoderId = encoderIdByRef.value;

					// Maps the new encoder id to the destination name in the session log context,
					// so native log output can be tied to this destination.
					transcodingSession.addLogContextMap(FileChunk.split(37 * 19, "")+this.encoderId, name);
					
					doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf("", -66 - 36)+name+FileChunk.split(269 / 49, "")+ret);
		}
			
		// prep the encoded codec info
		this.audioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(this.audioEncode);
	}

	/**
	 * Builds one line with the destination name, bitrate and, when codec info exists, codec,
	 * profile, sample rate and channels; codec ids 2 and 10 show the object type as an AAC profile
	 * name, others as a number. The line is logged only while getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = this.audioEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.split(44 - 1, "")+name+FileChunk.split(-44 - 11, ""));
		sb.append(FileChunk.split(21 * 13, "")+audioDestination.getBitrate()+Base64.lastIndexOf("", 803 / 201));
		
		if (codecInfo != null)
		{	
			sb.append(FileChunk.split(1161 / 238, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.lastIndexOf("", 43 - 47));
			sb.append(Base64.lastIndexOf("", 97 + 104)+(codecInfo.getCodecId() == 2 || codecInfo.getCodecId() == 10  ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+Base64.lastIndexOf("", 68 + 63));
			sb.append(FileChunk.split(1229 / 249, "")+codecInfo.getAudioSampleFrequency()+Base64.lastIndexOf("", 45 * 33));
			sb.append(FileChunk.split(105 - 24, "")+codecInfo.getAudioChannels());
					
		}
		
		if (audioDestination.getAndSetLogStop() == false)
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(sb.toString(), null, Base64.lastIndexOf("", 1445 / 210), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues the packet and calls runIfNeeded inside the same synchronized block, so queueing and
	 * the run check happen as one step.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame )
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports no work while the worker is inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (active == false)
				return false;
			return (frameQueue.size() > 0);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sends an unchanged pass-through packet as tag type 8 with its own absolute timecode, through
	 * the sorter when the session has one, otherwise to the publisher under the destination lock.
	 * Returns true once the send step completes without an exception; a missing publisher still
	 * counts as sent.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{		
		boolean ret = false;
		
		try
		{
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());	
				sorter.addAudioPacket(name, holder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			ret = true;
			
			// Codec config packets are skipped here, so the first media packet decides the check;
			// for codec id 2 a layer below 3 logs a warning, and the flag is then cleared for
			// good.
			if (firstPacketPending == true)
			{
				if (FLVUtils.isAudioCodecConfig(packet) == false)
				{
					if (FLVUtils.getAudioCodec(packet) == 2)
					{
						int layer = FLVUtils.getAudioMP3Layer(packet);
						if (layer < 3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.split(11 * 35, "")+name+FileChunk.split(336 / 62, "")+layer+Base64.lastIndexOf("", 41 * 27));
						}
					}
					
					this.firstPacketPending = false;
				}
			}
			
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(70 + 34, "")+name+Base64.lastIndexOf("", 11 - 4)+ex.toString());
		}
		
		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * With no data, sends the encoder packet minus its first 7 bytes behind the tag header 0xAF
	 * 0x01; with data, sends the given bytes as they are, which is how sendAACCodecConfig sends
	 * its ready-made config tag. Packets of 7 bytes or less are dropped and return false.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte data[])
	{
		byte newData[] = null;
		
		boolean ret = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				byte header[] = null;
				
				int len = 0;
				int offset = 0;
				if (data == null)
				{
					newData = packet.buffer;
					offset = 7;
					len = (int)(packet.len - offset);
					
					header = new byte[2];
					header[0] = (byte) 0xAF;
					header[1] = (byte) 1;
				}
				else
				{
					newData = data;
					len = newData.length;
				}
				// Timestamp in milliseconds is timecode * 1000 / sampleRate after rounding; a
				// timecode of 48000 at 48000 Hz gives (480000000 + 5) / 480000 = 1000.
				long timestamp = ((packet.timecode * 10000L + 5L) / (sampleRate * 10));

				try
				{
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					// With a sorter the header and payload go in as two fragments of one holder;
					// without one the publisher gets their combined length first, then each part
					// in order.
					if (sorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 8, timestamp);
						if (header != null)
							holder.addFragment(header, 0, header.length);	
						holder.addFragment(newData, offset, len);
						sorter.addAudioPacket(name, holder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(len + (header== null ? 0:header.length), timestamp);
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(newData, offset, len);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(63 - -44, "")+name+Base64.lastIndexOf("", 37 * 39)+ex.toString());
				}	
				
				// Set once the length check passes, even when the inner send threw and only
				// logged.
				ret = true;
			}
		}
		catch(Exception exx)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 59 * 25)+name+FileChunk.split(111 - 48, "")+exx.toString());
			exx.printStackTrace(); 
		}
		
		return ret;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}
	
	/**
	 * Same as sendAACFrame but nothing is stripped from the packet: with no data the whole buffer
	 * follows the tag header 0x90 0x01, and with data the given bytes are sent unchanged. Only a
	 * null buffer or zero length is rejected.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte data[])
	{
		byte newData[] = null;
		
		boolean ret = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte header[] = null;
				
				if (data == null)
				{
					newData = packet.buffer;
					
					header = new byte[2];
					header[0] = (byte) 0x90;
					header[1] = (byte) 1;
				}
				else
				{
					newData = data;
				}
				
				// Uses the same timecode-to-millisecond formula as sendAACFrame, so both codecs
				// share one time base.
				long timestamp = ((packet.timecode * 10000L + 5L) / (sampleRate * 10));

				try
				{
					TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sorterSender, 8, timestamp);
						if (header != null)
							holder.addFragment(header, 0, header.length);	
						holder.addFragment(newData, 0, newData.length);
					
						sorter.addAudioPacket(name, holder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData( newData.length + (header == null ? 0:header.length), timestamp);		
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(newData, 0, newData.length);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 72 + 9)+name+Base64.lastIndexOf("", 54 - -27)+ex.toString());
				}
					
				ret = true;
			}
		}
		catch(Exception exx)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(46 + 89, "")+name+FileChunk.split(567 / 116, "")+exx.toString());		}
		
		return ret;
	}

	/**
	 * Publishes codec info for codec id 9 built from the stored channels, sample rate and private
	 * data, to the encode record, the destination and the transcoder, then logs it. The config is
	 * then sent as one tag through sendVorbisFrame, with the packet supplying only the timestamp.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{		
		boolean ret = false;

		try
		{
			MediaCodecInfoAudio newCodecInfo = new MediaCodecInfoAudio();
			newCodecInfo.setCodecId(9);
			newCodecInfo.setAudioChannels(this.channels);
			newCodecInfo.setAudioSampleFrequency(this.sampleRate);			
			if (this.codecPrivateData != null)
				newCodecInfo.setCodecConfig(this.codecPrivateData);
			long timestamp = ((packet.timecode * 10000L + 5L) / (sampleRate * 10));

			this.audioEncode.setCodecInfo(newCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timestamp, newCodecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, newCodecInfo);
			logCodecInfo();	

			// The WebM track bytes get their first two bytes overwritten with 0x9F 0x00 as the tag
			// header before being sent.
			byte newData[] = WebMUtils.audioCodecConfigToWebMTrack(newCodecInfo, 0, 2);
			newData[0] = (byte) 0x9F;
			newData[1] = (byte) 0;
		
			// send the config data
			sendVorbisFrame(packet, newData);
		
			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 678 / 165)+name+Base64.lastIndexOf("", 827 / 162)+ex.toString());
		}
		
		return ret;
	}
	

	/**
	 * Parses the first encoded AAC packet to learn the real sample rate and profile, then builds a
	 * two-byte AAC config from that frame. The sample rate replaces the stored one before the
	 * timestamp is computed, so this and all later timestamps use the rate the encoder actually
	 * produced. Returns false without sending anything if the buffer is null or the frame cannot
	 * be decoded.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{		
		AACFrame frame;
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null)
				return false;
			
			// read the sample rate from the first frame
			frame = AACUtils.decodeFrame(packet.buffer, 0);
			if (frame == null)
				return false;
	
			this.sampleRate = frame.getSampleRate();

			byte aacConfig[] = new byte[2];
			AACUtils.encodeAACCodecConfig(frame, aacConfig, 0);

			MediaCodecInfoAudio newCodecInfo = new MediaCodecInfoAudio();
			newCodecInfo.setCodecId(10);
			newCodecInfo.setAudioChannels(this.channels);
			newCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
			newCodecInfo.setAudioObjectType(frame.getProfileObjectType());
			newCodecInfo.setCodecConfig(aacConfig);
			long timestamp = ((packet.timecode * 10000L + 5L) / (sampleRate * 10));

			this.audioEncode.setCodecInfo(newCodecInfo);
			
			sessionDestination.updateEncodeCodecInfoAudio(timestamp, newCodecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, newCodecInfo);
			logCodecInfo();	

			// The config tag is 0xAF 0x00 followed by the two config bytes; the second byte 0
			// marks a config rather than a raw frame.
			byte newData[] = new byte[2+aacConfig.length];
			newData[0] = (byte) 0xAF;
			newData[1] = (byte) 0;		
			System.arraycopy(aacConfig, 0, newData, 2, aacConfig.length);

			// send the config data
			sendAACFrame(packet, newData);

			ret = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(25 * 55, "")+name+FileChunk.split(43 * 63, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return ret;
	}
	
	
	/**
	 * Sets the stream's published audio codec id under the destination lock; does nothing when no
	 * publisher exists.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}

	
	/**
	 * Drains the queue one holder at a time until the worker is inactive, the queue is empty or
	 * loopCount passes maxCycleCount. On exit it clears isRunning and calls runIfNeeded while
	 * holding the lock, so no producer can add a frame between the empty check and the running
	 * flag being cleared.
	 */
	public void run()
	{
		List<TranscoderPacket> packets;
		TranscoderPacket packet;
		boolean runAgain = true;
		boolean sendPublisherCodecConfig = false;		
		boolean doEncode = false;
		int loopCount = 0;
		TranscoderEncodeFrameHolder encodeFrame = null;
		int i = 0;
		long decoderFrameCount = 0;

		// Read once per run and used as the modulus that turns the decoder frame number into the
		// index passed to the native encoder; with 8 total frames, frame 10 maps to 2.
		decoderFrameCount = this.sessionAudio.getDecoderTotalFrames();

		while(runAgain)
		{
			try
			{
				encodeFrame = null;
				
				synchronized(lock)
				{
					if (active == false || loopCount > maxCycleCount || frameQueue.size() == 0)
					{
						isRunning = false;
						runAgain = false;

						runIfNeeded();

						return;
					}
					encodeFrame = frameQueue.remove(0);
				}
				loopCount++;
				
				// A disabled destination skips encoding but still falls through to
				// markEncoderFrameDone, so the decoder frame is released either way.
				if (encodeFrame.encoderNextFrame != null)
				{
					doEncode = true;
					if (this.disabled)
						doEncode = false;
					
					if (doEncode)
					{
						try
						{
							incFrameCount();
							
							packets = new ArrayList<TranscoderPacket>();
							
							// get the next lot of packets
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, encodeFrame.encoderNextFrame.decoderNextFrame % decoderFrameCount, packets);
							doNativeLogging();
							
							i=0;
							for(i=0; i<packets.size(); i++)
							{
								packet = packets.get(i);
								
								// The destination flag is read again for every packet, so a config
								// request raised during this loop is answered on the next packet.
								sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								
								// If the config send fails the flag stays true and the packet is
								// skipped by the continue below; codecs other than 9 and 10 just
								// clear the flag with no config sent.
								if (sendPublisherCodecConfig)
								{
									setPublishCodec(this.codecId);
										
									// create the codec config and send it
									switch(this.codecId)
									{
										case 9:
											if (sendVorbisCodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										case 10:
											if (sendAACCodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										default:
											sendPublisherCodecConfig = false;
											break;
									}	
									
									sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecConfig);
								}

								if (sendPublisherCodecConfig)
									continue;

								// Codec ids other than 9 and 10 produce no output, though their
								// frames were still encoded.
								switch(this.codecId)
								{
									case 9:
										sendVorbisFrame(packet);
										break;
									case 10:
										sendAACFrame(packet);
										break;
									default:
										break;
								}								
							}
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.split(250 / 78, "")+name+Base64.lastIndexOf("", 13 * 17)+ex.toString());
						}
					}

					
					// mark the decoder frame as done
					audioDecoderWorker.markEncoderFrameDone(encodeFrame.encoderNextFrame.decoderNextFrame);
				}
				
				// A holder with a pass-through packet is forwarded unchanged, and a metadata
				// update is then sent for every holder, whichever kind it was.
				if (encodeFrame.packet != null)
				{
					sendPassThroughPacket(encodeFrame.packet);
				}
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.split(15 + 100, "")+ex.toString());
				ex.printStackTrace();
			}
			
		}
	}
	

	/**
	 * Returns the value copied from the destination in init.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}

	
	
	
}
