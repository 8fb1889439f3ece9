/*
 * Converts the packet holders of one recorded chunk into a DvrChunk of bytes. createDvrMediaChunk
 * gathers samples with addSamples, describes them in an MP4FragmentWriterMedia, sizes a buffer
 * through DvrChunkCreator, writes the boxes in order and copies the payloads into mdat. It then
 * sets timing, bitrate, encryptions and codec info on the chunk. Metadata takes a separate path
 * through DvrOnMetadataChunkWriter. Any exception is logged and gives a null chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the packets of a chunk into a DVR chunk: one MP4 fragment (moof with mfhd, traf (tfhd, trun,
 * sdtp, duration and read-ahead uuids), the DVR header uuid and the codec info uuid; then mdat) holding
 * the packets' payloads without their FLV tag headers. Times in the fragment are in 100ns units.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> logClass = DvrPacketConverter.class;

	public static final int TIMESCALE_ADJUST = 10000;	// milliseconds to 100ns units

	public DvrChunk createDvrVideoChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		// 9, 8 and 18 are the FLV tag types for video, audio and script data; addSamples and the
		// track id choice depend on these values.
		return createDvrMediaChunk(9, dvrTimecode, chunkIndex, duration, packetHolder);
	}

	public DvrChunk createDvrAudioChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		return createDvrMediaChunk(8, dvrTimecode, chunkIndex, duration, packetHolder);
	}

	public DvrChunk createDvrDataChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		return createDvrMediaChunk(18, dvrTimecode, chunkIndex, duration, packetHolder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket packet)
	{
		try
		{
			// The buffer is sized up front by the writer's own size calculation.
			byte[] buffer = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
			int offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, 0, new MP4FragmentWriterContext(), packet);

			DvrChunk chunk = new DvrChunk();
			// If writing ended short of the buffer, the chunk gets a copy trimmed to the written
			// length.
			chunk.setBytes(offset == buffer.length ? buffer : Arrays.copyOf(buffer, offset));
			chunk.setDvrStart(dvrTimecode);
			chunk.setPacketStart(packetTimecode);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrOnMetadataChunk: " + e.toString(), e);
		}
		return null;
	}

	protected DvrChunk createDvrMediaChunk(int type, long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder packetHolder)
	{
		try
		{
			List<IMP4MediaPacket> samples = new ArrayList<IMP4MediaPacket>();
			addSamples(type, packetHolder, samples);
			// A holder made only of codec configuration or empty packets yields no samples, so no
			// chunk is made and null is returned.
			if (samples.isEmpty())
				return null;

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = samples;
			media.sequenceNumber = chunkIndex;
			// Track ids are 1 for video, 2 for audio and 3 for anything else.
			media.trackId = (type == 9) ? 1 : ((type == 8) ? 2 : 3);
			media.timescaleAdjust = TIMESCALE_ADJUST;
			// Start and duration are scaled to 100ns: a dvrTimecode of 2000 ms becomes 20,000,000,
			// and a 4000 ms duration becomes 40,000,000.
			media.startTimecode = dvrTimecode * TIMESCALE_ADJUST;
			media.duration = (long) duration * TIMESCALE_ADJUST;
			// lastTimecode stays in milliseconds: a first sample at packet time 5000 with a
			// duration of 4000 gives 9000.
			media.lastTimecode = samples.get(0).getTimecode() + duration;

			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			// Bits per second from the media size in bytes over the duration in ms, computed in
			// long to avoid overflow: 500,000 bytes over 4000 ms gives 500000*8*1000/4000 =
			// 1,000,000. A duration of zero or less gives 0 instead of a division by zero.
			int bitrate = (duration > 0) ? (int) (mediaSize * 8L * 1000L / duration) : 0;

			byte[] buffer = new byte[DvrChunkCreator.getFragmentSize(media, packetHolder, true)];
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();

			// Each writer returns the next free offset, so the order of these calls is the byte
			// order of the fragment, and each start call is matched by its stop call on the same
			// context.
			int offset = 0;
			offset = MP4FragmentWriter.writeStartMOOF(buffer, offset, context);
			offset = MP4FragmentWriter.writeAtomMFHD(buffer, offset, context, media);
			offset = MP4FragmentWriter.writeStartTRAF(buffer, offset, context);
			offset = MP4FragmentWriter.writeAtomTFHD(buffer, offset, context, media);
			offset = MP4FragmentWriter.writeAtomTRUN(buffer, offset, context, media);
			offset = MP4FragmentWriter.writeAtomSDTP(buffer, offset, context, media);
			offset = MP4FragmentWriter.writeAtomUUID(buffer, offset, context, media);
			offset = MP4FragmentWriter.writeStopTRAF(buffer, offset, context);
			// The header uuid embeds the dvrTimecode, duration and bitrate, so the bitrate must be
			// computed before writing begins.
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, offset, context, packetHolder, dvrTimecode, duration, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, offset, context, packetHolder.getCodecInfo(), type, packetHolder.getCodec());
			offset = MP4FragmentWriter.writeStopMOOF(buffer, offset, context);
			offset = MP4FragmentWriter.writeStartMDAT(buffer, offset, context);
			// Payloads are written in the same order as the samples described in trun.
			for (IMP4MediaPacket sample : samples)
			{
				byte[] sampleBytes = sample.getFragmentList().toByteArray();
				System.arraycopy(sampleBytes, 0, buffer, offset, sampleBytes.length);
				offset += sampleBytes.length;
			}
			offset = MP4FragmentWriter.writeStopMDAT(buffer, offset, context);

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(offset == buffer.length ? buffer : Arrays.copyOf(buffer, offset));
			chunk.setDvrStart(dvrTimecode);
			chunk.setUtcStart(packetHolder.getUtcTimecode());
			chunk.setPacketStart(packetHolder.getPacketTimecode());
			chunk.setPacketStart90(packetHolder.getPacketTimecode90());
			chunk.setDuration(duration);
			chunk.setBitrate(bitrate);
			chunk.setEncrypts(packetHolder.getEncryptions());
			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
			// Codec info is stored as video or audio info by its runtime type; any other type
			// leaves both unset.
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfo);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrMediaChunk[" + type + "/" + chunkIndex + "]: " + e.toString(), e);
		}
		return null;
	}

	/**
	 * Collects the samples of a holder (or of the holders of a group), leaving out codec configuration
	 * packets: video (H.264) drops the 5 byte FLV video header and keeps its composition time offset,
	 * AAC drops 2 bytes, other audio 1 byte, data packets are kept whole
	 */
	protected void addSamples(int type, DvrPacketHolder holder, List<IMP4MediaPacket> samples)
	{
		if (holder == null)
			return;
		// Groups recurse, so nested groups flatten into one sample list in holder order.
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				addSamples(type, child, samples);
			return;
		}
		if (holder.isCodecConfig())
			return;

		AMFPacket packet = holder.getPacket();
		// Null or empty packets add no sample.
		if (packet == null || packet.getSize() <= 0)
			return;
		byte[] data = packet.getData();
		int size = packet.getSize();
		int pad = 0;
		int ctts = 0;
		int frameType = 0;

		if (type == 9)
		{
			// In the FLV video tag's first byte, the low nibble is the codec id and the high
			// nibble is the frame type; a holder flagged as key forces frame type 1.
			int codec = data[0] & 0x0f;
			frameType = (data[0] >> 4) & 0x0f;
			if (holder.isKey())
				frameType = 1;
			pad = 1;
			// Codec 7 is AVC: data[1] is the AVC packet type, where 0 (a sequence header) is left
			// out, and bytes 2 to 4 hold the composition time offset.
			if (codec == 7)
			{
				if (size < 5 || data[1] == 0)
					return;
				pad = 5;
				// data[2] is shifted without a mask, so its sign carries into the int: the bytes
				// FF FF FE give -2.
				ctts = ((data[2] << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff));	// signed 24 bit
			}
		}
		else if (type == 8)
		{
			// The high nibble of the audio tag's first byte is the sound format; format 10 is AAC,
			// whose data[1] == 0 sequence header is left out and whose 2-byte header is stripped.
			int codec = (data[0] >> 4) & 0x0f;
			pad = 1;
			if (codec == 10)
			{
				if (size < 2 || data[1] == 0)
					return;
				pad = 2;
			}
		}

		// Nothing left after the header means no sample: a 5-byte AVC packet has no payload.
		if (size <= pad)
			return;
		SmoothStreamingMediaPacket sample = new SmoothStreamingMediaPacket();
		sample.setType(type);
		sample.setTimecode(holder.getPacketTimecode());
		sample.setCTTS(ctts);
		sample.setFrameType(frameType);
		// The payload runs from pad to size: a 1200-byte AVC packet contributes 1195 bytes.
		sample.getFragmentList().addPacketFragment(new PacketFragment(data, pad, size - pad));
		samples.add(sample);
	}
}
