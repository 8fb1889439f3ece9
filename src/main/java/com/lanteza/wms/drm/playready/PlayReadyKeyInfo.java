/*
 * Holds the key material and license settings for one protected stream and turns them into three
 * outputs: a text header from getWRMHeaderStr, a binary protection record wrapped around that
 * header by getProtectionHeaderBytes, and a compact length-prefixed form from serialize.
 * getSerializeSize and serialize must stay in step, because serialize() allocates exactly
 * getSerializeSize bytes before writing. Custom header attributes live in a map that the add and
 * get methods lock on the map itself; the other fields are plain and unsynchronized. isComplete
 * tells whether enough has been set to protect content.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	// Encryption algorithm
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * Defaults to CTR, so a fresh object already passes the algorithm test in isComplete; only
	 * ALGORITHMID_NONE fails it.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	
	/**
	 * Written by serialize and copied by clone, but not used when building the header or
	 * protection record.
	 */
	private int ivLen = 16;
	
	/**
	 * Name/value pairs added to the header; because this is a HashMap, their order in the header
	 * is not fixed.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = KEYPARAMPREFIX_SMOOTHSTREAMING;
	private String wrmHeaderXMLNS = Base64.lastIndexOf("",0x26);
	private String wrmHeaderVersion = Base64.lastIndexOf("",0x28);
	/**
	 * While null, the header leaves out this element entirely.
	 */
	private String wrmDsid = null;
	
	@Override
	public String toString()
	{
		// Writes the key id, the content key and checksum both as hex and as Base64, the license
		// URL, the algorithm id and the hex seed; a null array prints a fixed text in place of its
		// encoding.
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.split(0x6,""));
		
		out.append(FileChunk.split(0x535,"") + getKeyIdAsString() + FileChunk.split(0x4,""));
		out.append(Base64.lastIndexOf("",0x13b)+(contentKey==null?Base64.lastIndexOf("",1947):BufferUtils.encodeHexString(contentKey))+Base64.lastIndexOf("",0x39));
		out.append(FileChunk.split(0x11,"")+(contentKey==null?FileChunk.split(-0x59,""):Base64.encodeBytes(contentKey))+Base64.lastIndexOf("",0x6f));
		
		out.append(FileChunk.split(0x68,"")+(checksum==null?FileChunk.split(0x5,""):BufferUtils.encodeHexString(checksum))+Base64.lastIndexOf("",0x2c));
		out.append(Base64.lastIndexOf("",667)+(checksum==null?FileChunk.split(0x73f,""):Base64.encodeBytes(checksum))+FileChunk.split(0x8c,""));
		
		out.append(Base64.lastIndexOf("",0x6f)+licenseURL+FileChunk.split(0x213,""));
		out.append(Base64.lastIndexOf("",-0x35)+algorithmId+FileChunk.split(0xd,""));
			    
		// hex encoded seed
		out.append(FileChunk.split(-0x1d,"")+(seed==null?Base64.lastIndexOf("",609):BufferUtils.encodeHexString(seed))+"");
			    
		out.append("");
		return out.toString();
	}
	
	public boolean isComplete()
	{
		// keyId and seed are not checked, so an object with no key id can still report complete.
		return contentKey !=null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null;
	}
	
	/**
	 * Upper-case hex of the id; only an id of exactly 32 hex digits (16 bytes) is cut at positions
	 * 8, 12, 16 and 20 into groups of 8-4-4-4-12 joined by the separator literals, any other
	 * length is returned as one run, and null gives an empty string.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
		return keyIdStr;
	}
	/**
	 * Same result as the static form applied to this object's keyId.
	 */
	public String getKeyIdAsString()
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}
	
	public byte[] getSeed()
	{
		return seed;
	}
	
	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}
	
	public byte[] getContentKey()
	{
		return contentKey;
	}
	
	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public byte[] getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;
		// With no key id the header still states a length, defaulting to 16.
		int keyIdLen = keyId == null ? 16 : keyId.length;

		// make the keyId a GUID
		String keyIdStr = "";
		if (keyId != null)
		{
			byte[] keyIdGUID = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdGUID, 0, keyId.length);
			// Only 16-byte ids are reordered: the first four bytes are reversed and the next two
			// pairs swapped, the last eight kept, as in the little-endian GUID layout; e.g. 00 11
			// 22 33 44 55 66 77 ... becomes 33 22 11 00 55 44 77 66 .... Ids of other lengths are
			// Base64-encoded as given.
			if (keyId.length == 16)
			{
				// reverse the byte order of the first three GUID fields
				keyIdGUID[0] = keyId[3];
				keyIdGUID[1] = keyId[2];
				keyIdGUID[2] = keyId[1];
				keyIdGUID[3] = keyId[0];
				keyIdGUID[4] = keyId[5];
				keyIdGUID[5] = keyId[4];
				keyIdGUID[6] = keyId[7];
				keyIdGUID[7] = keyId[6];
			}
			keyIdStr = Base64.encodeBytes(keyIdGUID);
		}

		String wrmCusstomAttrsStr = "";
		String wrmDSStr = "";

		// The attribute section is added only when at least one attribute exists; each pair is
		// written with its name before and after the value.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmCusstomAttrsStr = Base64.lastIndexOf("",0xb4b) + wrmCustomAttributeXMLNS + FileChunk.split(0x6db,"");
			for (String name : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(name);
				wrmCusstomAttrsStr += "" + name + "" + value + FileChunk.split(0x3, "") + name + "";
			}
			wrmCusstomAttrsStr += FileChunk.split(0xa87,"");
		}
		if (wrmDsid != null)
		{
			wrmDSStr = Base64.lastIndexOf("",-0x7d) + wrmDsid + FileChunk.split(0x6, "");
		}

		// The header fields are joined in a fixed order: namespace, version, key length, algorithm
		// name from PlayReadyUtils, key id, license URL, DS id element, custom attributes,
		// checksum.
		return FileChunk.split(0x4,"") + wrmHeaderXMLNS + Base64.lastIndexOf("",0x60) + wrmHeaderVersion + Base64.lastIndexOf("",0xf7) + keyIdLen + Base64.lastIndexOf("",0x6)
				+ PlayReadyUtils.algorithmIdToString(algorithmId) + FileChunk.split(0x1f,"") + keyIdStr + FileChunk.split(0x2b,"") + licenseURLStr + Base64.lastIndexOf("",0x6) + wrmDSStr
				+ wrmCusstomAttrsStr + Base64.lastIndexOf("",-0x40) + checksumStr + FileChunk.split(0xe,"");
	}

	public byte[] getProtectionHeaderBytes()
	{
		byte[] protectionSystemSpecificData = null;
		try
		{
			// If the named charset is not supported, getBytes throws before the array is
			// allocated, so the method returns null.
			byte[] encodedWrmHeaderUTF16Bytes = getWRMHeaderStr().getBytes(Base64.lastIndexOf("",31));
			// The first two bytes of the encoded form are dropped, so a 100-byte encoding gives a
			// 98-byte header field.
			int encodedWrmHeaderLength = encodedWrmHeaderUTF16Bytes.length - 0x2;
			// This total is both the array length and the value stored in the leading length
			// field.
			int dataSize = 0x280e + encodedWrmHeaderLength;

			protectionSystemSpecificData = new byte[dataSize];
			int idx = 0;
			
			// start = total length
			BufferUtils.intToByteArray(dataSize, protectionSystemSpecificData, idx, 4, true);
			idx += 4;
			// write record count
			protectionSystemSpecificData[idx] = 0x2;
			idx += 1;
			protectionSystemSpecificData[idx] = 0x0;
			idx += 1;
			// write record type
			protectionSystemSpecificData[idx] = 0x1;
			idx += 1;
			protectionSystemSpecificData[idx] = 0x0;
			idx += 1;

			// WRMHeader length
			BufferUtils.intToByteArray(encodedWrmHeaderLength, protectionSystemSpecificData, idx, 2, true);
			idx += 2;

			// Write the header with the bytes of each pair swapped, skipping the 2-byte prefix
			for (int i = 0; i < encodedWrmHeaderLength / 2; i++)
			{
				protectionSystemSpecificData[(idx + (i << 1) + 0x0)] = encodedWrmHeaderUTF16Bytes[(0x2 + (i << 1) + 0x1)];
				protectionSystemSpecificData[(idx + (i << 1) + 0x1)] = encodedWrmHeaderUTF16Bytes[(0x2 + (i << 1) + 0x0)];
			}
			idx += encodedWrmHeaderLength;

			// Four fixed bytes follow straight after the header bytes.
			protectionSystemSpecificData[idx++] = 0x3;
			protectionSystemSpecificData[idx++] = 0x0;
			protectionSystemSpecificData[idx++] = 0x0;
			protectionSystemSpecificData[idx++] = 0x28;
		}
		catch (Exception e)
		{
			// Any failure is logged and not rethrown; the caller gets null, or the partly filled
			// array if the failure came after allocation.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.split(0x51f,"") + e.toString());
		}
		return protectionSystemSpecificData;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}
	
	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	/**
	 * Fixed value, whatever algorithmId holds.
	 */
	public int getEncryptionType()
	{
		return 2;
	}

	public int getSerializeSize()
	{
		// 20 fixed bytes: two marker bytes, algorithmId and ivLen at 4 bytes each, and five 2-byte
		// length fields; e.g. a 16-byte key id, content key and checksum with no seed or URL gives
		// 20 + 48 = 68.
		return 
				20 + 
				ArrayUtils.length(keyId) + 
				ArrayUtils.length(seed) + 
				ArrayUtils.length(contentKey) + 
				ArrayUtils.length(checksum) + 
				StringUtils.length(licenseURL);
	}

	public byte[] serialize()
	{
		byte[] result = new byte[getSerializeSize()];
		serialize(result,0);	
		return result;
	}
	
	/**
	 * Writes two marker bytes, algorithmId and ivLen as 4-byte ints, then keyId, seed, contentKey,
	 * checksum and licenseURL each as a 2-byte length and its bytes; a null field writes length 0
	 * and nothing else. Returns the offset just past the last byte, not a count, so the buffer
	 * must hold getSerializeSize bytes from offset.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		int len = 0;
		buffer[offset++] = 1;
		buffer[offset++] = 2;

		BufferUtils.intToByteArray(algorithmId, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(ivLen, buffer, offset, 4);
		offset += 4;

		len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, buffer, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, buffer, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, buffer, offset, len);
			offset += len;
		}
		
		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, buffer, offset, len);
			offset += len;
		}
		
		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, buffer, offset, 2);
		offset += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, buffer, offset, len);
			offset += len;
		}
		
		return offset;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone is not called, so this never throws; byte arrays are copied so the copy
		// shares none, but custom attributes, DS id and both header namespace and version values
		// are not copied and stay at their defaults in the new object.
		PlayReadyKeyInfo newObj = new PlayReadyKeyInfo();
		newObj.algorithmId = algorithmId;
		newObj.ivLen = ivLen;
		newObj.licenseURL = licenseURL;
		
		if (keyId != null)
		{
			newObj.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, newObj.keyId, 0, newObj.keyId.length);
		}

		if (seed != null)
		{
			newObj.seed = new byte[seed.length];
			System.arraycopy(seed, 0, newObj.seed, 0, newObj.seed.length);
		}

		if (contentKey != null)
		{
			newObj.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, newObj.contentKey, 0, newObj.contentKey.length);
		}

		if (checksum != null)
		{
			newObj.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, newObj.checksum, 0, newObj.checksum.length);
		}
		
		return newObj;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	public void addWRMCustomAttribute(String name, String value)
	{
		// Locking the map itself matches the other attribute accessors; a repeated name replaces
		// its earlier value.
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(name, value);
		}
	}

	/**
	 * Names already present are overwritten by the incoming values.
	 */
	public void addWRMCustomAttributes(Map<String, String> wrmCustomAttributes)
	{
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(wrmCustomAttributes);
		}
	}

	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a copy, so callers can read or change it without affecting this object's map.
		Map<String, String> ret = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			ret.putAll(wrmCustomAttributes);
		}
		return ret;
	}
	
	public String getWRMCustomAttributes(String name)
	{
		String ret = null;
		synchronized(wrmCustomAttributes)
		{
			ret = wrmCustomAttributes.get(name); 
		}
		return ret;
	}

	public String getWRMDSID()
	{
		return wrmDsid;
	}

	public void setWRMDSID(String wrmDsid)
	{
		this.wrmDsid = wrmDsid;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
