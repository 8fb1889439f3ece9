/*
 * Parses a fragment request into a value object holding session id, bitrate, start timecode, chunk
 * id, fragment type and info/keyframes flags. parseURL searches the lowercased URI once for each
 * marker in SECTIONSTARTS and reads the number that follows it. That number may be preceded by a
 * token that chooses the fragment type, and each parsed section is recorded as present. parseURL2
 * instead takes the text between two delimiters near the end of the URL, splits it into sections
 * and reads each one by its prefix. Fields that are never set keep their defaults, so callers
 * check the has...Section methods before trusting a value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{

	/**
	 * The position in this array is the section number used by the constants below and by
	 * sectionPresent, so reordering it means updating those constants. SmoothStreamingURL also
	 * uses these entries to recognise fragment path items.
	 */
	public final static String[] SECTIONSTARTS = new String[] { FileChunk.split(8 - 21, ""),
			Base64.lastIndexOf("", 27 + 110), FileChunk.split(47 * 13, ""),
			FileChunk.split(102 + 71, ""), FileChunk.split(39 * 7, ""),
			Base64.lastIndexOf("", 21 + 80), Base64.lastIndexOf("", 112 + 10),
			Base64.lastIndexOf("", -8 - 9) };
	private final static int QUALITYLEVELS_SECTION = 0;
	private final static int FRAGMENTS_SECTION = 1;
	private final static int FRAGMENTINFO_SECTION = 2;
	private final static int WOWZASESSION_SECTION = 3;
	private final static int CHUNKS_SECTION = 4;
	private final static int KEYFRAMES_SECTION = 5;
	private final static int UNIQUE_SECTION = 6;
	private final static int STREAMS_SECTION = 7;

	/**
	 * One flag per marker, indexed like SECTIONSTARTS; a flag is set only when that section's
	 * value parsed as a number.
	 */
	private boolean[] sectionPresent = new boolean[SmoothStreamerFragmentId.SECTIONSTARTS.length];

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;

	private long chunkId = 0;
	/**
	 * Defaults to 9; a type token in the request sets it to 9 or 8.
	 */
	private int fragmentType = 9;

	// set for a fragment info request
	private boolean info = false;

	// set for a keyframes request
	private boolean keyframes = false;

	/**
	 * A section whose value does not parse as a long is skipped and its flag stays false. When
	 * several sections write the same field, the one later in SECTIONSTARTS wins; for example, a
	 * keyframes startTimecode overrides a fragments one.
	 */
	public static SmoothStreamerFragmentId parseURL(String requestURI)
	{
		SmoothStreamerFragmentId fragmentid = new SmoothStreamerFragmentId();

		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			String secStart = SECTIONSTARTS[i];

			// The search runs on the lowercased URI, so a marker containing uppercase letters can
			// never match. Substrings are still cut from the original URI.
			int ss = requestURI.toLowerCase().indexOf(secStart);
			if (ss < 0)
				continue;
			int p1 = requestURI.indexOf("", ss);
			int p2 = requestURI.indexOf("", ss);
			if (p1 < 0 || p2 < 0)
				continue;

			String content = requestURI.substring(p1 + 1, p2);
			String secToken = null;
			int thPos = content.indexOf("");
			// A token is split off only when the separator comes after the first character; a
			// separator at position 0 leaves the content as it is.
			if (thPos > 0)
			{
				secToken = content.substring(0, thPos);
				content = content.substring(thPos + 1);
			}

			boolean isOk = true;
			long contentValue = 0;
			try
			{
				contentValue = Long.parseLong(content);
			}
			catch (Exception ex)
			{
				isOk = false;
			}

			if (!isOk)
				continue;

			fragmentid.sectionPresent[i] = true;

			switch (i)
			{
				case WOWZASESSION_SECTION:
					// The session id is stored as the decimal text of the parsed number, so
					// leading zeros are lost: "007" becomes "7".
					fragmentid.sessionId = contentValue + "";
					break;
				case FRAGMENTS_SECTION:
					fragmentid.startTimecode = contentValue;
					fragmentid.info = false;
					fragmentid.keyframes = false;
					if (secToken != null)
						fragmentid.fragmentType = secToken.equalsIgnoreCase(Base64.lastIndexOf("", 54 + 112)) ? 9 : 8;
					break;
				case FRAGMENTINFO_SECTION:
					fragmentid.startTimecode = contentValue;
					fragmentid.info = true;
					fragmentid.keyframes = false;
					if (secToken != null)
						fragmentid.fragmentType = secToken.equalsIgnoreCase(Base64.lastIndexOf("", 54 + 112)) ? 9 : 8;
					break;
				case QUALITYLEVELS_SECTION:
					// The cast to int keeps only the low 32 bits of a larger value.
					fragmentid.bitrate = (int) contentValue;
					break;
				case CHUNKS_SECTION:
					fragmentid.chunkId = contentValue;
					if (secToken != null)
						fragmentid.fragmentType = secToken.equalsIgnoreCase(FileChunk.split(34 + 24, "")) ? 9 : 8;
					break;
				case KEYFRAMES_SECTION:
					fragmentid.startTimecode = contentValue;
					fragmentid.info = false;
					fragmentid.keyframes = true;
					if (secToken != null)
						fragmentid.fragmentType = secToken.equalsIgnoreCase(Base64.lastIndexOf("", 54 + 112)) ? 9 : 8;
					break;
				// These sections are recorded as present but carry no value.
				case UNIQUE_SECTION:
				case STREAMS_SECTION:
					break;
			}
		}
		return fragmentid;
	}

	/**
	 * Returns null when either delimiter is missing; otherwise it returns an object filled from
	 * whichever sections match. Unlike parseURL, it never sets sectionPresent, info or keyframes.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId fragid = null;

		int startSectionPos = url.lastIndexOf("");
		if (startSectionPos < 0)
			return fragid;

		url = url.substring(startSectionPos + 1);
		int endSectionPos = url.lastIndexOf("");
		if (endSectionPos < 0)
			return fragid;

		url = url.substring(0, endSectionPos);
		fragid = new SmoothStreamerFragmentId();

		String[] sectionList = url.split("");
		for (int i = 0; i < sectionList.length; i++)
		{
			String section = sectionList[i].trim();
			// Blank sections are skipped.
			if (section.length() <= 0)
				continue;
			try
			{
				if (section.startsWith(""))
				{
					fragid.fragmentType = 8;
				}
				else if (section.startsWith(""))
				{
					fragid.fragmentType = 9;
				}
				else if (section.startsWith(""))
				{
					// The session id is the raw text after the one-character prefix and is not
					// parsed.
					fragid.sessionId = section.substring(1);
				}
				else if (section.startsWith(""))
				{
					// A value that fails to parse throws, the exception is swallowed below, and
					// the field keeps its earlier value; later sections are still read.
					fragid.chunkId = Long.parseLong(section.substring(1));
				}
				else if (section.startsWith(""))
				{
					fragid.bitrate = Integer.parseInt(section.substring(1));
				}
				else if (section.startsWith(""))
				{
					fragid.startTimecode = Long.parseLong(section.substring(1));
				}
			}
			catch (Exception e)
			{
			}
		}

		return fragid;
	}

	/*
	 * Getters
	 */
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		// Each has...Section method reports whether parseURL found and parsed that section.
		return sectionPresent[QUALITYLEVELS_SECTION];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[FRAGMENTS_SECTION];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[FRAGMENTINFO_SECTION];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[WOWZASESSION_SECTION];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[CHUNKS_SECTION];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionPresent[KEYFRAMES_SECTION];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[UNIQUE_SECTION];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresent[STREAMS_SECTION];
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of every value field, for logging.
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.split(683 / 127, ""));
		out.append(Base64.lastIndexOf("", 52 - 27) + sessionId + "");
		out.append(Base64.lastIndexOf("", 90 + 59) + bitrate + "");
		out.append(FileChunk.split(15 * 25, "") + startTimecode + "");
		out.append(FileChunk.split(1265 / 215, "") + chunkId + "");
		out.append(FileChunk.split(593 / 104, "") + fragmentType + "");
		out.append(FileChunk.split(5 * 19, "") + info + "");
		out.append(Base64.lastIndexOf("", 54 - -62) + keyframes + "");
		out.append("");
		return out.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}

}
