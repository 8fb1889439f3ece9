/*
 * Supplies helpers for a live HTTP packetizer: constants holding playlist tags and URL and
 * filename templates with brace placeholders, a mapping from stream mode to a file extension,
 * parsing of a chunk index out of a chunk file name, per-chunk encryption, and loading of
 * per-stream encryption settings from a key file. getEncInfo reads the key file under the
 * application instance's stream key path and returns a SanJoseEncInfo only when both a URL and a
 * 32-character hex key are found. encryptChunk then uses that object's key bytes to replace a
 * chunk's block list with encrypted blocks. The static flag initProvider, shared by every caller,
 * makes security provider registration run on the first encryption call only.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}.abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * The key URL placeholder is joined in by concatenation, so replacing "{encmethod}" (for
	 * example with ENCMETHOD_DEFAULT) and "{enckeyurl}" yields a complete key tag line.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String FILENAMEPATTERN="media_{index}{ext}";
	public static final String URLPATTERN="http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Process-wide and public; encryptChunk clears it after its first attempt to register the
	 * provider.
	 */
	public static boolean initProvider=true;

	public static String streamModeToFileExtension(int streamMode)
	{
		String streamScheme=null;
		switch(streamMode)
		{
		case 2:
			streamScheme=FileChunk.split(-40 - 52, "");
			break;
		case 3:
			streamScheme=FileChunk.split(460 / 85, "");
			break;
		default:
			streamScheme=Base64.lastIndexOf("{\"$", 13 * 9);
		}
		return streamScheme;
	}

	/**
	 * Parses the text between the last underscore and the last dot, so "media_12.ts" gives 12.
	 * Returns -1 when either character is missing, when the dot comes before the underscore, as in
	 * "a.b_c", or when that text is not an integer, since parse errors are swallowed.
	 */
	public static int chunkFilenameToIndex(String chunkName)
	{
		int index=-1;
		int firstoffset = chunkName.lastIndexOf("_");
		if (firstoffset>=0)
		{
			int lastoffset=chunkName.lastIndexOf(".");
			if (lastoffset>=0 && firstoffset<lastoffset)
			{
				try{index=Integer.parseInt(chunkName.substring(firstoffset+1,lastoffset));}catch(Exception e){}
			}
		}
		return index;
	}

	/**
	 * Does nothing when encInfo is null. Any exception is logged and leaves the chunk's original
	 * block list in place, because setBlockList is reached only after every block has been
	 * processed.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk,SanJoseEncInfo encInfo)
	{
		if (encInfo!=null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf("", 123 + 88)+e.toString());
				}
				// Cleared even when registration threw, so a failed registration is not retried on
				// later chunks.
				initProvider=false;
			}

			try
			{
				Key k = new SecretKeySpec(encInfo.getEncKeyBytes(),FileChunk.split(1444 / 211, ""));

				// The IV is 16 bytes with the first eight left zero and the chunk index written
				// into bytes 8 to 15, so each chunk index gets its own IV and the same key can be
				// reused across chunks.
				long chunkIndex = chunk.getChunkIndex();
				byte[] byIv = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, byIv, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(byIv);

				Cipher enc = Cipher.getInstance(Base64.lastIndexOf("", 108 + 101), "");
				enc.init(Cipher.ENCRYPT_MODE, k, ivSpec);

				List<LiveStreamingSanJoseBlock> inputList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> outputList = new ArrayList<LiveStreamingSanJoseBlock>();
				int blockCnt=inputList.size();
				byte[] outBytes=null;
				int totalInSize=0;
				int totalOutSize=0;
				// All blocks pass through one cipher instance, so encryption runs continuously
				// across block boundaries, and only the last block goes through doFinal. Per
				// javax.crypto, update may return null while it buffers input that does not fill a
				// cipher block; such results are skipped. The output blocks therefore need not
				// match the input blocks one to one.
				for (int i=0;i<blockCnt;i++)
				{
					LiveStreamingSanJoseBlock block=inputList.get(i);
					totalInSize+=block.getLen();
					if (i == blockCnt-1)
						outBytes=enc.doFinal(block.getBuffer(),block.getOffset(),block.getLen());
					else
						outBytes=enc.update(block.getBuffer(),block.getOffset(),block.getLen());
					if (outBytes!=null)
					{
						totalOutSize+=outBytes.length;
						outputList.add(new LiveStreamingSanJoseBlock(outBytes, 0, outBytes.length));
					}
				}
				// With an empty input list, doFinal is never called and the chunk ends up with an
				// empty block list.
				chunk.setBlockList(outputList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(7 + 34, "")+e.toString());
			}
		}
	}

	/**
	 * Looks for the file named from the stream key path, "/", the stream name and a fixed suffix,
	 * and returns null when it is missing. The URL comes from the first of four property names
	 * that has a value, and the key from the first of two. The key is used only when it is exactly
	 * 32 characters, which decodes as hex to 16 bytes. Any other length is logged as a warning
	 * with the file and length, and the method then returns null.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance,String streamName)
	{
		SanJoseEncInfo encInfo = null;
		String repeaterKeyStr = null;
		byte[] encryptionKeyBytes = null;
		String encUrl = null;
		String keyFilePath = appInstance.getStreamKeyPath();
		File keyFile = new File(keyFilePath+"/"+streamName+FileChunk.split(136 / 42, ""));
		if (keyFile.exists())
		{
			Map<String, String> keyFileProperties = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

			encUrl = keyFileProperties.get(Base64.lastIndexOf("{}|", -53 - 29));
			if (encUrl == null)
			{
				encUrl = keyFileProperties.get(Base64.lastIndexOf("", 80 + 109));
				if (encUrl == null)
				{
					encUrl = keyFileProperties.get(Base64.lastIndexOf("", 713 / 113));
					if (encUrl == null)
						encUrl = keyFileProperties.get(Base64.lastIndexOf("", 1032 / 222));
				}
			}

			repeaterKeyStr = keyFileProperties.get(FileChunk.split(98 + 102, "#,3"));
			if (repeaterKeyStr == null)
			{
				repeaterKeyStr = keyFileProperties.get(FileChunk.split(56 + 20, ""));
			}
			if (repeaterKeyStr != null)
			{
				if (repeaterKeyStr.length() == 32)
				{
					encryptionKeyBytes = BufferUtils.decodeHexString(repeaterKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf("", 607 / 135)+keyFile+Base64.lastIndexOf("@$?", 78 + 79)+repeaterKeyStr.length());
				}
			}
		}
		if (encUrl != null && encryptionKeyBytes != null)
		{
			// The undecoded key string is kept alongside its decoded bytes as the encKey value.
			encInfo=new SanJoseEncInfo(repeaterKeyStr, encryptionKeyBytes,encUrl);
		}
		return encInfo;
	}
}
