/*
 * Rebuilds encryption settings from the bytes stored in a DVR chunk. The byte-array form wraps the
 * bytes in a ByteBuffer and delegates to the buffer form. The buffer form reads one record from
 * the current position and picks the result type by a protocol byte. An unknown protocol, or any
 * failure while reading, gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass=DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		try
		{
			// The first byte is read and discarded, and the second byte selects the layout.
			buffer.get(); // skip first byte
			
			int protocol = buffer.get();
			
			switch (protocol)
			{
				case 1: // HLS
				{
					String encryptionMethod=null;
					String schemeType=null;
					byte[] keyBytes=null;
					
					// Each variable field is a big-endian short length followed by that many
					// bytes, and a length of zero or less leaves the field null. Strings are
					// decoded with the platform default charset.
					short si=buffer.getShort();
					if (si > 0)
					{
						byte[] data = new byte[si];
						buffer.get(data, 0, data.length);
						encryptionMethod=new String(data);
					}
					
					si=buffer.getShort();
					if (si > 0)
					{
						byte[] data = new byte[si];
						buffer.get(data, 0, data.length);
						schemeType=new String(data);
					}

					si=buffer.getShort();
					if (si > 0)
					{
						keyBytes= new byte[si];
						buffer.get(keyBytes, 0, keyBytes.length);
					}
					
					return new CupertinoEncInfo(encryptionMethod,keyBytes,schemeType);
				}
				case 2: // PlayReady
				{
					byte[] tmpBytes=null;
					PlayReadyKeyInfo ki = new PlayReadyKeyInfo();
					
					// Two 4-byte ints come first, then five length-prefixed fields in fixed order:
					// key id, seed, content key, checksum and a license address string.
					ki.setAlgorithmId(buffer.getInt());
					ki.setIvLen(buffer.getInt());
					
					short si=buffer.getShort();
					tmpBytes=null;
					if (si > 0)
					{
						tmpBytes= new byte[si];
						buffer.get(tmpBytes, 0, tmpBytes.length);
					}
					ki.setKeyId(tmpBytes);

					si=buffer.getShort();
					tmpBytes=null;
					if (si > 0)
					{
						tmpBytes= new byte[si];
						buffer.get(tmpBytes, 0, tmpBytes.length);
					}
					ki.setSeed(tmpBytes);

					si=buffer.getShort();
					tmpBytes=null;
					if (si > 0)
					{
						tmpBytes= new byte[si];
						buffer.get(tmpBytes, 0, tmpBytes.length);
					}
					ki.setContentKey(tmpBytes);
					
					si=buffer.getShort();
					tmpBytes=null;
					if (si > 0)
					{
						tmpBytes= new byte[si];
						buffer.get(tmpBytes, 0, tmpBytes.length);
					}
					ki.setChecksum(tmpBytes);

					si=buffer.getShort();
					String licenseURL=null;
					if (si > 0)
					{
						tmpBytes= new byte[si];
						buffer.get(tmpBytes, 0, tmpBytes.length);
						licenseURL=new String(tmpBytes);
					}
					ki.setLicenseURL(licenseURL);
					
					return ki;
				}
			}
			
		}
		catch(Exception e)
		{
			// Truncated input, such as a length larger than the bytes left, ends up here through
			// the buffer's underflow exception. The buffer is left advanced to wherever reading
			// stopped.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.split(985/167, "")+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
}
