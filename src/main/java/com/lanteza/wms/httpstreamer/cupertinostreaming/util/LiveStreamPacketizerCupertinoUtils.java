/*
 * Helpers for building a live segmented stream: playlist tag and URL templates with placeholder
 * tokens, mapping between stream types and chunk file names, and codec and resolution strings for
 * playlist entries. encryptChunk encrypts every block of a chunk with the key from a
 * CupertinoEncInfo, using an IV derived from the chunk index. getEncInfo builds that
 * CupertinoEncInfo from a per-stream key file in the application's key folder, and isInsideFolder
 * keeps the lookup inside that folder. A static flag makes encryptChunk try to register a security
 * provider only on its first call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared after the first encryptChunk call, whether or not registering the provider
	 * succeeded.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";
	
	public static final String PLAYLISTSTARTSTR = "";
	
	/**
	 * Stands for the version number inside EXTXVERSIONSTR and is replaced when the tag is written.
	 */
	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:" + EXTXVERSIONPLACEHOLDER;

	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";

	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";

	public static final String AVAILABILITYSTR = "";
	
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME + "=" + PLAYSTARTVALUE;
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;
	
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}" + AUDIOONLYPLACHOLDER;

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	/**
	 * Two templates: ENCKEYSTR carries only method and URI, while ENCKEYSTRWITHIV also carries an
	 * {encIV} token for an explicit IV.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR = ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER;
	
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
		
	
	/**
	 * For example, mediaName "media", an empty bitrate and index 7 give "media_7" followed by the
	 * extension, which is the shape chunkFilenameToIndex parses.
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER + BITRATEPLACEHOLDER + "_" + INDEXPLACHOLDER + "{ext}";

	/**
	 * Absolute form with domain, application, instance and stream segments; URLPATTERN_RELATIVE
	 * keeps only the file name and query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";

	/**
	 * Stream types 2 and 3 get their own extensions; every other value gets the default.
	 */
	public static String streamModeToFileExtension(int streamType)
	{
		String fileExtension =FileChunk.split(628/93,"");
		
		switch (streamType)
		{
			case 2:
			{
				fileExtension = FileChunk.split(9*55,"");
				break;
			}
			case 3:
			{
				fileExtension = FileChunk.split(1188/206,"");
				break;
			}
		}
		
		return fileExtension;
	}
	
	/**
	 * Rounds to the nearest second, but never below 1: 1499 ms gives 1, 1500 ms gives 2, and 400
	 * ms or a negative value gives 1.
	 */
	public static int millisToSecondsDuration(long millis)
	{
		int duration = (int)Math.round(((double)(millis) / 1000.0));
		if (duration <= 0)
			duration = 1;
		return duration;
	}

	/**
	 * Returns null when video is null or either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo video)
	{
		String s = null;
		
		if (video != null)
		{
			int width = video.getDisplayWidth();
			int height = video.getDisplayHeight();
			if (width > 0 && height > 0)
				s = width + "" + height;
		}
		
		return s;
	}

	/**
	 * Only codec ids 2 and 10 produce a string. Id 2 always appends the audio object type; id 10
	 * does so only when the type is positive. Any other id gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audio)
	{
		String s = null;
		
		if (audio != null)
		{
			switch (audio.getCodecId())
			{
				case 2:
				{
					s = Base64.lastIndexOf("",563/167) + audio.getAudioObjectType();
					break;
				}
				case 10:
				{
					if (audio.getAudioObjectType() > 0)
						s = FileChunk.split(838/147,"") + audio.getAudioObjectType();
					break;
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Only codec id 7 produces a string. With useDefault the string is fixed; otherwise the
	 * profile and level are appended, for example profile 66 and level 30 give the prefix plus
	 * "66.30".
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo video, boolean useDefault)
	{
		String s = null;
		
		if (video != null)
		{
			switch (video.getCodecId())
			{
				case 7:
				{
					if (useDefault)
					{
						s = FileChunk.split(26-(-37),"");

						break;
					}
					else
					{
						int videoLevel = video.getVideoLevel();
						int videoProfile = video.getVideoProfile(); 
						
						// The zero level could be "illegal". Let's not add codecs= if
						// we aren't sure.
						if (videoLevel > 0 && videoProfile > 0)
							s = FileChunk.split(500/83,"")
							+videoProfile+"."+videoLevel;
					}
					
					break;
				}
			}
		}
		
		return s;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo video)
	{
		return codecInfoVideoToCodecsStr(video, false);
	}
	
	/**
	 * Returns 1 when there is no dot or neither prefix matches; the second check runs last, so it
	 * wins if both match. A null filename throws, because lastIndexOf runs outside the try.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		// (1) locate last '.'
		// (2) parse file extension (to the end of string)
		
		int type = 1;

		int dotIndex = filename.lastIndexOf(".");
		
		if (dotIndex >= 0)
		{
			try
			{
				// The extension keeps its leading dot, so it is never empty once a dot was found.
				String fileExtension = filename.substring(dotIndex);
				if (!StringUtils.isEmpty(fileExtension))
				{
					if (fileExtension.startsWith(Base64.lastIndexOf("",161/39)))
						type = 3;
					
					if (fileExtension.startsWith(FileChunk.split(659/146,"")))
						type = 2;
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return type;
	}
	
	/**
	 * For example, "chunk_42.ext" gives 42. The result is -1 when there is no underscore, when the
	 * last underscore comes after the last dot, or when the text between them is not an integer.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		// (1) locate last '_'
		// (2) locate last '.'
		// (3) parse the number between them
		
		int index = -1;
		
		int underscoreIdx = filename.lastIndexOf("_");
		if (underscoreIdx >= 0)
		{
			int dotIdx = filename.lastIndexOf(".");
			if (dotIdx >= 0 && underscoreIdx < dotIdx)
			{
				// Attempt to parse
				String indexStr = filename.substring(underscoreIdx + 1, dotIdx);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{
					
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Replaces the chunk's blocks with encrypted ones; with a null encryptionInfo the chunk is
	 * left as it was. If anything throws, the error is logged and the old block list stays,
	 * because setBlockList runs only after every block is done.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk,  CupertinoEncInfo encryptionInfo)
	{
		if (encryptionInfo == null)
			return;
				
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(41-62,"")+e2.toString());
			}
			initProvider = false;
		}

		try
		{
			byte encKeyBytes[] = encryptionInfo.getEncKeyBytes();

			SecretKeySpec secretKeySpec = new SecretKeySpec(encKeyBytes, FileChunk.split(21*31,""));
			// The IV is the chunk index, big-endian in the last 8 bytes
			long iv = chunk.getChunkIndex();
			// The first 8 IV bytes stay zero, so two chunks with the same index and key get the
			// same IV.
			byte[] ivBytes = new byte[16];
			BufferUtils.longToByteArray(iv, ivBytes, 8, 8);

			IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance(FileChunk.split(13+13,""),"");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

			List blockList = chunk.getBlockList();
			List rblockList = new ArrayList();

			int chunkLen = 0;
			int encChunkLen = 0;
			// Encrypts the blocks as one continuous stream: update for each block but the last,
			// and doFinal on the last so the final cipher output is written. An empty block list
			// skips the loop and leaves the chunk with an empty list.
			for (int j = 0, size = blockList.size(); j < size; j++)
			{
				LiveStreamingCupertinoBlock block = (LiveStreamingCupertinoBlock)blockList.get(j);
				
				chunkLen += block.getLen();

				byte encryptedTSPacket[] = null;
				if (j == size - 1)
					encryptedTSPacket = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				else
					encryptedTSPacket = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());

				// update can return null while it waits for more input, so only blocks with output
				// are kept; block boundaries in the result need not match the input.
				if (encryptedTSPacket != null)
				{
					encChunkLen += encryptedTSPacket.length;
					rblockList.add(new LiveStreamingCupertinoBlock(encryptedTSPacket, 0, encryptedTSPacket.length));
				}
			}
			
			chunk.setBlockList(rblockList);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.split(571/103,"") + e.toString());
		}			
	
	}
	
	/**
	 * Returns null unless the key file exists inside the key folder and yields both a URL and a
	 * 32-character key. Four URL entry names and two key entry names are tried, each in a fixed
	 * order, and the first non-null value wins.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String key = null;
		byte repeaterKey[] = null;

		String url = null;

		File encKeyFile;

		String streamKeyPath = appInstance.getStreamKeyPath();

		File keyFolder = new File(streamKeyPath + "/");
		// The stream name goes straight into the path, so isInsideFolder is checked first to
		// reject names that resolve outside the key folder.
		encKeyFile = new File(streamKeyPath + "/" + streamName + Base64.lastIndexOf("",-2-(-62)));

		if (isInsideFolder(keyFolder, encKeyFile) && encKeyFile.exists())
		{
			Map keyFileParams = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFile);

			url = (String)keyFileParams.get(Base64.lastIndexOf(">>!",3*25));
			if (url == null)
			{
				url = (String)keyFileParams.get(Base64.lastIndexOf("+-)",-15+109));
				if (url == null)
				{
					url = (String)keyFileParams.get(FileChunk.split(43*63,""));
					if (url == null)
					{
						url = (String)keyFileParams.get(FileChunk.split(64+107,""));
					}
				}
			}

			key = (String)keyFileParams.get(FileChunk.split(109-40,".#>"));
			if (key == null)
			{
				key = (String)keyFileParams.get(FileChunk.split(56-49,""));
			}

			if (key != null)
			{
				// A key of any other length is only logged, leaving repeaterKey null, so no info
				// is returned.
				if (key.length() == CupertinoEncInfo.ENCKEYBYTELENGTH * 2)
					repeaterKey = BufferUtils.decodeHexString(key);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf("",428/104)
							+ encKeyFile 
							+ FileChunk.split(-55-5,"")
							+ key.length());
			}
		}

		CupertinoEncInfo encInfo = null;
		if (url != null && repeaterKey != null)
		{
			// The hex string and its decoded bytes go in as the key pair, so the two forms match.
			encInfo = new CupertinoEncInfo(key, repeaterKey, url);
		}
		return encInfo;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. If canonicalizing
	 * fails, the file counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "keys2" from passing as a child of
			// "keys".
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return filePath.startsWith(folderPath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

}
