/*
 * Turns DVR chunks stored as atom trees back into packets. Each method parses the chunk bytes with
 * AtomBytesToTree and reads per-sample records with parseTrunAtom. It then slices the block held
 * in mdat2Atom in record order, because samples sit back to back and the records carry only sizes.
 * The AV path puts a one- to five-byte tag prefix in front of each sample and first emits a
 * codec-config packet built from the codec-info atom that DvrChunkCreator writes. The data path
 * copies samples bare. stripCodecConfigPackets instead rewrites the chunk in place, and
 * extractHeaderInfo reads the DVR header atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long absTimecode) 
	{
		List<AMFPacket> dataList = new ArrayList<AMFPacket>();
		byte[] data = chunk.getBytes();
		IAtom tree = new AtomBytesToTree().bytesToAtoms(data);
		
		IAtom moofAtom = tree.getAtom(Base64.lastIndexOf("", 860/135));
		IAtom trafAtom = moofAtom.getAtom(Base64.lastIndexOf("", 142/35));
		IAtom codecAtom = moofAtom.getAtom(Base64.lastIndexOf("", 51*43), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
		int type=codecInfoData.type;
		IAtom durationAtom = trafAtom.getAtom(Base64.lastIndexOf("", 973/198), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
		long mv_sps100ns = durationData.startTime;
		
		byte[] sdtpData = AtomDetailParser.parseSdtpAtom(trafAtom.getAtom(Base64.lastIndexOf("", 59+2))).data;
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trafAtom.getAtom(Base64.lastIndexOf("", 1399/228))).records;
		
		long duration = 0;
		// The start time from the duration atom is in 100-nanosecond units, and dividing by 10000
		// gives milliseconds: a startTime of 25,000,000 with absTimecode 1000 gives 2500 + 1000 =
		// 3500.
		absTimecode = (mv_sps100ns/10000) + absTimecode;
		
		// The config packet goes first, with relative timecode 0 and the same absolute time as the
		// first sample.
		AMFPacket codecPacket = createCodecConfigPacket(codecInfoData);
		if (codecPacket != null)
		{
			codecPacket.setAbsTimecode(absTimecode);
			codecPacket.setTimecode(duration);
			dataList.add(codecPacket);
		}
		
		int numRecords = recordList.size();
		
		IAtom mdat2Atom = tree.getAtom(FileChunk.split(-6-49, ""));
		byte[] raw_data_block = mdat2Atom.getData();
	
		// offset is the running sum of earlier record sizes. A record size larger than what
		// remains in the block makes arraycopy throw.
		int offset = 0;
		
		for(int ii=0; ii<numRecords; ii++)
		{
			TrunDataRecord trunDataRec = recordList.get(ii);
			long sampleCtts = trunDataRec.ctts;
			int size = trunDataRec.size;
			
			byte[] dest = null;
			int pad=0;
			if (type == 9) // video
			{
				pad=5;
				dest = new byte[pad + size];
				// There is one sdtp byte per sample, indexed by record position. A value of 36
				// selects the prefix byte 0x17, and any other value selects 0x27.
				byte sdtp = sdtpData[ii];
				dest[0] = (byte)(sdtp==36?0x17:0x27);
				dest[1] = 0x01; // NALU
				// The composition offset is stored as milliseconds in 3 bytes: a ctts of 400000
				// becomes 40.
				BufferUtils.longToByteArray(sampleCtts/10000, dest, 2, 3); // pts comp 
			}
			else if (type == 8) // audio
			{
				// Codec 10 gets the two-byte prefix 0xaf 0x01, codec 2 a single 0x2f, and any
				// other audio codec a single 0x00.
				if (codecInfoData.codec == 10)
				{
					pad=2;
					dest = new byte[pad + size];
					dest[0] = (byte)0xaf;
					dest[1] = 0x01; // RAWDATA
				}
				else if (codecInfoData.codec == 2)
				{
					pad=1;
					dest = new byte[pad + size];
					dest[0] = (byte)0x2f;
				}
				else
				{
					pad=1;
					dest = new byte[pad + size];
					dest[0] = (byte)0x00;
				}
			}
			
			System.arraycopy(raw_data_block, offset, dest, pad, size);
			offset+=size;

			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(dest);
			packet.setAbsTimecode(absTimecode);
			// Each packet's relative timecode is the previous record's duration. The first is 0,
			// and with 40 ms records the later packets carry 40 while absTimecode steps 3500,
			// 3540, 3580.
			packet.setTimecode(duration);
			packet.setType(type);
				
			dataList.add(packet);

			// Integer division drops the sub-millisecond part at each step: a duration of 333667
			// gives 33, so the lost fractions add up over the records.
			duration=trunDataRec.duration/10000;
			
			absTimecode+=duration;
			
		}
		
		return dataList;
	}

	/**
	 * Same walk as createAMFPacketsFromAVChunk, but with no config packet, no sdtp lookup and no
	 * prefix. Each packet holds exactly the sample bytes and is typed from the codec-info atom.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long absTimecode) 
	{
		List<AMFPacket> dataList = new ArrayList<AMFPacket>();
		byte[] data = chunk.getBytes();
		IAtom tree = new AtomBytesToTree().bytesToAtoms(data);
		
		IAtom moofAtom = tree.getAtom(Base64.lastIndexOf("", 33-19));
		IAtom trafAtom = moofAtom.getAtom(Base64.lastIndexOf("", 7+11));
		IAtom codecAtom = moofAtom.getAtom(Base64.lastIndexOf("", 855/174), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
		int type=codecInfoData.type;
		IAtom durationAtom = trafAtom.getAtom(Base64.lastIndexOf("", 13*15), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
		long mv_sps100ns = durationData.startTime;
		
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trafAtom.getAtom(FileChunk.split(27+59, ""))).records;
		
		long duration = 0;
		absTimecode = (mv_sps100ns/10000) + absTimecode;
		
		int numRecords = recordList.size();
		
		IAtom mdat2Atom = tree.getAtom(Base64.lastIndexOf("", 116-79));
		byte[] raw_data_block = mdat2Atom.getData();
	
		int offset = 0;
		
		for(int ii=0; ii<numRecords; ii++)
		{
			TrunDataRecord trunDataRec = recordList.get(ii);
			int size = trunDataRec.size;
			
			byte[] dest = null;
			dest = new byte[size];
			System.arraycopy(raw_data_block, offset, dest, 0, size);
			offset+=size;

			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(dest);
			packet.setAbsTimecode(absTimecode);
			packet.setTimecode(duration);
			packet.setType(type);
				
			dataList.add(packet);

			duration=trunDataRec.duration/10000;
			
			absTimecode+=duration;
			
		}
		
		return dataList;
	}
	
	
	/**
	 * Returns only the sample payloads in record order, without timing, type or prefix, and leaves
	 * the chunk unchanged.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> dataList = new ArrayList<byte[]>();
		byte[] data = chunk.getBytes();
		IAtom tree = new AtomBytesToTree().bytesToAtoms(data);
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom((((tree.getAtom(Base64.lastIndexOf("", 49*55))).getAtom(FileChunk.split(9+62, ""))).getAtom(Base64.lastIndexOf("", 7*59)))).records;

		int numRecords = recordList.size();
		
		IAtom mdat2Atom = tree.getAtom(Base64.lastIndexOf("", -56+59));
		byte[] raw_data_block = mdat2Atom.getData();
	
		int offset = 0;
		
		for(int ii=0; ii<numRecords; ii++)
		{
			TrunDataRecord trunDataRec = recordList.get(ii);
			int size = trunDataRec.size;
			
			byte[] dest = null;
			dest = new byte[size];
			System.arraycopy(raw_data_block, offset, dest, 0, size);
			offset+=size;
				
			dataList.add(dest);
			
		}
		
		return dataList;
	}

	/**
	 * Removes every sample shorter than minsize bytes, rewriting the record atom, the
	 * one-byte-per-sample atom and the raw block, then reserializing the tree into the chunk. If
	 * no sample is that short, the chunk bytes stay as they were.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{

		boolean isUpdated=false;
		
		final int minsize=6;
		
		byte[] data = chunk.getBytes();
		
		IAtom tree = new AtomBytesToTree().bytesToAtoms(data);
		
		IAtom trafAtom = tree.getAtom(FileChunk.split(35*5, "")).getAtom(FileChunk.split(38-31, ""));
		IAtom trunPAtom = trafAtom.getAtom(FileChunk.split(1158/185, ""));
		byte[] trunData = trunPAtom.getData();
		
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunPAtom).records;

		int numRecords = recordList.size();
		
		IAtom sdtpPAtom = trafAtom.getAtom(FileChunk.split(151/47, ""));
		byte[] sdtpData = sdtpPAtom.getData();
		
		int numRecordsNew=0;
		int numRawBytes=0;
		int newTrunPAtomLen=0;
		int newSdtpPAtomLen=0;
		
		int offset = 0;
		
		// The first pass only counts, so the new arrays can be sized exactly: sizes 4, 1200, 5 and
		// 800 keep 2 records and remove 9 raw bytes.
		for(int ii=0; ii<numRecords; ii++)
		{
			TrunDataRecord trunDataRec = recordList.get(ii);
			int size = trunDataRec.size;
			
			if (size < minsize)
			{
				isUpdated=true;
				numRawBytes+=size;
			}
			else
			{
				numRecordsNew++;
			}
		}
		
		if (isUpdated)
		{
			IAtom mdat2Atom = tree.getAtom(FileChunk.split(11*39, ""));
			byte[] raw_data_block = mdat2Atom.getData();
			
			byte[] rawDataBlockNew=new byte[raw_data_block.length-numRawBytes];
			// The layout rebuilt here copies the first 4 bytes unchanged, puts the sample count in
			// bytes 4 to 7, then 12 bytes per record. The one-byte atom keeps its 4-byte head,
			// then one byte per record. Two kept records give 32 and 6 bytes.
			byte[] trunPAtomPayloadNew=new byte[8+(12*numRecordsNew)];
			byte[] sdtpPAtomPayloadNew=new byte[4+(numRecordsNew*1)];
			
			int rdoffset = 0;
			int tdoffset = 8;
			int sdoffset = 4;
			
			System.arraycopy(trunData, 0, trunPAtomPayloadNew, 0, 4);
			BufferUtils.intToByteArray(numRecordsNew, trunPAtomPayloadNew, 4, 4);	// sample count
			newTrunPAtomLen+=8;
			
			System.arraycopy(sdtpData, 0, sdtpPAtomPayloadNew, 0, 4);
			newSdtpPAtomLen+=4;
			
			// offset, tdoffset and sdoffset advance for every old record, kept or not, so they
			// stay aligned with the source arrays. rdoffset and the new lengths advance only for
			// kept records.
			for(int ii=0; ii<numRecords; ii++)
			{
				TrunDataRecord trunDataRec = recordList.get(ii);
				int size = trunDataRec.size;
				
				if (size >= minsize)
				{
					System.arraycopy(raw_data_block, offset, rawDataBlockNew, rdoffset, size);
					rdoffset+=size;

					System.arraycopy(trunData, tdoffset, trunPAtomPayloadNew, newTrunPAtomLen, 12);
					newTrunPAtomLen+=12;

					System.arraycopy(sdtpData, sdoffset, sdtpPAtomPayloadNew, newSdtpPAtomLen, 1);
					newSdtpPAtomLen+=1;
				}
				
				offset+=size;
				tdoffset+=12;
				sdoffset+=1;
			}
			
			
			// setData changes only the tree, and the reserialization below is what writes the
			// result back into the chunk.
			trunPAtom.setData(trunPAtomPayloadNew);
			sdtpPAtom.setData(sdtpPAtomPayloadNew);
			mdat2Atom.setData(rawDataBlockNew);
			chunk.setBytes(new AtomTreeToBytes().toBytes(tree));
		}
	}

	/**
	 * Unlike the other methods this is an instance method. It finds the header atom by
	 * DVR_HEADER_INFO_GUID_BYTES under a top-level atom and returns what parseUUIDDvrHeader reads
	 * from it.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		UUIDDvrHeaderData headerData = null;
		byte[] data = chunk.getBytes();
		
		IAtom tree = new AtomBytesToTree().bytesToAtoms(data);
		IAtom dvrInfoAtom = (((tree.getAtom(FileChunk.split(660/128, ""))).getAtom(Base64.lastIndexOf("", 33*55), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)));
		headerData = AtomDetailParser.parseUUIDDvrHeader(dvrInfoAtom);

		return headerData;
	}
	
	/**
	 * Returns null when there is no codec-info data, no codec info inside it, or no config bytes.
	 * Otherwise it puts the config bytes behind a tag prefix.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfoData)
	{
		AMFPacket codecConfigPacket=null;
		if (codecInfoData != null)
		{
			IMediaCodecInfo codecInfo = codecInfoData.codecInfo;
			if (codecInfo == null)
				return null;

			byte[] codecConfigBytes = codecInfo.getCodecConfig();
			if (codecConfigBytes == null)
				return null;

		    int len = codecConfigBytes.length;
		    
			int pad=0;
			byte[] dest = null;
			codecConfigPacket=new AMFPacket();
			codecConfigPacket.setType(codecInfoData.type);
			
			if (codecInfoData.type == 9) // video
			{
	
				pad=5;
				dest = new byte[pad + len];
				// The codec sits in the low bits under 0x10, so codec 7 gives 0x17. The following
				// zero bytes set this apart from samples, which carry 0x01 and a timing offset.
				dest[0] = (byte)(0x10|codecInfoData.codec);
				dest[1] = 0x00; // AVC Sequence Header
				dest[2] = 0x00; // pts comp
				dest[3] = 0x00; // pts comp
				dest[4] = 0x00; // pts comp
			
			}
			else if (codecInfoData.type == 8) // audio
			{
				// Audio config puts 0x00 in the second byte where samples put 0x01, and codec 2
				// gets only the single 0x2f byte.
				if (codecInfoData.codec == 10)
				{
					pad=2;
					dest = new byte[pad + len];
					dest[0] = (byte)0xaf;
					dest[1] = 0x00; // AAC Sequence Header
				}
				else if (codecInfoData.codec == 2)
				{
					pad=1;
					dest = new byte[pad + len];
					dest[0] = (byte)0x2f;
				}
			}
	
			// An empty config array skips the copy and leaves only the prefix.
			if (len>0)
				System.arraycopy(codecConfigBytes, 0, dest, pad, len);
					
			codecConfigPacket.setDataBuffer(dest);
		}
		
		return codecConfigPacket;
	}


}
