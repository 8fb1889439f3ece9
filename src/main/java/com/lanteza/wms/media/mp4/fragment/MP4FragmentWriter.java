package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; every method takes the target buffer, an offset and the shared context
 * explicitly, and each size method reads the same MP4FragmentWriterMedia fields its writer reads.
 */
public class MP4FragmentWriter
{

	// GUIDs identifying the uuid extension atoms
	public final static byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.split(534 / 99, ""));

	public final static String DURATION_GUID = "";
	public final static byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.split(748 / 247, ""));
	/**
	 * 20 equals the 16-byte GUID plus 4 version and flags bytes, the distance from the end of the
	 * header to the start field that writeAtomUUIDDuration writes; 28 adds that 8-byte start field
	 * to reach its duration.
	 */
	public final static int DURATION_BUFFER_OFFSET_TO_START = 20;
	public final static int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public final static String READ_AHEAD_GUID = "";
	/**
	 * Decoded once at class load and copied verbatim by writeAtomUUIDReadAhead; its length must
	 * equal GUIDESIZE for getFragmentSize and the DASH header sizes to match what is written.
	 */
	public final static byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf("", 19 - 17));

	
	/**
	 * Every box starts with a 4-byte size and a 4-byte type, reserved by startAtom and filled in
	 * later by stopAtom.
	 */
	public final static int ATOMHEADERSIZE = 8;
	/**
	 * Version byte plus 3 flag bytes at the start of each full box.
	 */
	public final static int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of the extended type that follows the header in each uuid box.
	 */
	public final static int GUIDESIZE = 16;
	
	/**
	 * Bits of the trun flags field; the first two add one field per run and the other four add one
	 * field per sample, which getTRUNSize counts and writeAtomTRUNDASH writes in this order.
	 */
	public final static int MP4_TRUN_DATA_OFFSET = 0x01;
	public final static int MP4_TRUN_FIRST_FLAGS = 0x04;
	public final static int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public final static int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public final static int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public final static int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;

	/**
	 * Adds the packet sizes in an int, so totals past Integer.MAX_VALUE wrap to negative; an empty
	 * packet list gives 0.
	 */
	static public int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		for (IMP4MediaPacket packet : media.packets)
		{
			size += packet.getSize();
		}	
		return size;
	}
	
	/**
	 * Same as the two-argument form with the packet bytes counted inside the mdat box.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media, true);
	}

	/**
	 * Mirrors the non-DASH fragment layout: a moof holding mfhd and one traf with tfhd, a trun of
	 * three 4-byte fields per sample as writeAtomTRUN writes, an sdtp of one byte per sample,
	 * optional uuid and PlayReady boxes, then the mdat. Example with packets of 100, 200 and 300
	 * bytes, no default sample flags, writeUUID false and no PlayReady data: 8 + 16 + 8 + 16 + 52
	 * + 15 + 8 + 600 = 723. With writeMediaSize false the mdat counts only its 8-byte header.
	 */
	static public int getFragmentSize(MP4FragmentWriterMedia media, boolean writeMediaSize)
	{
		int size = 0;
		int numPackets = media.packets.size();
		int mediaSize = 0;
		
		if (writeMediaSize)
		{
			for (IMP4MediaPacket packet : media.packets)
			{
				mediaSize += packet.getSize();
			}
		}	

		// The indentation below follows box nesting: the moof header, then mfhd, then a traf
		// holding the per-track boxes.
		size += ATOMHEADERSIZE;
			// mfhd: header, version and flags, and a 4-byte sequence number, the 16 bytes
			// writeAtomMFHD writes.
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
			// traf header; the tfhd that follows grows by 4 bytes only when a default sample flags
			// value is present, matching the 0x20 flag in writeAtomTFHD.
			size += ATOMHEADERSIZE;
					
					// TFHDSIZE;
					size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		
					if (media.tfhdDefaultSampleFlags >= 0)
					{
						size += 4;
					}
					
					// TRUNSIZE;
					size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 12 * numPackets;
		
					// SDTPSIZE;
					size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + numPackets;
					
					// Room for the two boxes writeAtomUUID emits: 44 bytes for the duration box
					// and 29 plus 16 per read-ahead entry for the other; readAheadDurations must
					// be non-null here.
					if (media.writeUUID)
					{
						size += GUIDESIZE + 8 + 4 + 16; // duration extension
						size += GUIDESIZE + 8 + 4 + 1 + 16 * media.readAheadDurations.length;
					}					
					
					// Adds 0 when the media has no PlayReadySampleData.
					size += getPlayReadySize(media.playReadySampleData);
					
			// mdat header plus, when requested, every packet's bytes.
			size += ATOMHEADERSIZE + mediaSize;
			
		return size;
	}
	
	/**
	 * Adds up the init segment in the order it is written: ftyp, then moov holding mvhd, iods, an
	 * mvex with one trex per track, and one trak per track nesting tkhd, mdia with mdhd and hdlr,
	 * minf with the media header, dinf with dref, and stbl. Either argument may be null but not
	 * both, since the default media is then dereferenced and throws NullPointerException.
	 */
	static public int getDashInitFileSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int size = 0;
		
		// ftyp and mvhd are sized from the audio media when there is one, otherwise from the video
		// media.
		MP4FragmentWriterMedia defaultMedia = mediaAudio;
		if (defaultMedia == null)
			defaultMedia = mediaVideo;
		
		// Audio is listed before video, so trex and trak sizes are summed in that order; the total
		// does not depend on it.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (mediaAudio != null)
			mediaList.add(mediaAudio);
		if (mediaVideo != null)
			mediaList.add(mediaVideo);
		
		// ftyp
		size += MP4FragmentWriter.getFTYPSize(defaultMedia);
		
		// moov
		size += ATOMHEADERSIZE;
			size += MP4FragmentWriter.getMVHDSize(defaultMedia);
			size += MP4FragmentWriter.getIODSSize(defaultMedia);
			// mvex header; its trex children follow at 32 bytes each.
			size += ATOMHEADERSIZE;
				// one per track
				for (MP4FragmentWriterMedia media2 : mediaList)
				{
					size += MP4FragmentWriter.getTREXSize(media2); 
				}
		// one per track
		for (MP4FragmentWriterMedia media2 : mediaList)
		{
			// trak header; the lines below add tkhd, then the mdia header with mdhd and hdlr, the
			// minf header with the media header, the dinf header with dref, and the stbl header.
			size += ATOMHEADERSIZE;
				size += MP4FragmentWriter.getTKHDSize(media2);
				size += ATOMHEADERSIZE;
					size += MP4FragmentWriter.getMDHDSize(media2) + MP4FragmentWriter.getHDLRSize(media2);
					size += ATOMHEADERSIZE;
						size += MP4FragmentWriter.getVMHDSMHDSize(media2);
						size += ATOMHEADERSIZE;
							size += MP4FragmentWriter.getDREFSize(media2);
						size += ATOMHEADERSIZE;
							// stsd varies with track type and codec; the four sample tables are
							// written empty and so have fixed sizes of 16, 16, 20 and 16 bytes.
							size += MP4FragmentWriter.getSTSDSize(media2)
								  + MP4FragmentWriter.getSTTSEmpty(media2)
								  + MP4FragmentWriter.getSTSCEmpty(media2)
								  + MP4FragmentWriter.getSTSZEmpty(media2)
								  + MP4FragmentWriter.getSTCOEmpty(media2);
		}
		
		return size;
	}

	/**
	 * Sizes the styp and sidx boxes; the styp brands come from the video media when present,
	 * otherwise from the audio one, and the sidx size is fixed.
	 */
	static public int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int size = 0;
		
		size += MP4FragmentWriter.getSTYPSize(mediaVideo, mediaAudio);
		size += MP4FragmentWriter.getSIDXSize(mediaVideo, mediaAudio);
		
		return size;
	}

	
	/**
	 * Sizes a moof with one traf per non-null track, video first then audio, plus only the 8-byte
	 * mdat header, so packet bytes are excluded. Unlike getFragmentSize it adds a tfdt, has no
	 * sdtp and sizes the trun from the media's trunFlags.
	 */
	static public int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int size = 0;
		
		// M O O F 
		size += ATOMHEADERSIZE; 
			// M F H D 
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		// Two passes, one per argument, so a null track simply contributes nothing.
		for(int n=0;n<2;n++)
		{
			MP4FragmentWriterMedia media = null;
			switch(n)
			{
				case 0:	
					media = mediaVideo;
					break;
				case 1:
					media = mediaAudio;
					break;
			}
			if (media != null)
			{
				// T R A F 
				size += ATOMHEADERSIZE; 
					// T F H D 
					size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;		
					if (media.tfhdDefaultSampleFlags >= 0)
					{
						size += 4;
					}
					// T F D T
					size += MP4FragmentWriter.getTFDTSize(media);
					// T R U N 
					size += MP4FragmentWriter.getTRUNSize(media);
					// Same 44-byte duration box and 29 + 16n read-ahead box as in getFragmentSize.
					if (media.writeUUID)
					{
						size += GUIDESIZE + 8 + 4 + 16;
						size += GUIDESIZE + 8 + 4 + 1 + 16 * media.readAheadDurations.length;
						
					}	
					size += getPlayReadySize(media.playReadySampleData);
			}
		}
		
		// M D A T
		size += ATOMHEADERSIZE; 

		return size;
	}

	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize: moof, mfhd, one traf with tfhd, tfdt,
	 * trun, optional uuid and PlayReady boxes, and the mdat header without packet bytes; media
	 * must not be null.
	 */
	static public int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE; 
			// M F H D 
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
			// T R A F 
			size += ATOMHEADERSIZE; 
				// T F H D 
				size += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;		
				if (media.tfhdDefaultSampleFlags >= 0)
				{
					size += 4;
				}
				// T F D T
				size += MP4FragmentWriter.getTFDTSize(media);
				// T R U N 
				size += MP4FragmentWriter.getTRUNSize(media);

				if (media.writeUUID)
				{
					size += GUIDESIZE + 8 + 4 + 16;
					size += GUIDESIZE + 8 + 4 + 1 + 16 * media.readAheadDurations.length;
					
				}	
				
				size += getPlayReadySize(media.playReadySampleData);

			// M D A T
			size += ATOMHEADERSIZE; 

			return size;
	}

	/**
	 * Sizes the PlayReady uuid box: 16-byte GUID, header, version and flags, an optional 20 bytes
	 * when a key id is present, a 4-byte sample count and getSize() bytes of sample data. The 20
	 * bytes cover the 3-byte algorithm id, 1-byte IV length and key id that
	 * writeAtomPlayReadyTrackUUID writes, so the totals agree only when the key id is 16 bytes and
	 * getSize() equals the summed fragment lengths.
	 */
	static public int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;

		if (playReadySampleData != null)
		{
			int uuidSize = 0;
			if (playReadySampleData.getKeyId() != null)
				uuidSize = 20;

			size += GUIDESIZE + ATOMHEADERSIZE + VERSIONFLAGSSIZE + uuidSize + 4 + playReadySampleData.getSize();
		}

		return size;
	}

	
	/**
	 * Reserves the 8 header bytes without writing them and returns where the body starts; stopAtom
	 * fills them in once the body length is known. buffer and context are not read.
	 */
	static public int startAtom(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		return offset + ATOMHEADERSIZE;
	}
	
	/**
	 * Writes the header for a box whose body began at startOffset, the value startAtom returned,
	 * and ends at offset. Example: startOffset 108 and offset 140 give len 32, so size 40 goes at
	 * 100 and the name's first 4 bytes at 104. The name must encode to at least 4 bytes.
	 */
	static public void stopAtom(byte[] buffer, int offset, MP4FragmentWriterContext context, String name, int startOffset)
	{
		int len = offset - startOffset;
		int tempOffset = offset - len - ATOMHEADERSIZE;
		
		// write atom size
		BufferUtils.intToByteArray(len+ATOMHEADERSIZE, buffer, tempOffset, 4);
		// write atom name
		System.arraycopy(name.getBytes(), 0, buffer, tempOffset+4, 4);
	}
	
	/**
	 * Takes the body length directly and places the header 8 bytes before offset, so offset must
	 * be the body start that startAtom returned; startOffset is not read. The body bytes therefore
	 * need not be in the buffer when the header is written.
	 */
	static public void stopAtom(byte[] buffer, int offset, MP4FragmentWriterContext context, String name, int startOffset, int dataSize)
	{
		int len = dataSize;
		int tempOffset = offset - ATOMHEADERSIZE;
		
		// write atom size
		BufferUtils.intToByteArray(len+ATOMHEADERSIZE, buffer, tempOffset, 4);
		// write atom name
		System.arraycopy(name.getBytes(), 0, buffer, tempOffset+4, 4);
	}

	/**
	 * Opens a container box: reserves its header and pushes the body start onto the context stack.
	 * Each writeStart* call needs a matching writeStop* call, and stops must come in reverse order
	 * of starts, because each stop pops whatever start was pushed last.
	 */
	static public int writeStartMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	/**
	 * Pops the most recent start offset and fills in that box's header with offset as its end; the
	 * returned offset is unchanged because the header lies behind it.
	 */
	static public int writeStopMOOF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, FileChunk.split(1484 / 239, ""), context.popStartLoc());
		return offset;
	}
	
	static public int writeStartMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	static public int writeStopMOOV(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, Base64.lastIndexOf("", 26 - -27), context.popStartLoc());
		return offset;
	}
	
	static public int writeStartTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	static public int writeStopTRAK(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{	
		MP4FragmentWriter.stopAtom(buffer, offset, context, Base64.lastIndexOf("", 22 + 119), context.popStartLoc());
		return offset;
	} 

	/**
	 * After this, packet bytes can be written from the returned offset, or the box can be closed
	 * by size alone with the four-argument writeStopMDAT.
	 */
	static public int writeStartMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	static public int writeStopMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, Base64.lastIndexOf("", 25 * 25), context.popStartLoc());
		return offset;
	}

	static public int writeStartMDIA(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	static public int writeStopMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, Base64.lastIndexOf("", 974 / 167), context.popStartLoc());
		return offset;
	}

	static public int writeStartMVEX(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	static public int writeStopMINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, FileChunk.split(54 + 99, ""), context.popStartLoc());
		return offset;
	}

	static public int writeStartMINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	static public int writeStopDINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, FileChunk.split(210 / 52, ""), context.popStartLoc());
		return offset;
	}

	static public int writeStartSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	static public int writeStopSTBL(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, FileChunk.split(143 / 37, ""), context.popStartLoc());
		return offset;
	}
	
	static public int writeStartDINF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}

	/**
	 * Takes the body length as offset minus the popped start, so the packet bytes must already be
	 * in the buffer up to offset.
	 */
	static public int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, FileChunk.split(25 - 18, ""), context.popStartLoc());
		return offset;
	}
	
	/**
	 * Pops the start offset only to keep the stack balanced; the header goes 8 bytes before offset
	 * with mdatSize as the body length, so offset must be the value writeStartMDAT returned.
	 */
	static public int writeStopMDAT(byte[] buffer, int offset, MP4FragmentWriterContext context, int mdatSize)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, Base64.lastIndexOf("", 600 / 114), context.popStartLoc(), mdatSize);
		return offset;
	}
	
	static public int writeStartTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		offset = MP4FragmentWriter.startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	static public int writeStopTRAF(byte[] buffer, int offset, MP4FragmentWriterContext context)
	{
		MP4FragmentWriter.stopAtom(buffer, offset, context, Base64.lastIndexOf("", 19 * 25), context.popStartLoc());
		return offset;
	}

	/**
	 * Counts the header, a 4-byte version and the encoded brand strings, from media when given and
	 * otherwise from otherMedia; both null throws NullPointerException, which this method does not
	 * catch.
	 */
	static public int getSTYPSize(MP4FragmentWriterMedia media, MP4FragmentWriterMedia otherMedia)
	{
		int size = ATOMHEADERSIZE + 4;
		
		MP4FragmentWriterMedia tempMedia = media;
		if (tempMedia == null)
			tempMedia = otherMedia;
		
		size += tempMedia.majorBrand.getBytes().length;
		for (int i = 0; i < tempMedia.compatibleBrands.length; i++)
		{
			size += tempMedia.compatibleBrands[i].getBytes().length;
		}

		return size;
	}
	/**
	 * Writes the major brand, its 4-byte version and the compatible brands back to back, choosing
	 * the media the same way getSTYPSize does so the two lengths agree.
	 */
	static public int writeAtomSTYP(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, MP4FragmentWriterMedia otherMedia)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			MP4FragmentWriterMedia tempMedia = media;
			if (tempMedia == null)
				tempMedia = otherMedia;
			
			byte[] majorBrand = tempMedia.majorBrand.getBytes();
			System.arraycopy(majorBrand, 0, buffer, offset, majorBrand.length);
			offset += majorBrand.length;
			BufferUtils.intToByteArray(tempMedia.majorBrandVersion, buffer, offset, 4);
			offset += 4;
			for (int i = 0; i < tempMedia.compatibleBrands.length; i++)
			{
				byte[] compatibleBrand = tempMedia.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrand, 0, buffer, offset, compatibleBrand.length);
				offset += compatibleBrand.length;
			}
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 106 - 87), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 53 * 13) + e.toString());
		}
		
		return offset;
	}

	/**
	 * Same count as getSTYPSize for a single, non-null media.
	 */
	static public int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + 4;
		
		size += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
		{
			size += media.compatibleBrands[i].getBytes().length;
		}

		return size;
	}
	/**
	 * Same body layout as writeAtomSTYP, taken from one media that must not be null.
	 */
	static public int writeAtomFTYP(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			byte[] majorBrand = media.majorBrand.getBytes();
			System.arraycopy(majorBrand, 0, buffer, offset, majorBrand.length);
			offset += majorBrand.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset += 4;
			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
				byte[] compatibleBrand = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrand, 0, buffer, offset, compatibleBrand.length);
				offset += compatibleBrand.length;
			}
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 59 * 31), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(273 / 74, "") + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Fixed 44 bytes: a version 0 layout with 32-bit times and offset and exactly one reference
	 * entry; neither argument is read.
	 */
	static public int getSIDXSize(MP4FragmentWriterMedia media, MP4FragmentWriterMedia otherMedia)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;	// reference id
		
		size += 4;  // time scale
		size += 4;  // earliest presentation time
		size += 4;  // first offset
		size += 4;  // reserved and reference count
		size += 4 * 3;  // one reference entry

		return size;
	}
	
	/**
	 * Writes a version 0 sidx with a single reference. The reference id, timescale, first offset
	 * and duration come from the video media if present, else the audio one; if both are null only
	 * the 8 header bytes are skipped and the header is not filled in.
	 */
	static public int writeAtomSIDX(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, 
			MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio, int mdatSize)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			MP4FragmentWriterMedia media = mediaVideo;
			if (media == null)
				media = mediaAudio;
			
			if (media != null)
			{
				
				buffer[offset++] = 0;	// version
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset += 3;

				BufferUtils.intToByteArray(media.sidxReferenceId, buffer, offset, 4);	// reference id
				offset += 4;
				BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);	// time scale
				offset += 4;
				// Earliest presentation time is the smaller start timecode of the tracks present;
				// starting from Long.MAX_VALUE lets a lone track set it.
				long firstDecodeTime = Long.MAX_VALUE;
				// Referenced size adds mdatSize to each present track's mediaSize; for example
				// mdatSize 1200 with video 50000 and audio 8000 gives 59200.
				int referenceSize = mdatSize;
				if (mediaVideo != null)
				{
					referenceSize += mediaVideo.mediaSize;
					if (mediaVideo.startTimecode < firstDecodeTime)
						firstDecodeTime = mediaVideo.startTimecode;
				}
				if (mediaAudio != null)
				{
					referenceSize += mediaAudio.mediaSize;
					if (mediaAudio.startTimecode < firstDecodeTime)
						firstDecodeTime = mediaAudio.startTimecode;
				}
				BufferUtils.longToByteArray(firstDecodeTime, buffer, offset, 4);	// earliest pts
				offset += 4;
				BufferUtils.longToByteArray(media.sidxFirstOffset, buffer, offset, 4);	// first offset
				offset += 4;
				BufferUtils.intToByteArray(0, buffer, offset, 2);	// reserved
				offset += 2;
				BufferUtils.intToByteArray(1, buffer, offset, 2);	// one reference
				offset += 2;
				BufferUtils.intToByteArray(referenceSize, buffer, offset, 4);	// reference size
				offset += 4;
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);	// subsegment duration
				offset += 4;
				// The top bit of the last word is set only when an audio media is given; the SAP
				// type and delta bits below it stay 0.
				long startsWithSap = 0;
				if (mediaAudio != null)
					startsWithSap = 0x80000000L;
				BufferUtils.longToByteArray(startsWithSap, buffer, offset, 4);	// startsWithSAP and sap type
				offset += 4;

				stopAtom(buffer, offset, context, Base64.lastIndexOf("", 450 / 113), atomOffset);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(1403 / 223, "") + e.toString());
		}
		
		return offset;
	}


	
	/**
	 * 16-byte box: version 0, no flags and the media's sequence number.
	 */
	static public int writeAtomMFHD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3); 
			offset += 3;

			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);	// sequence number
			offset += 4;
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 52 + 7), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(61 - -55, "") + e.toString());
		}
		
		return offset;
	}

	/**
	 * Sets flag 0x20 and appends the 4-byte default sample flags only when tfhdDefaultSampleFlags
	 * is zero or more; a negative value means absent and gives 16 bytes instead of 20, the same
	 * test the size methods use. No base data offset is written.
	 */
	static public int writeAtomTFHD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			int tfFlags = 0;
			if (media.tfhdDefaultSampleFlags >= 0)
			{
				tfFlags |= 0x20;	
			}
			BufferUtils.intToByteArray(tfFlags, buffer, offset, 3); 
			offset += 3;

			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);	// track id
			offset += 4;
			if (media.tfhdDefaultSampleFlags >= 0)
			{
				BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags, buffer, offset, 4);	// default sample flags
				offset += 4;
			}

			stopAtom(buffer, offset, context, FileChunk.split(316 / 52, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 990 / 240) + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Empty table: header, version and flags and a zero entry count, 16 bytes, exactly what
	 * writeAtomSTTSEmpty writes.
	 */
	static public int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}
	static public int writeAtomSTTSEmpty(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3); 
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// no time to sample table
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.split(51 * 19, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 15 + 21) + e.toString());
		}
		
		return offset;
	}
	
	static public int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}
	static public int writeAtomSTSCEmpty(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3); 
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// no sample to chunk table
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.split(49 * 47, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(-33 - 25, "") + e.toString());
		}
		
		return offset;
	}

	/**
	 * One more 4-byte field than the other empty tables: a zero default sample size before the
	 * zero sample count, 20 bytes in all.
	 */
	static public int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
	}
	static public int writeAtomSTSZEmpty(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3); 
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// sample size
			offset += 4;
			
			BufferUtils.intToByteArray(0, buffer, offset, 4);	// no samples
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.split(988 / 156, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(45 * 17, "") + e.toString());
		}
		
		return offset;
	}

	static public int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}
	static public int writeAtomSTCOEmpty(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3); 
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);	// no chunk table
			offset += 4;

			stopAtom(buffer, offset, context, FileChunk.split(2 - 9, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(236 / 38, "") + e.toString());
		}
		
		return offset;
	}
	
	
	/**
	 * 8 header + 4 version and flags + 7 descriptor payload + 2 descriptor tag and length bytes =
	 * 21.
	 */
	static public int getIODSSize (MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 7 + getDescriptorHeaderSize(16,7);
	}

	/**
	 * Writes descriptor tag 0x10 with a 7-byte payload: 2 bytes holding 0x4F and five profile
	 * bytes, all 0xff except the third and fourth, which become 0xfe when a video or an audio
	 * media, respectively, is given.
	 */
	static public int writeAtomIODS(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, 
			MP4FragmentWriterMedia mediaVideo, MP4FragmentWriterMedia mediaAudio)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;

			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			offset = writeDescriptorHeader (buffer, offset, 0x10, 7);
			int xvalue = 0x4F;
			BufferUtils.intToByteArray(xvalue, buffer, offset, 2);
			offset += 2;
			buffer[offset++] = (byte)0xff;
			buffer[offset++] = (byte)0xff;
			buffer[offset++] = (byte)((mediaVideo != null)?0xfe:0xff);
			buffer[offset++] = (byte)((mediaAudio != null)?0xfe:0xff);
			buffer[offset++] = (byte)0xff;

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 51 * 55), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 121 + 86) + e.toString());
		}
		
		return offset;
	}


	/**
	 * Always 32: header 8, version and flags 4, track id 4 and four 4-byte defaults.
	 */
	static public int getTREXSize(MP4FragmentWriterMedia media)
	{
		int size = 32;
		return size;
	}

	static public int writeAtomTREX(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
						
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);	// track id
			offset += 4;
			 // Defaults of 1 for description index, duration and size; a trun in each fragment can
			 // carry per-sample values when its flags select them.
			 BufferUtils.intToByteArray(1, buffer, offset, 4);    // default sample description index
			 offset += 4;
			 BufferUtils.intToByteArray(1, buffer, offset, 4);    // default sample duration
			 offset += 4;
			 BufferUtils.intToByteArray(1, buffer, offset, 4);    // default sample size
			 offset += 4;
			 BufferUtils.intToByteArray((media.trackType == 9)?0:0x10000, buffer, offset, 4);    // default sample flags, 9 is a video track
			 offset += 4;

			stopAtom(buffer, offset, context, FileChunk.split(13 * 19, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 366 / 59) + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Counts 16 fixed bytes (header, version and flags, sample count) plus 4 per selected field:
	 * data offset and first sample flags once each, the four per-sample fields once per packet.
	 * Example: trunFlags 0x301 with 10 packets gives 1 + 10 + 10 = 21 fields, so 16 + 84 = 100
	 * bytes.
	 */
	static public int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int fieldCount = 0;
		int runFlags = media.trunFlags;
		if ((runFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)   //  0x001
			fieldCount++;
		
		if ((runFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) //  0x004
			fieldCount++;

		int rowCount = media.packets.size();
		
		if ((runFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) // 0x100
			fieldCount += rowCount;

		if ((runFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) // 0x200
			fieldCount += rowCount;

		if ((runFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) // 0x400
			fieldCount += rowCount;

		if ((runFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) // 0x800
			fieldCount += rowCount;
		
		return 16 + fieldCount * 4;
	}
	
	/**
	 * Version 0 gives 108 bytes with 32-bit times and duration; any version above 0 gives 120 with
	 * 64-bit ones. The fixed tail covers rate, volume, reserved words, a 9-entry matrix, 6
	 * pre-defined words and a final 4-byte track id word.
	 */
	static public int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mvhdVersion > 0) ? 16 : 8;
		size += 4;
		size += (media.mvhdVersion > 0) ? 8 : 4;
		size += 4 + 2 + 2;
		size += 4 + 4 + 9 * 4 + 6 * 4;
		size += 4;

		return size;
	}
	/**
	 * Creation and modification time both take createTime; field widths follow mvhdVersion, the
	 * same test getMVHDSize uses.
	 */
	static public int writeAtomMVHD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, int trackIdsCount)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = (byte)media.mvhdVersion;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// creation time
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// modification time
				offset += 8;
				BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);	// timescale
				offset += 4;
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8);	// duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// creation time
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// modification time
				offset += 4;
				BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);	// timescale
				offset += 4;
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);	// duration
				offset += 4;
			}
			// Rate 65536 is 1.0 in 16.16 fixed point and volume 256 is 1.0 in 8.8.
			BufferUtils.longToByteArray(65536, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(256, buffer, offset, 2);
			offset += 2;
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			// Identity matrix: 65536 (1.0 in 16.16) in the first two diagonal entries and
			// 0x40000000 (1.0 in 2.30) in the last.
			BufferUtils.longToByteArray(65536, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(65536, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			// trackIdsCount fills the last word, the next track id slot of the box.
			BufferUtils.longToByteArray(trackIdsCount, buffer, offset, 4);
			offset += 4;
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", -5 - 42), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(114 + 90, "") + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Version 0 gives 92 bytes and any higher version 104, since creation, modification and
	 * duration widen to 64 bits.
	 */
	static public int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.tkhdVersion > 0) ? 16 : 8;
		size += 4;
		size += 4;
		size += (media.tkhdVersion > 0) ? 8 : 4;
		size += 4 + 4 + 4 + 2 + 2;
		size += 9 * 4 + 4 + 4;

		return size;
	}

	static public int writeAtomTKHD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = (byte)media.tkhdVersion;	// version
			// Flag 0x01 for every track; video (9) and audio (8) also get 0x06, giving 0x07.
			int tkhdFlags = 0x01;
			if (media.trackType == 9 || media.trackType == 8)	// video or audio track
				tkhdFlags |= 0x06;
			BufferUtils.intToByteArray(tkhdFlags, buffer, offset, 3); 
			offset += 3;
			
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// creation time
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// modification time
				offset += 8;
				BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);	// track id
				offset += 4;
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);	// duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// creation time
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// modification time
				offset += 4;
				BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);	// track id
				offset += 4;
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);	// duration
				offset += 4;
			}
			
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			// Volume 256, 1.0 in 8.8 fixed point, is written for every track type.
			BufferUtils.longToByteArray(256, buffer, offset, 2);
			offset += 2;
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;
			
			BufferUtils.longToByteArray(65536, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(65536, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;
			
			if (media.trackType == 9)	// video track
			{
				// Width and height move into the integer half of a 16.16 fixed-point value, so
				// 1280 becomes 0x05000000; other track types write zeros.
				BufferUtils.longToByteArray(media.trackWidth << 16, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(media.trackHeight << 16, buffer, offset, 4);
				offset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset += 4;
			}
			
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 324 / 51), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(140 / 37, "") + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 32 bytes for version 0 and 44 for higher versions.
	 */
	static public int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		size += (media.mdhdVersion > 0) ? 16 : 8;
		size += 4;
		size += (media.mdhdVersion > 0) ? 8 : 4;
		size += 2 + 2;

		return size;
	}
	
	/**
	 * Uses the track's own trackTimescale and trackDuration, whereas writeAtomMVHD uses
	 * media.timescale and media.duration.
	 */
	static public int writeAtomMDHD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = (byte)media.mdhdVersion;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// creation time
				offset += 8;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);	// modification time
				offset += 8;
				BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4);	// timescale
				offset += 4;
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);	// duration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// creation time
				offset += 4;
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);	// modification time
				offset += 4;
				BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4);	// timescale
				offset += 4;
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);	// duration
				offset += 4;
			}
			
			// A fixed 16-bit value fills the language field, followed by a zero pre-defined word.
			BufferUtils.longToByteArray(5575, buffer, offset, 2);	// language
			offset += 2;
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 35 + 75), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 727 / 176) + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 32 fixed bytes plus the encoded componentName and its terminating zero; the fixed part
	 * assumes the handler type chosen in writeAtomHDLR encodes to 4 bytes.
	 */
	static public int getHDLRSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4 + 4 + media.componentName.getBytes().length + 1;
	}
	static public int writeAtomHDLR(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			byte[] handlerName = null;
			// Handler type by track type: 8 and 9 each get their own string and every other type a
			// third; each is copied at its encoded length.
			switch (media.trackType)
			{
				case 8:	// audio track
					handlerName = Base64.lastIndexOf("", 49 + 36).getBytes();
					break;
				case 9:	// video track
					handlerName = FileChunk.split(798 / 146, "").getBytes();
					break;
				default:
					handlerName = FileChunk.split(29 * 43, "").getBytes();
					break;
			}
			System.arraycopy(handlerName, 0, buffer, offset, handlerName.length);
			offset += handlerName.length;

			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			// Encoded with the same getBytes call that getHDLRSize measures, so the two lengths
			// agree.
			byte[] componentName = media.componentName.getBytes();
			System.arraycopy(componentName, 0, buffer, offset, componentName.length);
			offset += componentName.length;
			
			buffer[offset++] = 0;// null string terminator
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 1175 / 232), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(735 / 150, "") + e.toString());
		}

		return offset;
	}
	
	
	/**
	 * 20 bytes for video (9), 16 for audio (8) and 12 for any other type.
	 */
	static public int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE;
		
		if (media.trackType == 9)	// video track
			size += 8;
		else if (media.trackType == 8)	// audio track
			size += 4;
			
		return size;
	}
	/**
	 * Flags are always 1. Audio gets a 4-byte body of two zero 2-byte fields and any other type an
	 * 8-byte body of four zero 2-byte fields, each branch closing the box with its own name.
	 */
	static public int writeAtomVMHDSMHD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(1, buffer, offset, 3);
			offset += 3;
						
			if (media.trackType == 8)	// audio track
			{
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				stopAtom(buffer, offset, context, FileChunk.split(97 - 48, ""), atomOffset);
			}
			else
			{
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;
				stopAtom(buffer, offset, context, Base64.lastIndexOf("", 729 / 211), atomOffset);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 5 * 35) + e.toString());
		}
		
		return offset;
	}

	/**
	 * 16 bytes: header, version and flags, and two zero 2-byte fields.
	 */
	static public int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		return size;
	}
	static public int writeAtomSMHD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
						
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
						
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;
			
			stopAtom(buffer, offset, context, FileChunk.split(502 / 108, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 775 / 120) + e.toString());
		}
		
		return offset;
	}

	/**
	 * 28 bytes: header, version and flags, an entry count and one 12-byte entry box.
	 */
	static public int getDREFSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (ATOMHEADERSIZE + VERSIONFLAGSSIZE);
		return size;
	}
	
	static public int writeAtomDREF(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
						
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			 BufferUtils.intToByteArray(1, buffer, offset, 4);    // number of entries
			 offset += 4;
			 // The single entry is a nested box with flags 1 and no body.
			 offset = startAtom(buffer, offset, context);
			 int entryOffset = offset;
			 buffer[offset++] = 0;	// version
			 BufferUtils.intToByteArray(1, buffer, offset, 3);    // flags
			 offset += 3;
			
			// The inner entry is closed before the outer box; both end at the same offset and each
			// uses its own start.
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 801 / 217), entryOffset);
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 651 / 171), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 79 + 45) + e.toString());
		}
		
		return offset;
	}


	// total size of a descriptor with the given payload size, including tag and length bytes
	static int getDescriptorSize(int size)
	{
		// Counts length bytes at 7 bits each: size 7 needs 1, giving 7 + 1 + 1 = 9; size 200 needs
		// 2 because 200 >> 7 is 1, giving 203.
		int nBytes = 1;
		while (size >> (7 * nBytes) > 0)
		{
			nBytes++;
		}

		return size + 1 + nBytes;
	}

	// size of the tag and length bytes of a descriptor
	static int getDescriptorHeaderSize(int type, int size)
	{
		// Returns 1 tag byte plus the length bytes, which equals getDescriptorSize(size) - size;
		// type is not read. Example: size 7 gives 2 and size 200 gives 3.
		int retValue = 2;

		try
		{
			int d1 = getDescriptorSize(size);
			int d2 = d1 - size - 2;

			while (d2-- > 0)
			{
				retValue++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(43 * 35, "") + e.toString());
		}

		return retValue;
	}

	// writes the tag and the 7 bit per byte length of a descriptor
	static int writeDescriptorHeader(byte[] buffer, int offset, int type, int size)
	{
		// Writes the tag, then every length byte but the last with its top bit set, high-order
		// groups first, and the last holding the low 7 bits. Example: size 200 writes the tag,
		// 0x81 and 0x48 and returns offset + 3.
		try
		{
			int d1 = getDescriptorSize(size);
			int d2 = d1 - size - 2;
			buffer[offset++] = (byte) type;
			for (; d2 > 0; d2--)
			{
				buffer[offset++] = (byte) (size >> (7 * d2) | 0x80);
			}
			buffer[offset++] = (byte) (size & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 515 / 85) + e.toString());
		}

		return offset;
	}
	
	
	/**
	 * Counts the 16-byte stsd head with its entry count, then one sample entry for AVC video (type
	 * 9, codec 7), AAC audio (type 8, codec 10) or type 8 codec 2 audio; any other combination
	 * adds nothing, matching the zero entry count written.
	 */
	static public int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int size = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		if (media.trackType == 9 && media.trackCodec == 7)	// AVC video
		{
			// 78-byte visual sample entry body after its header, plus an 8-byte header and the raw
			// bytes of the configuration box when trackAVCCBytes is set.
			size += ATOMHEADERSIZE + 6 + 2 + 2 + 2 + 12 + 2 * 2 + 4 * 3 + 2 + 32 + 2 + 2;
			if (media.trackAVCCBytes != null)
			{
				// avcc
				size += 8 + media.trackAVCCBytes.length;
			}
		}
		else if (media.trackType == 8 && media.trackCodec == 10)	// AAC audio
		{
			// 28-byte audio sample entry body after its header; the esds box and its descriptors
			// follow.
			size += ATOMHEADERSIZE + 28;
			
			// elementary stream descriptor atom
			size += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

				// temp is the whole decoder-specific-info descriptor, tag and length included, or
				// 0 when there is no config.
				byte[] csdBytes = media.trackAACConfigBytes;
				int temp = 0;
				if (csdBytes != null)
					temp = getDescriptorSize(csdBytes.length);

				// ES descriptor header for a payload of ES_ID (2), flags (1), the full decoder
				// config descriptor and the full 1-byte SL descriptor; the 2 and 1 added next are
				// those ES fields, and the nested descriptors are counted on the following lines.
				size += getDescriptorHeaderSize(0x03, 3 + getDescriptorSize(13 + temp) + getDescriptorSize(1));
					size += 2;
					size += 1;

				size += getDescriptorHeaderSize(0x04, 13 + temp);
					size += 13;

				if (csdBytes != null)
				{
					size += getDescriptorHeaderSize(0x05, csdBytes.length);
					size += csdBytes.length;
				}

				size += getDescriptorHeaderSize(0x06, 1);
					size += 1;
			
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			size += ATOMHEADERSIZE + 28;
		}
		return size;
	}
	
	/**
	 * Writes the stsd and, for the three supported track type and codec pairs, one sample entry
	 * whose layout must match getSTSDSize; other tracks get a zero entry count and no entries.
	 */
	static public int writeAtomSTSD(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
						
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			if (media.trackType == 9 && media.trackCodec == 7)	// AVC video
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);    // number of sample description entries
				offset += 4;

				// Box name for this sample entry, opened here by hand and closed with it after the
				// optional configuration box.
				String mediaType = FileChunk.split(410 / 83, "");
				offset = MP4FragmentWriter.startAtom(buffer, offset, context);
				int sampleEntryOffset = offset;
				{
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(1, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(media.trackHeight, buffer, offset, 2);
					offset += 2;
					// 72 dpi horizontal and vertical resolution in 16.16 fixed point.
					BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(1, buffer, offset, 2);
					offset += 2;
					// The 32-byte compressor-name field: a length byte, then the name, then a jump
					// of 31 bytes whatever the name length, so names up to 31 bytes fit; bytes
					// after a shorter name keep whatever the buffer already held.
					byte[] compressorName = media.componentName.getBytes();
					buffer[offset] = (byte)(compressorName.length & 0xFF);
					offset += 1;
					System.arraycopy(compressorName, 0, buffer, offset, compressorName.length);
					offset += 31;
					// Depth 0x18 (24), then a pre-defined value of -1 written as 0xffff.
					BufferUtils.intToByteArray(0x18, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0xffff, buffer, offset, 2);
					offset += 2;
					// The configuration box nests inside the sample entry, so it is closed before
					// the entry itself.
					if (media.trackAVCCBytes != null)
					{
						// add AVC configuration
						offset = startAtom(buffer, offset, context);
						int configOffset = offset;
						System.arraycopy(media.trackAVCCBytes, 0, buffer, offset, media.trackAVCCBytes.length);
						offset += media.trackAVCCBytes.length;
						stopAtom(buffer, offset, context, Base64.lastIndexOf("", -5 - 2), configOffset);
					}
					stopAtom(buffer, offset, context, mediaType, sampleEntryOffset);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 10)	// AAC audio
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);    // number of sample description entries
				offset += 4;

				String mediaType = FileChunk.split(53 * 3, "");
				offset = MP4FragmentWriter.startAtom(buffer, offset, context);
				int sampleEntryOffset = offset;
				{
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(1, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					// Channel count, a 16-bit sample size, two zero words, then the sample rate in
					// the upper 2 bytes of a 16.16 value with a zero lower half, so rates above
					// 65535 do not fit.
					BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0x0010, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					
					// esds box nested in the sample entry; the descriptors inside it nest by their
					// own length fields, not by boxes.
					offset = MP4FragmentWriter.startAtom(buffer, offset, context);
					int descriptorOffset = offset;
					{
						BufferUtils.intToByteArray(0, buffer, offset, 4);	//	version / flags
						offset += 4;
						
						byte[] csdBytes = media.trackAACConfigBytes;
						int temp = 0;
						if (csdBytes != null)
							temp = getDescriptorSize(csdBytes.length);
						// ES descriptor payload length. Example with a 2-byte config: temp is 4,
						// the decoder config descriptor has 13 + 4 = 17 payload bytes and 19 in
						// full, the SL descriptor 3 in full, so dsize = 3 + 19 + 3 = 25.
						int dsize = 3 + getDescriptorSize(13 + temp) + getDescriptorSize(1);
						offset = writeDescriptorHeader(buffer, offset, 0x03, dsize);
							BufferUtils.intToByteArray(media.trackId, buffer, offset, 2);    // ES_ID
							offset += 2;
							buffer[offset++] = 0x00;	//	streamDependenceFlag, URL_Flag, reserved

						offset = writeDescriptorHeader(buffer, offset, 0x04, 13 + temp);
							// Object type 0x40 and stream type byte 0x15, followed by a zero
							// buffer size and zero maximum and average bitrates.
							buffer[offset++] = 0x40;	//	objectTypeId
							buffer[offset++] = 0x15;	//	streamType
							int bufferSizeDB = 0;
							int maxBitrate = 0;
							int averageBitrate = 0;
							BufferUtils.intToByteArray(bufferSizeDB, buffer, offset, 3); 	// bufferSizeDB
							offset += 3;
							BufferUtils.intToByteArray(maxBitrate, buffer, offset, 4);	// maxBitrate
							offset += 4;
							BufferUtils.intToByteArray(averageBitrate, buffer, offset, 4);	// averageBitrate
							offset += 4;
							
							if (csdBytes != null)
							{
								offset = writeDescriptorHeader(buffer, offset, 0x05, csdBytes.length);
								System.arraycopy(csdBytes, 0, buffer, offset, csdBytes.length);
								offset += csdBytes.length;
							}
							// SL config descriptor carrying the one-byte predefined value 2.
							offset = writeDescriptorHeader(buffer, offset, 0x06, 1);
							buffer[offset++] = 0x02;
						
						stopAtom(buffer, offset, context, Base64.lastIndexOf("", 33 - 20), descriptorOffset);
					}					
					
					stopAtom(buffer, offset, context, mediaType, sampleEntryOffset);
				}
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				BufferUtils.intToByteArray(1, buffer, offset, 4);    // number of sample description entries
				offset += 4;

				String mediaType = Base64.lastIndexOf("", 479 / 83);
				offset = MP4FragmentWriter.startAtom(buffer, offset, context);
				int sampleEntryOffset = offset;
				{
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(1, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 4);
					offset += 4;
					BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(0, buffer, offset, 2);
					offset += 2;
					stopAtom(buffer, offset, context, mediaType, sampleEntryOffset);
				}
			} 
			else
			{
				// No sample entry: a zero entry count keeps the 16 bytes getSTSDSize counts.
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset += 4;		
			}
			stopAtom(buffer, offset, context, FileChunk.split(215 / 52, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(52 - 41, "") + e.toString());
		}
		
		return offset;
	}

	/**
	 * Writes a trun whose fields are chosen by media.trunFlags, the same flags getTRUNSize counts;
	 * dataOffset is written only when the data offset bit is set, and the first sample flags, when
	 * selected, are always 0.
	 */
	static public int writeAtomTRUNDASH(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media,
			long dataOffset)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;

			buffer[offset++] = 0; // version
			int flags = media.trunFlags;
			
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset += 3;

			int sampleCount = media.packets.size();
			
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);
			offset += 4;
			
			if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET) //  0x001
			{
				BufferUtils.longToByteArray(dataOffset, buffer, offset, 4);
				offset += 4;
			}
			if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) //  0x004
			{
				// first sample flags 
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset += 4;
			}

			int ii = 0;
			int mediaDuration = 0;
			
			for (ii = 0; ii < sampleCount; ii++)
			{
				// Each duration is the gap to the next packet's timecode and the last one the gap
				// to media.lastTimecode. Example: timecodes 0, 33 and 67 with lastTimecode 100
				// give 33, 34 and 33; no timescaleAdjust scaling is applied here.
				long duration = (ii == sampleCount - 1) ? media.lastTimecode - media.packets.get(ii).getTimecode() : media.packets.get(ii+1).getTimecode()
						- media.packets.get(ii).getTimecode();
				int size = media.packets.get(ii).getSize();
				long compositionTimeOffset = media.packets.get(ii).getCTTS();
				// Per-sample flags, when selected, are always written as 0.
				int sampleFlags = 0;

				mediaDuration += duration;
				
				if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) // 0x100
				{
					BufferUtils.longToByteArray(duration, buffer, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) // 0x200
				{
					BufferUtils.intToByteArray(size, buffer, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) // 0x400
				{
					BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4);
					offset += 4;
				}
				if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) // 0x800
				{
					BufferUtils.longToByteArray(compositionTimeOffset, buffer, offset, 4);
					offset += 4;
				}
			}

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 3 * 31), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", -2 - 60) + e.toString());
		}

		return offset;
	}
	
	/**
	 * Writes a trun with flags fixed to duration, size and composition offset and no data offset,
	 * 12 bytes per sample as getFragmentSize expects. Durations and composition offsets are
	 * multiplied by timescaleAdjust and written in 4 bytes; a 33-unit gap with timescaleAdjust
	 * 10000 becomes 330000.
	 */
	static public int writeAtomTRUN(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;

			buffer[offset++] = 0; // version
			int flags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset += 3;

			int sampleCount = media.packets.size();
			
			BufferUtils.intToByteArray(sampleCount, buffer, offset, 4);
			offset += 4;
			
			int ii = 0;
			int mediaDuration = 0;
			
			for (ii = 0; ii < sampleCount; ii++)
			{
				long duration = ((ii == sampleCount - 1) ? media.lastTimecode - media.packets.get(ii).getTimecode() : 
					media.packets.get(ii+1).getTimecode() - media.packets.get(ii).getTimecode()) * media.timescaleAdjust;
				int size = media.packets.get(ii).getSize();
				long compositionTimeOffset = media.packets.get(ii).getCTTS() * media.timescaleAdjust;
				
				mediaDuration += duration;
				
				BufferUtils.longToByteArray(duration, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(size, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(compositionTimeOffset, buffer, offset, 4);
				offset += 4;
			}
						
			stopAtom(buffer, offset, context, FileChunk.split(45 + 48, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(-11 - -28, "") + e.toString());
		}
		
		return offset;
	}
	
	/**
	 * One byte per packet after version and flags, so the box is 12 plus the packet count, as
	 * getFragmentSize counts.
	 */
	static public int writeAtomSDTP(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
						
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags 
			offset += 3;

			int sampleCount = media.packets.size();
			
			int ii = 0;
			
			for (ii = 0; ii < sampleCount; ii++)
			{
				// 36 (0x24) and 20 (0x14) differ only in bits 5-4, the sample_depends_on field: 2
				// for frame type 1 and 1 otherwise; both set bits 3-2 to 1.
				int flag1 = (media.packets.get(ii).getFrameType() == 1) ? 36 : 20; // dependency flags, frame type 1 is a key frame
				BufferUtils.longToByteArray(flag1, buffer, offset, 1);
				offset += 1;
			}

			stopAtom(buffer, offset, context, Base64.lastIndexOf("", -23 - -38), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", -56 - -35) + e.toString());
		}
		
		return offset;
	}

	/**
	 * 16 bytes: version 0 with a 32-bit base decode time.
	 */
	static public int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}
	/**
	 * Writes media.startTimecode as the 4-byte base decode time of a version 0 box.
	 */
	static public int writeAtomTFDT(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			buffer[offset++] = 0;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3); 
			offset += 3;

			// first frame decode timestamp
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4);	
			offset += 4;
		
			stopAtom(buffer, offset, context, FileChunk.split(53 * 39, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 17 * 23) + e.toString());
		}
		
		return offset;
	}

	/**
	 * Body: GUID, version 0, flags, optional algorithm id, IV length and key id, the sample count,
	 * then every PacketFragment of sample data copied in order. media.playReadySampleData must be
	 * non-null.
	 */
	static public int writeAtomPlayReadyTrackUUID(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			byte[] guid = PLAYREADY_GUID_BYTES;
			System.arraycopy(guid, 0, buffer, offset, guid.length);
			offset += guid.length;
			buffer[offset++] = 0;	// version
			
			byte[] keyID = media.playReadySampleData.getKeyId();
			// Flag bit 0x1 marks the key id block and 0x2 subsample entries, so a key id with
			// subsamples gives 0x000003.
			int keyIDSize = (keyID == null) ? 0 : 1;
			int flagsTemp = keyIDSize + (media.playReadySampleData.isSubSamples() ? 0x000002 : 0);
			
			BufferUtils.intToByteArray(flagsTemp, buffer, offset, 3);							 
			offset += 3;

			if (keyID != null)
			{
				int algorithmID = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				
				// 3-byte algorithm id and 1-byte IV length, then the key id at its own length.
				BufferUtils.intToByteArray(algorithmID, buffer, offset, 3);
				offset += 3;
				BufferUtils.intToByteArray(ivLen, buffer, offset, 1);
				offset += 1;
				
				System.arraycopy(keyID, 0, buffer, offset, keyID.length);
				offset += keyID.length;
			}
						
			// The count comes from getCount and is written apart from the fragment bytes copied
			// below.
			int num_samples = media.playReadySampleData.getCount();
			BufferUtils.intToByteArray(num_samples, buffer, offset, 4);
			offset += 4;

			for (PacketFragment fragment : media.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, fragment.getLen());
				offset += fragment.getLen();
			}
				
			stopAtom(buffer, offset, context, Base64.lastIndexOf("", 13 * 61), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 446 / 136) + e.toString());
		}
		
		return offset;
	}
	
	
	/**
	 * Emits the duration box then the read-ahead box back to back, the pair the size methods add
	 * when writeUUID is set.
	 */
	static public int writeAtomUUID(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = writeAtomUUIDDuration(buffer, offset, context, media);
			offset = writeAtomUUIDReadAhead(buffer, offset, context, media);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.split(29 * 59, "") + e.toString());
		}
		
		return offset;
	}

	/**
	 * 44 bytes: GUID, version 1, zero flags, then the 8-byte start timecode and 8-byte duration.
	 */
	static public int writeAtomUUIDDuration(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;

			byte[] guid = BufferUtils.decodeHexString(Base64.lastIndexOf("", 1 + 64));
			System.arraycopy(guid, 0, buffer, offset, guid.length);
			offset += guid.length;
			buffer[offset++] = 1; // version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);
			offset += 8;
			BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
			offset += 8;

			stopAtom(buffer, offset, context, FileChunk.split(-47 - 47, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 1278 / 205) + e.toString());
		}

		return offset;
	}
	/**
	 * Version 1 with zero flags, a 1-byte entry count and 16 bytes per entry, 29 + 16n in all. The
	 * count byte holds at most 255, and readAheadStartTimes must have at least as many entries as
	 * readAheadDurations.
	 */
	static public int writeAtomUUIDReadAhead(byte[] buffer, int bufferOffset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int offset = bufferOffset;
		try
		{
			offset = startAtom(buffer, bufferOffset, context);
			int atomOffset = offset;
			
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;
			buffer[offset++] = 1;	// version
			BufferUtils.intToByteArray(0, buffer, offset, 3);		// flags
			offset += 3;

			int count = media.readAheadDurations.length;
			
			BufferUtils.intToByteArray(count, buffer, offset, 1);
			offset += 1;
			
			for (int ii=0; ii<count; ii++)
			{
				// Start time then duration for each entry, 8 bytes each.
				BufferUtils.longToByteArray(media.readAheadStartTimes[ii], buffer, offset, 8);
				offset += 8;
				BufferUtils.longToByteArray(media.readAheadDurations[ii], buffer, offset, 8);
				offset += 8;
			}
						
			stopAtom(buffer, offset, context, FileChunk.split(122 + 83, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf("", 50 + 51) + e.toString());
		}
		
		return offset;
	}
}
