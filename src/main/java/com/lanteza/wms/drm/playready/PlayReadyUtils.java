package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
    public static String algorithmIdToString(int algId)
    {
        String algIdStr = FileChunk.split(1149/253, "");
        switch (algId)
        {
            case 1:
                algIdStr = Base64.lastIndexOf("", 15*37);
                break;
            case 2:
                algIdStr = FileChunk.split(26-43, "");
                break;
        }
        return algIdStr;
    }

    
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String streamName)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		Map<String, String> props = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
	
		// parse the key Id
		String keyIdStr = props.get(streamName + FileChunk.split(41*45, ""));
		if (keyIdStr != null)
		{
			// convert the key string to a byte array
			byte[] keyid = HTTPStreamerUtils.keyFileStrToBytes(FileChunk.split(41-(-25), "") + keyIdStr.replace("", ""));
			if (keyid != null)
				keyInfo.setKeyId(keyid);
		}
		
		// parse the license acquisition URL
		String licenseUrl = props.get(streamName + Base64.lastIndexOf("", 700/103));
		if (licenseUrl != null)
			keyInfo.setLicenseURL(licenseUrl);
		
		// parse the content key
		String contentKeyStr = props.get(streamName + Base64.lastIndexOf("", 117+8));
		if (contentKeyStr != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}
		
		// parse the checksum
		String checksumStr = props.get(streamName + FileChunk.split(47*21, ""));
		if (checksumStr != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(checksumStr);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}
		
		// parse the IV seed
		String seedStr = props.get(streamName + FileChunk.split(709/114, ""));
		if (seedStr != null)
		{
			byte[] seedKey = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
			if (seedKey != null)
				keyInfo.setSeed(seedKey);
		}
		
		// parse the algorithm id
		String algIdStr = props.get(streamName + Base64.lastIndexOf("", 68-11));
		if (algIdStr != null)
		{
			if (algIdStr.toLowerCase().indexOf(Base64.lastIndexOf("", 29*21)) >= 0)
				keyInfo.setAlgorithmId(2);
			else if (algIdStr.toLowerCase().indexOf(Base64.lastIndexOf("", 1029/195)) >= 0)
				keyInfo.setAlgorithmId(1);
		}
		return keyInfo;
	}

	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] inputData, int offset, int nBytes)
	{
		// This handles audio packets - encrypts all the audio data
		// as a single encrypted chunk.
		// It produces a result where the first audio fragment contains the entire encrypted portion of
		// the chunk. 

		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		// initialize encryption
		result.setIv(encryptor.startEncrypt());
		
		// encrypt the audio range
		byte[] output = encryptor.encryptChunk(inputData, offset, nBytes);
		if (output != null)
			result.getFragments().addPacketFragment(new PacketFragment(output, 0, output.length));		
		encryptor.stopEncrypt();
		
		return result;
	}

	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] inputData, int offset, int nBytes)
	{
		// This handles audio packets - encrypts all the audio data
		// as a single chunk, overwriting the input buffer.

		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		// initialize encryption
		result.setIv(encryptor.startEncrypt());
		
		// encrypt the audio range
		encryptor.encryptChunkInPlace(inputData, offset, nBytes);
		encryptor.stopEncrypt();
		
		return result;
	}

	
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] inputData, int offset, int nBytes, int clearHeaderSize)
	{
		// This handles video packets - encrypts the data for each NALU
		// For each NALU it adds a fragment with the clear portion followed by a fragment
		// with the encrypted portion. There is a segment for each NALU with information
		// about the size of the clear and encrypted data in each NALU.
		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		// initialize encryption
		result.setIv(encryptor.startEncrypt());

		PacketFragmentList fragments = result.getFragments();
		
		int currentOffset = 0;
		int remainingBytes = nBytes;
		
		boolean nalIsBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		// walk through the NALUs
		while (currentOffset + 4 <= remainingBytes)
		{
			byte[] output = null;
			// determine the NALU size
			int currentNALSize = BufferUtils.byteArrayToInt(inputData, offset + currentOffset, 4);
			if (currentNALSize > 0 && currentOffset + 4 + currentNALSize <= remainingBytes)
			{
				int clearDataSize = clearHeaderSize;
				if (clearDataSize > currentNALSize + 4)
					clearDataSize = currentNALSize + 4;
				int encryptedDataSize = currentNALSize + 4 - clearDataSize;
				int encryptedDataBlocks = 0;

				if (nalIsBlockAligned)
					encryptedDataBlocks = encryptedDataSize % blockSize; 
				
				clearDataSize = clearDataSize + encryptedDataBlocks;
				encryptedDataSize = encryptedDataSize - encryptedDataBlocks;
				
				// Unmodified clear section
				// Clear size in packet fragment
				fragments.addPacketFragment(new PacketFragment(inputData, offset + currentOffset, clearDataSize));
				// encrypt the right number of bytes
				if (encryptedDataSize > 0)
				{
					output = encryptor.encryptChunk(inputData, offset + currentOffset + clearDataSize, encryptedDataSize);
					if (output != null)
						fragments.addPacketFragment(new PacketFragment(output, 0, output.length));
				}
				result.addSegment(clearDataSize, encryptedDataSize);
				
				// advance the current location
				currentOffset = currentOffset + currentNALSize + 4;
				if (currentOffset >= remainingBytes)
					break;
			}
			else
				break;
		}
		encryptor.stopEncrypt();
		
		return result;
	}
	
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] inputData, int offset, int nBytes, int clearHeaderSize)
	{
		// This handles video packets - encrypts the data for each NALU in the input buffer,
		// leaving the clear header of each NALU untouched. There is a segment for each
		// NALU with information about the size of the clear and encrypted data in each NALU.
		
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		// initialize encryption
		result.setIv(encryptor.startEncrypt());

		int currentOffset = 0;
		int remainingBytes = nBytes;
		
		boolean nalIsBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		// walk through the NALUs
		while (currentOffset + 4 <= remainingBytes)
		{
			// determine the NALU size
			int currentNALSize = BufferUtils.byteArrayToInt(inputData, offset + currentOffset, 4);
			if (currentNALSize > 0 && currentOffset + 4 + currentNALSize <= remainingBytes)
			{
				int clearDataSize = clearHeaderSize;
				if (clearDataSize > currentNALSize + 4)
					clearDataSize = currentNALSize + 4;
				int encryptedDataSize = currentNALSize + 4 - clearDataSize;
				int encryptedDataBlocks = 0;

				if (nalIsBlockAligned)
					encryptedDataBlocks = encryptedDataSize % blockSize; 
				
				clearDataSize = clearDataSize + encryptedDataBlocks;
				encryptedDataSize = encryptedDataSize - encryptedDataBlocks;
				
				// encrypt the right number of bytes
				if (encryptedDataSize > 0)
					encryptor.encryptChunkInPlace(inputData, offset + currentOffset + clearDataSize, encryptedDataSize);
				result.addSegment(clearDataSize, encryptedDataSize);
				
				// advance the current location
				currentOffset = currentOffset + currentNALSize + 4;
				if (currentOffset >= remainingBytes)
					break;
			}
			else
				break;
		}
		encryptor.stopEncrypt();
		
		return result;
	}
}
