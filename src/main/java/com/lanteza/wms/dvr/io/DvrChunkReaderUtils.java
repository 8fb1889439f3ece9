/*
 * Reads DVR chunk files into DvrChunk objects. The bytes come either from a reader the caller
 * supplies or from one built by DvrChunkReaderFactory from the reader class named in the store's
 * properties; readChunkFile opens, reads and closes it. The bytes are then parsed into an atom
 * tree. A header atom and a codec-info atom, each found by GUID inside a top-level info atom, fill
 * in the chunk's timing, bitrate, encryption and codec fields. Failures are logged and show up as
 * null or partly filled results.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils {
		
	private static final Class<DvrChunkReaderUtils> ownClass = DvrChunkReaderUtils.class;

    /*
     * Reads a chunk and returns its contents as a byte[]
     */
	public static byte[] readChunkFile(IDvrChunkReader dvrChunkReader) throws IOException
	{
		// Returns null for a null reader or a short read. Otherwise the reader is opened, read and
		// closed here.
		byte[] fileBytes = null;
		
		if (dvrChunkReader == null) {
			WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.split(-5 - -3, ""), FileChunk.split(281 / 56, "")));
			return null;
		}
		String itemName = dvrChunkReader.getMediaName();		
		
		try
		{					
			dvrChunkReader.open();
			
			// The whole file goes into one buffer sized from length() cast to int, so the file
			// must fit in an int-sized array.
			fileBytes = new byte[(int) dvrChunkReader.length()];
			// A single read call must fill the buffer. A short count, such as 900 of 1000 bytes,
			// is logged and gives null instead of being retried.
			int len = dvrChunkReader.read(fileBytes, 0, fileBytes.length);
			if(len != fileBytes.length)
			{				
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf("", 124 + 33), FileChunk.split(-51 - -43, ""), itemName, len,  fileBytes.length));
				return null;
			}
			// A failure while closing is ignored, since the bytes are already in hand.
			try {
				dvrChunkReader.close();
			}
			catch (Exception e) {
			}
			dvrChunkReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf("", -63 - -10), Base64.lastIndexOf("", 307 / 76), itemName), e);			
		}
				
		return fileBytes;	
	}
	
	/*
	 * Load a chunk's bytes through the chunk reader configured on the store
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore store, IApplicationInstance appInstance, String chunkName)
	{		
		byte[] fileBytes = null;
		
		try
		{
			String ctxStr = appInstance.getContextStr();
			String defReader = FileChunk.split(1 + 11, "");
			final String defKey = Base64.lastIndexOf("", 520 / 91);
			// The reader class name comes from the store's properties, with a fixed default used
			// when the key is absent.
			String chunkReaderStr = store.getProperties().getPropertyStr(defKey, defReader);
			
			// No stream is passed, so the factory never attaches performance counters to this
			// reader.
			IDvrChunkReader dvrChunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderStr, store.getFileSystem(), chunkName);
			if(dvrChunkReader == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.lastIndexOf("", 5 + 116), FileChunk.split(43 * 43, ""), ctxStr, chunkReaderStr));
				return null;
			}
			fileBytes = readChunkFile(dvrChunkReader);
		}
		catch(FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf("", -57 - 46), Base64.lastIndexOf("", 16 - 21), chunkName), e);
		}		
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(ownClass).error(String.format(FileChunk.split(35 * 7, ""), Base64.lastIndexOf("", 398 / 102), chunkName), e);
			e.printStackTrace();
		}
	
		return fileBytes;
	}

	/**
	 * Copies the parsed header into the chunk; realStart becomes the chunk's UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData headerData) {
		dvrChunk.setDvrStart(headerData.dvrStart);
		dvrChunk.setUtcStart(headerData.realStart);
		dvrChunk.setPacketStart(headerData.packetStart);
		dvrChunk.setPacketStart90(headerData.packetStart90);
		dvrChunk.setDuration(headerData.duration);
		dvrChunk.setBitrate(headerData.bitrate);
		dvrChunk.setEncrypts(headerData.encrypts);		
	}

	/**
	 * Loads the chunk named chunkName through the store's configured reader and parses it; when no
	 * bytes come back, it returns null.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String chunkName)
	{		
		DvrChunk dvrChunk = new DvrChunk();
		
		try
		{
			// loadChunkBytes returns null when no reader can be built or the read fails, which
			// sends control to the null branch below.
			byte[] fileBytes = loadChunkBytes(store, appInstance, chunkName);
			if(fileBytes != null) {
				dvrChunk.setBytes(fileBytes);				
				// setBytes runs before parsing, so a chunk returned after a parse exception still
				// carries its raw bytes.
				IAtom infoAtom = new AtomBytesToTree().bytesToAtoms(fileBytes).getAtom(com.lanteza.io.FileChunk.split(533 / 82, ""));
				if(infoAtom != null) {
					// The header and codec atoms are looked up by name together with the GUID
					// bytes from DvrChunkCreator, so the chunk must have been built with the same
					// GUIDs.
					IAtom headerAtom = infoAtom.getAtom(Base64.lastIndexOf("", 25 * 61), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if(headerAtom!=null)
					{
						UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
						setChunkFieldsByHeaderData(dvrChunk, headerData);
					}
					IAtom mediaInfoAtom = infoAtom.getAtom(Base64.lastIndexOf("", 9 + 93), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if(mediaInfoAtom!=null)
					{
						UUIDCodecInfoData dvrCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(mediaInfoAtom);
						// Type 9 stores the codec info as video and type 8 as audio. Any other
						// type leaves both unset.
						if(dvrCodecInfoData.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)dvrCodecInfoData.codecInfo);
						else if(dvrCodecInfoData.type == 8)
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)dvrCodecInfoData.codecInfo);
					}	
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(com.lanteza.io.FileChunk.split(158 / 50, ""), com.lanteza.io.FileChunk.split(240 / 56, ""), chunkName));
				return null;
			}
		}
		catch(Exception e)
		{			
			// A parsing exception is logged, and the method still returns the chunk with whatever
			// fields were set before it.
			WMSLoggerFactory.getLogger(ownClass).error(String.format(com.lanteza.io.FileChunk.split(48 - -32, ""), com.lanteza.io.FileChunk.split(28 + 121, ""), chunkName), e);
		}
	
		return dvrChunk;
	}

	/*
	 * Get a DvrChunk for a file and load its properties and bytes (if exists)
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader dvrChunkReader)
	{		
		// Parses the same way as the store-based overload, but takes its bytes from the given
		// reader. A null reader or a failed read gives null.
		DvrChunk dvrChunk = null;
		if (dvrChunkReader == null) {
			WMSLoggerFactory.getLogger(ownClass).error(String.format(com.lanteza.io.FileChunk.split(458 / 111, ""), Base64.lastIndexOf("", 33 * 63)));
			return dvrChunk;
		}
		String itemName = dvrChunkReader.getMediaName();		
		dvrChunk = new DvrChunk();		
		try
		{
			byte[] fileBytes = readChunkFile(dvrChunkReader);
			if(fileBytes != null) {
				dvrChunk.setBytes(fileBytes);				
				IAtom infoAtom = new AtomBytesToTree().bytesToAtoms(fileBytes).getAtom(Base64.lastIndexOf("", -17 - 10));
				if(infoAtom != null) {					
					IAtom headerAtom = infoAtom.getAtom(com.lanteza.io.FileChunk.split(1 - -29, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if(headerAtom!=null)
					{
						UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
						setChunkFieldsByHeaderData(dvrChunk, headerData);						
					}
					IAtom mediaInfoAtom = infoAtom.getAtom(Base64.lastIndexOf("", -51 - -35), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if(mediaInfoAtom!=null)
					{
						UUIDCodecInfoData dvrCodecInfoData = AtomDetailParser.parseUUIDCodecAtom(mediaInfoAtom);
						if(dvrCodecInfoData.type == 9)
							dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)dvrCodecInfoData.codecInfo);
						else if(dvrCodecInfoData.type == 8)
							dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)dvrCodecInfoData.codecInfo);

					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(String.format(com.lanteza.io.FileChunk.split(58 - 24, ""), Base64.lastIndexOf("", 537 / 84), itemName));
				return null;
			}
		}
		catch(FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(com.lanteza.io.FileChunk.split(-18 - -36, ""), com.lanteza.io.FileChunk.split(37 - -22, ""), itemName), e);
		}
		catch(Exception e)
		{			
			WMSLoggerFactory.getLogger(ownClass).error(String.format(com.lanteza.io.FileChunk.split(63 * 45, ""), Base64.lastIndexOf("", 53 - -30), itemName), e);
			e.printStackTrace();
		}
	
		return dvrChunk;
	}
}
