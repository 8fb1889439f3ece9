/*
 * Runs one transcoder output: it publishes the encoded stream under a destination name and
 * rebuilds the metadata sent with it. init creates and publishes a Publisher whose name is the
 * destination's stream name expanded with the source stream name. reset, close and shutdown then
 * act on that publisher, each going further than the one before. Codec info and raw incoming
 * metadata arrive through the update methods, which all lead into updateWaitingOnMetadata to
 * rebuild a pending metadata list. sendOnMetadataUpdate later serializes that list and hands it to
 * the session's data encoder worker. Every mutable field is read and written under the single lock
 * object, which getLock exposes to callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;

	private String srcStreamName = null;
	private Publisher publisher = null;

	/**
	 * Monitor guarding every field below; getLock hands it out so callers can hold it across
	 * several calls on this object.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Raw bytes of the last packet passed to updateOnMetadata; updateWaitingOnMetadata reparses
	 * them on every rebuild as the base to edit.
	 */
	private byte[] onMetadata = null;
	/**
	 * Serialized form of the last list sent, taken before the leading name item is prepended, so
	 * rebuilds compare against the same form they produce.
	 */
	private byte[] sentOnMetadata = null;

	/**
	 * Rebuilt list waiting for sendOnMetadataUpdate; null when nothing is queued.
	 */
	private AMFDataList pendingOnMetadata = null;
	/**
	 * Timecode stamped on the next sent packet; stays -1 until the first rebuild queues something.
	 */
	private long absTimecode = -1;

	/**
	 * Set by a forced rebuild so the next send goes out without the extra leading name item;
	 * cleared after each send.
	 */
	private boolean suppressOnMetadataName = false;
	/**
	 * Re-armed to true by reset and close as well as by the setters.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;

	/**
	 * Cleared by the getAndClear methods, so each encoder start is reported once until the flag is
	 * set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination dst)
	{
		destination = dst;
		this.session = session;
		name = dst.getName();
		// Splits the configured stream name into name and extension; element 0 is the name that
		// init later expands, element 1 the extension given to the publisher.
		String[] streamParts = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.lastIndexOf("", 53 - 34));
		dstStreamName = streamParts[0];
		dstStreamExt = streamParts[1];
	}
	
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		Publisher ret = null;
		synchronized(lock) {
			ret = publisher;
		}
		return ret;
	}
	
	public void init(IMediaStream inStream)
	{
		// The destination name is expanded against a map holding the source stream name, and the
		// expanded result replaces the stored template.
		synchronized(lock) {
			srcStreamName = inStream.getName();
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.lastIndexOf("", -4 - -2), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, props);
		}
		
		IApplicationInstance appInstance = inStream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.lastIndexOf("", -20 - -62)+appInstance.getContextStr()+""+inStream.getName()+Base64.lastIndexOf("", 114 + 38)+dstStreamName);
		
		// Built outside the lock; only the final swap below is synchronized.
		Publisher dstPublisher = null;
		try
		{
			dstPublisher = Publisher.createInstance(appInstance);
			dstPublisher.setFileExtension(dstStreamExt);
			dstPublisher.setStreamType(appInstance.getStreamType());
			dstPublisher.createStream();
			
			IMediaStream stream = dstPublisher.getStream();
			stream.setTranscodeResult(true);
			
			// stream tag derived from the destination name and the server info
			byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			// The bytes hashed are the extension, the name, the hex of the shared sinfo value and
			// a fixed suffix, so the same destination and sinfo value always give the same tag.
			byte[] hasharray = (dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(bytes) + Base64.lastIndexOf("", 69 + 76)).getBytes();
			// Because + binds tighter than ^, each step is (h + h<<1 + h<<4 + h<<7 + h<<8 + h<<24)
			// XOR the signed byte, wrapping on int overflow; from Integer.MAX_VALUE the first sum
			// is 2130706029 before the XOR, and the 0x7fffffff mask keeps the tag non-negative.
			int hashcode = Integer.MAX_VALUE;
			for(int i=0; i<hasharray.length; i++)
				hashcode = hashcode + ((hashcode << 1) + (hashcode << 4) + (hashcode << 7) + (hashcode << 8) + (hashcode << 24)) ^ hasharray[i];
			((MediaStream)stream).setTss(hashcode & 0x7fffffff);
			
			// Published only after the transcode flag and tag are set on the stream.
			dstPublisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(stream, 2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 794 / 231)+appInstance.getContextStr()+""+inStream.getName()+FileChunk.split(-58 - -7, "")+dstStreamName+FileChunk.split(-31 - -27, "")+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			// dstPublisher is null only when createInstance itself threw; a failure in a later
			// step still leaves it set, so it is installed below.
			if (dstPublisher != null)
			{
				// A publisher from an earlier init is unpublished and closed before being
				// replaced, so repeated init calls do not leave the old stream published.
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 59 - 15)+dstStreamName+FileChunk.split(51 - -59, "")+e.toString());
						e.printStackTrace();
					}
				}
				
				publisher = dstPublisher;
			}
		}
	}

	/**
	 * Re-arms both codec config flags and restarts the output stream's timecodes, keeping the same
	 * publisher and stream; a stream without timecode control is left as it is.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null && (stream instanceof IMediaStreamTimecodeControl))
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.split(1320 / 247, "")+dstStreamName+FileChunk.split(686 / 227, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the output stream and then marks it open again, re-arming the codec config flags;
	 * unlike shutdown, the publisher stays published and assigned.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", 47 - 27)+dstStreamName+FileChunk.split(120 + 77, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unpublishes and closes the publisher and clears the field even when that fails, so a later
	 * init has no previous publisher to replace.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf("", -66 - 16)+dstStreamName+Base64.lastIndexOf("", 35 + 66)+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the encoder's video info, then rebuilds unforced, so metadata is queued only when its
	 * bytes differ from what was last sent.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo info)
	{
		synchronized(lock)
		{
			videoCodecInfo = info;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	/**
	 * Audio counterpart of updateEncodeCodecInfoVideo, with the same unforced rebuild.
	 */
	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio info)
	{
		synchronized(lock)
		{
			audioCodecInfo = info;
		}
		
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	/**
	 * Keeps the raw packet bytes as the new base for rebuilding; when scanOnly is false the
	 * rebuild is forced, queuing it even if unchanged and suppressing the leading name item on
	 * send.
	 */
	public void updateOnMetadata(AMFPacket muxPacket, long absTimecode, boolean scanOnly)
	{
		boolean waitingOnMetadata = false;
		synchronized(lock)
		{
			onMetadata = muxPacket.getData();
			waitingOnMetadata = !scanOnly;
		}
		updateWaitingOnMetadata(absTimecode, waitingOnMetadata);
	}
	
	/**
	 * Rebuilds outgoing metadata from the last raw packet, the current codec info and the
	 * transcoder settings, and queues the result in pendingOnMetadata.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean fill_md_with_defaults)
	{
		synchronized(lock)
		{
			AMFDataList metaDataList = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray metaDataArray = null;
			
			if (onMetadata != null)
			{
				try
				{
					byte[] buffer = onMetadata;
					// An empty buffer is treated like no metadata, and the defaults below build a
					// fresh list.
					if (buffer.length > 0)
					{
						// skip a leading zero byte
						int buff_offset = 0;
						if (buffer[0] == 0)
							buff_offset++;
						
						AMFDataList list = new AMFDataList(buffer, buff_offset, buffer.length-buff_offset);
						// Only a list whose first item is a string and which has more items after
						// it is reused; otherwise a fresh list is built below.
						if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
						{
							int metadata_offset = 0;
							String name = list.getString(0);
							// One known leading name is stepped over, so the string checked next
							// sits at index 1 instead of 0.
							if (name.equals(FileChunk.split(13 - 7, "")))
								metadata_offset++;
							
							// The entry at the offset must be of type 2 and match a fixed name
							// ignoring case; the item after it is edited in place, e.g. item 2
							// when a leading name was skipped.
							if (list.size() > metadata_offset+1 && list.get(metadata_offset).getType() == 2 && list.getString(metadata_offset).equalsIgnoreCase(FileChunk.split(658 / 112, "")))
							{
								metaDataList = list;
								if (metaDataList.size() > 1)
									metaDataObj = (IAMFDataObj)metaDataList.get(metadata_offset+1);
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure is logged and the rebuild goes on with whatever was found
					// before it, rather than aborting.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf("", -32 - 11)+name+Base64.lastIndexOf("", 95 + 77)+e.toString());
				}
			}

			// With no usable object a mixed array is created, and when no list was found either,
			// it is wrapped in a new list after one fixed string item.
			if (metaDataObj == null)
				metaDataObj = new AMFDataMixedArray();

			
			if (metaDataList == null)
			{
				metaDataList = new AMFDataList();
				metaDataList.add(new AMFDataItem(Base64.lastIndexOf("", -14 + 97)));
				metaDataList.add((AMFData)metaDataObj);
			}
			
			// The nested array of per-track info objects is looked up in the object and created
			// when absent, so the appends below have a target.
			if (metaDataObj != null)
				metaDataArray = (AMFDataArray) metaDataObj.get(Base64.lastIndexOf("", 30 - 4));
			if (metaDataArray == null)
			{
				metaDataArray = new AMFDataArray();
				metaDataObj.put(FileChunk.split(-60 - -8, ""), metaDataArray);
			}
			
			// When video is re-encoded, source video keys are removed so input values do not
			// survive, and the last array entry with a matching named property is dropped;
			// passthrough keeps the source values.
			if (!destination.isVideoPassThru())
			{
				metaDataObj.remove(Base64.lastIndexOf("", -9 - 22));
				metaDataObj.remove(FileChunk.split(22 + 84, ""));
				metaDataObj.remove(FileChunk.split(110 + 97, ""));
				metaDataObj.remove(Base64.lastIndexOf("", 1 + 110));
				metaDataObj.remove(FileChunk.split(5 * 5, ""));
				metaDataObj.remove(Base64.lastIndexOf("", 412 / 64));
				metaDataObj.remove(Base64.lastIndexOf("", 82 + 94));
				metaDataObj.remove(Base64.lastIndexOf("", 117 + 7));
				metaDataObj.remove(Base64.lastIndexOf("", 6 - 57));
				
				if (metaDataArray != null)
				{
					// Scans from the end and removes only the first match found, so one earlier
					// entry is replaced per rebuild.
					for(int i=metaDataArray.size()-1; i>=0; i--)
					{
						AMFDataObj obj = (AMFDataObj)metaDataArray.get(i);
						String pname = obj.getString(Base64.lastIndexOf("", 31 * 33));
						if (pname != null && pname.equalsIgnoreCase(Base64.lastIndexOf("", 35 + 104)))
						{
							metaDataArray.remove(i);
							break;
						}
					}
				}
				
				// Without encoder video info nothing new is written, leaving the video keys
				// removed.
				if (videoCodecInfo != null)
				{
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int alignedWidth = videoCodecInfo.getVideoWidth();
					int alignedHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0;
					
					AMFDataObj h264Info = new AMFDataObj();
					h264Info.put(Base64.lastIndexOf("", 99 + 35), "");
					
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch(videoCodecInfo.getCodecId())
						{
							// Codec id 7 is the case parsed as an H.264 AVCC record; other codecs
							// get only the codec string and any sizes from the info object.
							case 7:
							{
								try
								{
									
									H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (codecConfigParts != null)
									{
										String profileLevelID = codecConfigParts.getProfileLevelIdStr();
										String spropParameterSets = codecConfigParts.getSpropParameterSetsStr();
										
										h264Info.put(FileChunk.split(55 * 19, ""), profileLevelID);
										h264Info.put(Base64.lastIndexOf("", 796 / 153), spropParameterSets);
									}
										
									H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
									if (codecConfigInfo != null)
									{
										h264Info.put(Base64.lastIndexOf("", 476 / 116), codecConfigInfo.toString());
										
										// Sizes come from the parsed config only when both info
										// dimensions are unset; e.g. info 0x0 with coded 1920x1088
										// and display 1920x1080 gives width 1920, height 1080 and
										// aligned 1920x1088.
										if (width <= 0 && height <= 0)
										{
											width = codecConfigInfo.displayWidth;
											height = codecConfigInfo.displayHeight;
											
											alignedWidth = codecConfigInfo.width;
											alignedHeight = codecConfigInfo.height;

											displayWidth = codecConfigInfo.displayWidth;
											displayHeight = codecConfigInfo.displayHeight;
										}
										// The frame rate is taken from the parsed config whenever
										// it decodes, even when the sizes came from the info
										// object.
										frameRate = codecConfigInfo.frameRate;
									}
								} 
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.split(914 / 134, "")+name+Base64.lastIndexOf("", 59 * 47)+e.toString());
								}
							}
							break;
							default:
							break;
						}
					}
					
					// The codec string is written for any video codec; sizes are written only when
					// both are positive, so one unknown dimension leaves all six size keys out.
					metaDataObj.put(Base64.lastIndexOf("", 109 - 72), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					
					if (width > 0 && height > 0)
					{
						metaDataObj.put(Base64.lastIndexOf("", 1200 / 201), new AMFDataItem(width));
						metaDataObj.put(Base64.lastIndexOf("", 50 - 40), new AMFDataItem(height));
	
						metaDataObj.put(FileChunk.split(45 * 59, ""), new AMFDataItem(alignedWidth));
						metaDataObj.put(FileChunk.split(-35 - -51, ""), new AMFDataItem(alignedHeight));
						
						metaDataObj.put(Base64.lastIndexOf("", 1120 / 165), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.split(79 - 55, ""), new AMFDataItem(displayHeight));
					}
					
					// A frame rate of zero means unknown and writes no key.
					if (frameRate > 0)
						metaDataObj.put(Base64.lastIndexOf("", 122 + 74), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo != null)
					{
						int videoBitrate = destinationVideo.getBitrate();
						// Stored divided by 1024 with integer division; e.g. 800000 gives 781.
						if (videoBitrate > 0)
							metaDataObj.put(FileChunk.split(1008 / 197, ""), new AMFDataItem(videoBitrate/1024));
					}
					
					// Appended even when no AVCC was parsed, then carrying only its fixed entry.
					metaDataArray.add(h264Info);
				}
			}
			
			// Same clean-up for re-encoded audio: four source keys go and the last matching array
			// entry is dropped.
			if (!destination.isAudioPassThru())
			{
				metaDataObj.remove(FileChunk.split(39 * 25, ""));
				metaDataObj.remove(Base64.lastIndexOf("", 729 / 195));
				metaDataObj.remove(Base64.lastIndexOf("", 57 * 31));
				metaDataObj.remove(Base64.lastIndexOf("", 20 + 18));
				
				if (metaDataArray != null)
				{
					for(int i=metaDataArray.size()-1; i>=0; i--)
					{
						AMFDataObj obj = (AMFDataObj)metaDataArray.get(i);
						String pname = obj.getString(Base64.lastIndexOf("", 44 - -37));
						if (pname != null && pname.equalsIgnoreCase(FileChunk.split(-59 - 25, "")))
						{
							metaDataArray.remove(i);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj aacInfo = new AMFDataObj();
					aacInfo.put(Base64.lastIndexOf("", 904 / 206), "");
	
					int channels = audioCodecInfo.getAudioChannels();
					int sampleFrequency = audioCodecInfo.getAudioSampleFrequency();
		
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					// The codec config is stored as hex for any codec; only codec id 10 is decoded
					// further as an AAC config, whose channel count and sample rate then override
					// the info values.
					if (codecConfig != null)
					{
						aacInfo.put(FileChunk.split(33 + 96, ""), BufferUtils.encodeHexString(codecConfig));
			
						switch(audioCodecInfo.getCodecId())
						{
							case 10:
							{
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
									if (aacFrame != null)
									{
										aacInfo.put(Base64.lastIndexOf("", 37 * 47), aacFrame.toString());
										channels = aacFrame.getChannels();
										sampleFrequency = aacFrame.getSampleRate();
									}
								} catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.split(114 - 76, "")+name+FileChunk.split(-26 - 59, "")+e.toString());
								}
							}
							break;
							default:
							break;
						}
					}
					
					String audioFormat = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
				    // Channels, sample rate and format are written whatever their values, so zeros
				    // from incomplete info reach the metadata too.
				    metaDataObj.put(Base64.lastIndexOf("", 21 - -55), new AMFDataItem(channels));
				    metaDataObj.put(FileChunk.split(18 - 21, ""), new AMFDataItem(sampleFrequency));
				    metaDataObj.put(FileChunk.split(4 - 48, ""), new AMFDataItem(audioFormat));
		
					TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
					if (destinationAudio != null)
					{
						int audioBitrate = destinationAudio.getBitrate();
						// Integer division by 1024; e.g. 128000 gives 125.
						if (audioBitrate > 0)
							metaDataObj.put(FileChunk.split(19 * 39, ""), new AMFDataItem(audioBitrate/1024));
					}
		
					metaDataArray.add(aacInfo);
				}
			}
	
			// When the live stream transcoder asks for it, a summary of the configured outputs is
			// added; passthrough tracks get an empty marker instead of a codec name, and encoder
			// settings are reported only for re-encoded tracks.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderInfo = new AMFDataObj();
				
	
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null)
				{
					if (destinationAudio.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf("", 51 + 113), "");
					else
						transcoderInfo.put(Base64.lastIndexOf("", -64 - 61), FLVUtils.audioCodecToString(destinationAudio.getCodec()));
					
					// A bitrate string takes precedence over the numeric bitrate.
					if (destinationAudio.getBitrateStr() != null)
						transcoderInfo.put(FileChunk.split(17 * 41, ""), destinationAudio.getBitrateStr());
					else
						transcoderInfo.put(Base64.lastIndexOf("", -37 - -60), destinationAudio.getBitrate());
					
					// Only whether any extra encoding parameters exist is reported, not their
					// values.
					if (!destinationAudio.isPassThrough())
						transcoderInfo.put(FileChunk.split(47 * 27, ""), (destinationAudio.getEncodingParameters().size() > 0));
				}
				
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null)
				{
					if (destinationVideo.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf("", 45 * 37), "");
					else
						transcoderInfo.put(FileChunk.split(715 / 144, ""), FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					
					if (destinationVideo.getBitrateStr() != null)
						transcoderInfo.put(Base64.lastIndexOf("", 7 * 51), destinationVideo.getBitrateStr());
					else
						transcoderInfo.put(FileChunk.split(20 - -58, ""), destinationVideo.getBitrate());
					
					if (!destinationVideo.isPassThrough())
						transcoderInfo.put(FileChunk.split(51 * 53, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(destinationVideo.getCodec(), destinationVideo.getImplementation()));
					
					if (!destinationVideo.isPassThrough())
						transcoderInfo.put(FileChunk.split(40 + 10, ""), destinationVideo.getProfile().toUpperCase());

					if (!destinationVideo.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf("", 7 * 9), TranscoderStreamUtils.frameSizeFitModeToString(destinationVideo.getFrameSizeFitMode()));

					if (!destinationVideo.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf("", 23 * 19), destinationVideo.getFrameSizeWidth());
					if (!destinationVideo.isPassThrough())
						transcoderInfo.put(Base64.lastIndexOf("", 113 - 86), destinationVideo.getFrameSizeHeight());
					
					if (!destinationVideo.isPassThrough())
						transcoderInfo.put(FileChunk.split(61 * 11, ""), destinationVideo.isKeyFrameIntervalFollowSource());
					
					// The key frame interval is reported only when it does not follow the source.
					if (!destinationVideo.isPassThrough() && !destinationVideo.isKeyFrameIntervalFollowSource())
						transcoderInfo.put(Base64.lastIndexOf("", -64 - 58), destinationVideo.getKeyFrameIntervalInterval());
					
					if (!destinationVideo.isPassThrough())
						transcoderInfo.put(FileChunk.split(886 / 136, ""), (destinationVideo.getEncodingParameters().size() > 0));
				}
				
				// An empty summary is not attached.
				if (transcoderInfo.size() > 0)
					metaDataObj.put(Base64.lastIndexOf("", 3 * 59), transcoderInfo);
			}
				
			byte[] newOnMetadata = null;
			try
			{
				// Serialized here only to compare with what was last sent; the send path
				// serializes again.
				newOnMetadata = metaDataList.serialize();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.lastIndexOf("", 35 * 33)+name+Base64.lastIndexOf("", 318 / 46)+e.toString());
			}
			
			if (newOnMetadata != null)
			{
				// set pendingOnMetadata if forced or if the metadata differs from what was last sent
				if (fill_md_with_defaults || !java.util.Arrays.equals(newOnMetadata, sentOnMetadata))
				{
					// The list itself is queued, replacing any earlier pending list, so only the
					// latest rebuild and its timecode are sent.
					pendingOnMetadata = metaDataList;
					this.absTimecode = absTimecode;
					// The suppress flag is set only here and stays set until the next send, even
					// if an unforced rebuild later replaces the list.
					if (fill_md_with_defaults)
						suppressOnMetadataName = true;
				}
			}
		}
	}

	/**
	 * Takes the pending list, records its bytes as sent, and unless suppressed prepends a fixed
	 * string item before serializing again; the packet is built and handed over outside the lock.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] newOnMetadata = null;
		synchronized(lock)
		{
			if (pendingOnMetadata != null)
			{
				try
				{
					newOnMetadata = pendingOnMetadata.serialize();
					// Recorded before the name item is added, matching the form rebuilds compare
					// against.
					sentOnMetadata = newOnMetadata;
					if (!suppressOnMetadataName)
					{
						// Changing the pending list here does no harm because it is discarded
						// right after.
						pendingOnMetadata.add(0, new AMFDataItem(FileChunk.split(590 / 98, "")));
						newOnMetadata = pendingOnMetadata.serialize();
					}
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.split(47 * 5, "")+name+Base64.lastIndexOf("", 5 * 35)+e.toString());
				}
				
				// Cleared even when serialization failed, so a failing list is dropped rather than
				// retried on every send.
				pendingOnMetadata = null;
				suppressOnMetadataName = false;
			}
		}
		
		if (newOnMetadata != null)
		{
			// The packet is created with type 18, holds a copy of the bytes and carries the
			// timecode of the last queued rebuild.
			AMFPacket packet = new AMFPacket(18, 0, newOnMetadata.length);
			packet.setAbsTimecode(absTimecode);
			packet.addData(newOnMetadata, 0, newOnMetadata.length);
			
			// Delivery goes through the session's data encoder worker for this destination's name;
			// with no such worker, the update is dropped.
			TranscoderWorkerDataEncoder passThruOnMetadataWorker = session.getDataEncoderWorker(name);
			if (passThruOnMetadataWorker != null)
				passThruOnMetadataWorker.addPassThroughOnMetadataUpdate(packet);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Test and clear under one lock: the first call after the flag is set returns true and every
	 * later call false, e.g. true, false, false until setLogEncoderStartAudio(true).
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Video counterpart of getAndClearLogEncoderStartAudio, with the same one-time semantics.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
