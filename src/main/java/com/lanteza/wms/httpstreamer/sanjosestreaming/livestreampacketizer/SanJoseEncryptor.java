/*
 * Encrypts a chunk's bytes with a JCE Cipher, keyed from SanJoseEncInfo, with an IV built from the
 * chunk id. Call init first, then encryptChunk with finalBlock false for middle parts and true for
 * the last part; close drops the key and the cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor {
	/**
	 * Shared by all instances and cleared after the first init even if adding the provider failed,
	 * so registration is not retried.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo sanJoseEncInfo, int chunkId)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(11 * 51, "") + e.toString());
			}
			
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(sanJoseEncInfo.getEncKeyBytes(), Base64.lastIndexOf("", 30 - 55));

		// IV: chunk id in the last 8 bytes
		byte[] IV = new byte[16];
		BufferUtils.longToByteArray(chunkId, IV, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(IV);
		
		try
		{
			// If this throws, the error is only logged and cipher keeps its earlier value, which
			// is null after a failed first init.
			cipher = Cipher.getInstance(Base64.lastIndexOf("", 1117 / 204), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(-61 - 4, "") + e.toString());
		}
		
	}
	
	public void close() 
	{
		keySpec = null;
		cipher = null;
	}

	public byte[] encryptChunk(byte[] chunkBytes, int offset, int len, boolean finalBlock) 
	{
		byte[] encryptedBlock = null;
		try
		{
			if(finalBlock)
			{
				// doFinal flushes whatever the cipher has buffered; update may return null or
				// fewer bytes than it was given while it holds back a partial block.
				encryptedBlock = cipher.doFinal(chunkBytes, offset, len);
			}
			else
			{
				encryptedBlock = cipher.update(chunkBytes, offset, len); 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf("", 49 * 55) + e.toString());
		}

		// Null after any exception, including a call made while cipher is null.
		return encryptedBlock;
	}
}
