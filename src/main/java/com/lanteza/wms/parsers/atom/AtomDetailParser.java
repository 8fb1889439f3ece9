/*
 * Static decoders that turn the raw payload of one atom, as returned by IAtom.getData(), into a
 * small value object such as TrunData or UUIDDvrHeaderData. Each method walks a position cursor
 * through the bytes, reading multi-byte fields through BufferUtils and single bytes directly.
 * Where a flag bit says a field is present, the method reads it and advances the cursor, so fields
 * must be read in exactly the order they follow each other in the bytes. For the uuid variants the
 * payload starts with the 16-byte identifier, so their fields begin at offset 16 or 20. No state
 * is shared between methods; each call works only on the atom passed in.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{
	
	/**
	 * Reads two 8-byte values from fixed offsets and returns them; the atom and its data must be
	 * non-null, as nothing here checks for null. The start time comes first in the bytes but
	 * second in the UUIDDurationData constructor.
	 */
	static public UUIDDurationData parseUUIDDurationAtom(IAtom uuidAtom)
	{
		UUIDDurationData uuidDurationData = null;
		byte[] data = uuidAtom.getData();

		// Offset 20 skips the 16-byte uuid plus the 4 bytes of version and flags, so the start
		// time spans bytes 20 to 27 and the duration bytes 28 to 35.
		final int startTimeStart = 20;
		final int startTimeLen = 8;

		long startTime = BufferUtils.byteArrayToLong(data, startTimeStart, startTimeLen);
		
		final int durationStart = 28;
		final int durationLen = 8;

		long duration = BufferUtils.byteArrayToLong(data, durationStart, durationLen);

		uuidDurationData = new UUIDDurationData(duration, startTime);
		
		return uuidDurationData;
	}
	
	/**
	 * Reads a one-byte entry count at offset 20, followed by that many pairs of 8-byte start time
	 * and duration, filling two parallel arrays of equal length.
	 */
	static public UUIDReadAheadData parseUUIDReadAheadAtom(IAtom uuidAtom)
	{
		UUIDReadAheadData uuidReadAhead = null;
		byte[] data = uuidAtom.getData();
		
		final int readAheadStart = 20;
		final int readAheadLengthSize = 1;
		
		int pos = readAheadStart;
		
		int readAheadLen = BufferUtils.byteArrayToInt(data, pos, readAheadLengthSize);
		pos += 1;
		
		long[] sidxFragmentsStartTime = new long[readAheadLen];
		long[] sidxFragmentsDuration = new long[readAheadLen];
		
		final int startTimeLen = 8;
		final int durationLen = 8;

		// Each entry takes 16 bytes, so with a count of 2 the entries occupy bytes 21 to 36 and 37
		// to 52, and the payload must hold at least 53 bytes.
		for(int i = 0; i < readAheadLen; i++)
		{
			sidxFragmentsStartTime[i] = BufferUtils.byteArrayToLong(data, pos, startTimeLen);
			pos += 8;
			
			sidxFragmentsDuration[i] = BufferUtils.byteArrayToLong(data, pos, durationLen);
			pos += 8;
		}
		
		uuidReadAhead = new UUIDReadAheadData(sidxFragmentsStartTime, sidxFragmentsDuration);
		
		return uuidReadAhead;
	}
	
	/**
	 * Keeps the version byte and copies everything after the 4-byte version and flags header
	 * unchanged into SdtpData.
	 */
	static public SdtpData parseSdtpAtom(IAtom sdtpAtom)
	{
		SdtpData sdtpData = null;
		byte[] sdtpBytes = sdtpAtom.getData();
		int version = sdtpBytes[0];
		// The payload must hold at least the 4 header bytes; fewer make this length negative, and
		// the array allocation below throws NegativeArraySizeException. An exactly 4-byte payload
		// yields an empty array.
		int readAheadLen = sdtpBytes.length - 4;
		byte[] sdtpData1 = new byte[readAheadLen];
		System.arraycopy(sdtpBytes, 4, sdtpData1, 0, readAheadLen);
		sdtpData = new SdtpData(version, sdtpData1);
		return sdtpData;
	}

	/**
	 * Decodes the version, 24-bit flags and sample count, then the optional fields the flags
	 * announce, in byte order. Fields left out keep -1 for the data offset and first sample flags,
	 * and 0 inside each record.
	 */
	static public TrunData parseTrunAtom(IAtom trunAtom)
	{
		int dataOffset = -1;
		int firstSampleFlags = -1;
		final List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		TrunData trunData = null;
		int pos = 0;

		byte[] trunBytes = trunAtom.getData();
		final int version = trunBytes[pos++];
		final int flags = BufferUtils.byteArrayToInt(trunBytes, pos, 3);
		pos += 3;
		// The sample count only bounds the record loop and is not stored; when per-sample fields
		// are present, the record list length carries it instead.
		final int sampleCount = (int)BufferUtils.byteArrayToInt(trunBytes, pos, 4);
		pos += 4;

		// Bits 0x1 and 0x4 gate the two header-level fields; checking 0x1 first matters because,
		// when both are set, the data offset comes before the first sample flags.
		if ((flags & 0x1) == 0x1)
		{
			dataOffset = (int)BufferUtils.byteArrayToInt(trunBytes, pos, 4);
			pos += 4;
		}

		if ((flags & 0x4) == 0x4)
		{
			firstSampleFlags = (int)BufferUtils.byteArrayToInt(trunBytes, pos, 4);
			pos += 4;
		}

		// Records are built only when at least one per-sample bit (0x100 to 0x800) is set, so with
		// none set the list stays empty even if the sample count is nonzero. Example: flags 0x301
		// with two samples reads the data offset at bytes 8 to 11, then each record as duration
		// and size, at bytes 12 to 19 and 20 to 27.
		if ((flags & 0xf00) != 0)
		{
			for (int i = 0; i < sampleCount; i++)
			{
				int sampleDuration = 0;
				int sampleSize = 0;
				int sampleFlags = 0;
				int sampleCts = 0;

				if ((flags & 0x100) == 0x100)
				{
					sampleDuration = (int)BufferUtils.byteArrayToInt(trunBytes, pos, 4);
					pos += 4;
				}

				if ((flags & 0x200) == 0x200)
				{
					sampleSize = (int)BufferUtils.byteArrayToInt(trunBytes, pos, 4);
					pos += 4;
				}

				if ((flags & 0x400) == 0x400)
				{
					sampleFlags = (int)BufferUtils.byteArrayToInt(trunBytes, pos, 4);
					pos += 4;
				}

				if ((flags & 0x800) == 0x800)
				{
					sampleCts = (int)BufferUtils.byteArrayToInt(trunBytes, pos, 4);
					pos += 4;
				}

				// The composition offset read under bit 0x800 goes into the record's ctts field,
				// passed last.
				records.add(new TrunDataRecord(sampleDuration, sampleSize, sampleFlags, sampleCts));
			}
		}

		trunData = new TrunData(version, flags, dataOffset, firstSampleFlags, records);
		
		return trunData;
	}
	
	/**
	 * Skips the 4-byte version and flags and reads the 4-byte sequence number at bytes 4 to 7.
	 */
	static public MfhdData parseMfhdAtom(IAtom mfhdAtom)
	{
		MfhdData mfhdData = null;
		byte[] mfhdBytes = mfhdAtom.getData();
		int pos = 4;
		int sequence = (int)BufferUtils.byteArrayToInt(mfhdBytes, pos, 4);
		mfhdData = new MfhdData(sequence);
		return mfhdData;
	}
	
	/**
	 * Reads the version, 24-bit flags and the track id at bytes 4 to 7, then each optional field
	 * whose flag bit is set, in ascending bit order; fields not present stay -1, which
	 * TfhdData.toString treats as absent.
	 */
	static public TfhdData parseTfhdAtom(IAtom tfhdAtom)
	{
		int version = -1;
		int flags = 0;
		int trackId = -1;
		long baseDataOffset = -1;
		int sampleDescriptionIndex= -1;
		int defaultSampleDuration= -1;
		int defaultSampleSize= -1;
		int defaultSampleFlags= -1;
		
		TfhdData tfhdData = null;
		byte[] tfhdBytes = tfhdAtom.getData();
		int pos = 0;
		version = tfhdBytes[pos++];
		flags = BufferUtils.byteArrayToInt(tfhdBytes, pos, 3);
		pos += 3;
		trackId = (int)BufferUtils.byteArrayToInt(tfhdBytes, pos, 4);
		pos += 4;
		
		// Only the base data offset is 8 bytes; the rest are 4. Bit 0x4 is not read here. Example:
		// flags 0x18 puts the default duration at bytes 8 to 11 and the default size at 12 to 15.
		if ((flags & 0x1) == 0x1)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(tfhdBytes, pos, 8);
			pos += 8;
		}

		if ((flags & 0x2) == 0x2)
		{
			sampleDescriptionIndex = (int)BufferUtils.byteArrayToInt(tfhdBytes, pos, 4);
			pos += 4;
		}

		if ((flags & 0x8) == 0x8)
		{
			defaultSampleDuration = (int)BufferUtils.byteArrayToInt(tfhdBytes, pos, 4);
			pos += 4;
		}

		if ((flags & 0x10) == 0x10)
		{
			defaultSampleSize = (int)BufferUtils.byteArrayToInt(tfhdBytes, pos, 4);
			pos += 4;
		}
		
		if ((flags & 0x20) == 0x20)
		{
			defaultSampleFlags = (int)BufferUtils.byteArrayToInt(tfhdBytes, pos, 4);
			pos += 4;
		}

		tfhdData = new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
		
		return tfhdData;
	}
	
	/** 
	 * Parse the atom to get the codec information (Audio or Video)
	 * @param atom UUID codec atom
	 * @return codecData
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		UUIDCodecInfoData codecData = null;
		IMediaCodecInfo codecInfo = null;
		int pos = 0;
		
		// Both a null atom and an atom whose data is null produce a null result.
		if (atom != null)
		{
			byte[] codecBytes = atom.getData();
			if (codecBytes == null)
				return null;
			
			//	16 bytes for UUID
			//	4 bytes empty data(flags and version) 
			pos += 16+4;
			// Layout after the 20-byte prefix: a 2-byte type at 20, a 4-byte time scale at 22 to
			// 25, a 2-byte payload length at 26 to 27, and the payload from byte 28.
			int type = BufferUtils.byteArrayToInt(codecBytes, pos, 2); 
			pos += 2;
			int time_scale = BufferUtils.byteArrayToInt(codecBytes, pos, 4); 
			pos += 4;
			int atom_len = BufferUtils.byteArrayToInt(codecBytes, pos, 2); 
			pos += 2;

			if (atom_len > 0)
			{
				// Type 8 is deserialized as audio and type 9 as video. Any other type, or a zero
				// length, leaves codecInfo null but still returns a UUIDCodecInfoData holding the
				// type and time scale.
				if (type == 8)
				{
					codecInfo = new MediaCodecInfoAudio();
					codecInfo.deserialize(codecBytes, pos, atom_len);
				}
				else if (type == 9)
				{
					codecInfo = new MediaCodecInfoVideo();
					codecInfo.deserialize(codecBytes, pos, atom_len);
				}
				
				pos += atom_len; 
			}

			// The time scale is passed as the second argument, which UUIDCodecInfoData stores in
			// its codec field.
			codecData = new UUIDCodecInfoData(type,time_scale, codecInfo);
					
		}
			
		return codecData;
	}
	
	/**
	 * Parse the atom information to get the metadata data
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		UUIDMetadataData metaData = null;
		int pos = 0;
		byte[] metaBytes;
		
		if (atom != null)
		{
			metaBytes = atom.getData();
			if (metaBytes == null)
				return null;
			
			//	16 bytes for UUID
			//	4 bytes empty data(flags and version) 
			pos = 16 + 4;
			// A 4-byte length sits at bytes 20 to 23, and the metadata bytes follow from byte 24.
			int atom_len = BufferUtils.byteArrayToInt(metaBytes, pos, 4); 
			pos += 4;
			
			// A zero length gives an empty array rather than null, and the copy is skipped.
			byte[] typeMetaData = new byte[atom_len];
			if ( atom_len > 0)
				System.arraycopy(metaBytes,pos,typeMetaData,0,atom_len);
			
			metaData = new UUIDMetadataData(typeMetaData);
		}
		
		return metaData;
	}
	
	static public UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom playreadyAtom)
    {        
		UUIDPlayReadyData headerData = null;        
        int pos = 0;
        byte[] playreadyBytes;
       
        
        if (playreadyAtom != null)
        {
            playreadyBytes = playreadyAtom.getData();
            if (playreadyBytes == null)
                return null;
            
            pos = 16;
            int version = playreadyBytes[pos++];
            // The flags are read as the 3 bytes at 17 to 19 without moving the cursor, so the
            // following single-byte reads walk those same bytes again.
            int flags = BufferUtils.byteArrayToInt(playreadyBytes, pos, 3);
            // the three flag bytes are stepped over one by one; the last one holds the descriptors
            int reserved = playreadyBytes[pos++];
            int reserved2 = playreadyBytes[pos++];
            int descriptors = playreadyBytes[pos++];
            
            int offset = 0;
            int len = 0;
            
            // When bit 1 of the descriptors byte is set, a 3-byte offset at 20 to 22 and a 1-byte
            // length at 23 come next. This pushes the 4-byte data length from bytes 20 to 23 to
            // bytes 24 to 27.
            if ((descriptors & 1) == 1)
            {
                offset = (int)BufferUtils.byteArrayToInt(playreadyBytes, pos, 3);
                pos += 3;
                len = playreadyBytes[pos++];
            }
            int datalengh = (int)BufferUtils.byteArrayToInt(playreadyBytes, pos, 4);
            // The whole payload, uuid prefix included, is passed on as data; offset fills the
            // sampleCount parameter and len the dataOffset parameter of UUIDPlayReadyData.
            headerData = new UUIDPlayReadyData(version, flags, offset,len, datalengh,playreadyBytes);
        }
        
        return headerData;
    }
	
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		UUIDDvrHeaderData headerData = null;        
        int pos = 0;
        byte[] dvrHeaderBytes;  
       
        if (atom != null)
        {
            dvrHeaderBytes = atom.getData();
            if (dvrHeaderBytes == null)
                return null;
            
            pos = 16;
            // Only the version byte is read; the cursor then jumps 4 to step over it and the three
            // flag bytes. This puts dvrStart at 20 to 27, then realStart, packetStart and
            // packetStart90 at 28, 36 and 44, duration at 52 and bitrate at 56.
            int version = dvrHeaderBytes[pos];
            pos += 4;
            long dvrStart = BufferUtils.byteArrayToLong(dvrHeaderBytes, pos, 8);
            pos += 8;
            long realStart = BufferUtils.byteArrayToLong(dvrHeaderBytes, pos, 8);
            pos += 8;
            long packetStart = BufferUtils.byteArrayToLong(dvrHeaderBytes, pos, 8);
            pos += 8;
            long packetStart90 = BufferUtils.byteArrayToLong(dvrHeaderBytes, pos, 8);
            pos += 8;
            int duration = BufferUtils.byteArrayToInt(dvrHeaderBytes, pos, 4);
            pos += 4;
            int bitrate = (int)BufferUtils.byteArrayToInt(dvrHeaderBytes, pos, 4);
            pos+= 4;
            // The holder is created for every header, so encrypts is never null in the result. It
            // is filled only when the version exceeds 1 and the 4-byte length at bytes 60 to 63 is
            // positive, with the encryption bytes starting at 64.
            DvrEncryptionInfoHolder dvrEncryptionInfoHolder = new DvrEncryptionInfoHolder();
            if (version > 1)
            {
            	int dataLen = (int)BufferUtils.byteArrayToInt(dvrHeaderBytes, pos, 4);
            	pos+= 4;
            	
            	if (dataLen > 0)
            	{
            		byte[] encryptInfo = new byte[dataLen];
            		System.arraycopy(dvrHeaderBytes, pos, encryptInfo, 0, dataLen);
            		pos+= dataLen;
            		dvrEncryptionInfoHolder.deserialize(encryptInfo);
            	}
            }
            headerData = new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, dvrEncryptionInfoHolder); 
        }
        
        return headerData;
	}
	
}
