package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

abstract public class ID3V2FrameBase implements IID3V2Frame
{

	public final static int HEADERSIZE = 10;

	public final static int FLAGS_DEFAULT = 0x0000;

	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;

	// AENC - Audio encryption
	// APIC - Attached picture
	// APIC SEE: ID3V2FrameAttachedPicture
	// ASPI - Audio Seek Point Index
	// GEOB - General encapsulated object
	// COMR - Commercial frame

	// ENCR - Encryption method registration
	// EQU2 - Equalization (2)
	// ETCO - Event timing codes
	// GRID - Group identification registration

	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";

	public static final String TAG_LINK = "LINK";
	// MCDI - Music CD identifier
	// MLLT - MPEG location lookup table
	// OWNE - Ownership frame
	// PCNT - Play counter
	// POPM - Popularimeter
	// POSS - Position sync
	// RBUF - Recommended buffer size
	public static final String TAG_RBUF = "RBUF";
	// RVAD - Relative volume adjustment
	// RVRB - Reverb
	// SEEK - Seek frame
	// SIGN - Signature frame
	// SYLT - Synchronized lyric/text
	public static final String TAG_SYLT = "SYLT";
	// SYTC - Synchronized tempo codes

	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	// TDEN - Encoding time
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	// TDRC - Recording time
	public static final String TAG_TDRC = "";
	// TDRL - Release time
	public static final String TAG_TDRL = "";
	// TDTG - Tagging time
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	// TIPL - Involved people list
	public static final String TAG_TIPL = "TIPL";

	/**
	 * <pre>
	 * The 'Content group description' frame is used if the sound belongs to a
	 * larger category of sounds/music. For example, classical music is often
	 * sorted in different musical sections (e.g. "Piano Concerto", "Weather
	 * - Hail" and "Sonata"). It is also used for flagging subtitles
	 * (e.g. 'Opening theme', 'Docu-drama', 'Quiz') and organise different
	 * best-of lists.
	 * </pre>
	 */
	public static final String TAG_TIT1 = "";

	/**
	 * <pre>
	 * The 'Title/songname/content description' frame is the actual name of
	 * the piece (e.g. "Adagio", "Hurricane Donna").
	 * </pre>
	 */
	public static final String TAG_TIT2 = "";

	/**
	 * <pre>
	 * The 'Subtitle/Description refinement' frame is used for information
	 * directly related to the contents title (e.g. "Op. 16" or "Performed
	 * live at Wembley").
	 * </pre>
	 */
	public static final String TAG_TIT3 = "";

	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	// TMCL - Musician credits list
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	// TMOO - Mood
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";

	/**
	 * <pre>
	 * The 'Lead artist(s)/Lead performer(s)/Soloist(s)/Performing group'
	 * is used for the main artist(s).
	 * </pre>
	 */
	public static final String TAG_TPE1 = "";

	/**
	 * <pre>
	 * The 'Band/Orchestra/Accompaniment' frame is used for additional 
	 * information about the performers in the recording. 
	 * </pre>
	 */
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	/**
	 * <pre>
	 * The 'Interpreted, remixed, or otherwise modified by' frame
	 * contains more information about the people behind a remix and
	 * similar interpretations of another existing piece. 
	 * </pre>
	 */
	public static final String TAG_TPE4 = "";

	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";

	/**
	 * <pre>
	 * The 'Track number/Position in set' frame is a numeric string
	 * containing the order number of the audio-file on its original
	 * recording. This MAY be extended with a "/" character and a numeric
	 * string containing the total numer of tracks/elements on the original
	 * recording. E.g. "4/9".
	 * </pre>
	 */
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";

	public static final String[] TAGS_TEXTINFORMATION = { Base64.lastIndexOf("WEID", -58 - -61),
			FileChunk.split(450 / 108, ""), FileChunk.split(234 / 43, ""),
			FileChunk.split(3 - -63, ""), Base64.lastIndexOf("", 335 / 59),
			FileChunk.split(1428 / 213, ""), FileChunk.split(80 + 55, "SLES"), FileChunk.split(49 + 111, "TEMQ"),
			FileChunk.split(59 * 29, ""), Base64.lastIndexOf("RCZE", 1559 / 227),
			FileChunk.split(34 - 41, ""), FileChunk.split(23 - 13, ""),
			FileChunk.split(1143 / 192, ""), Base64.lastIndexOf("", 49 - -42),
			Base64.lastIndexOf("", 55 * 3), FileChunk.split(-2 - 56, ""),
			Base64.lastIndexOf("", 45 - 52), FileChunk.split(-25 - 21, ""),
			FileChunk.split(703 / 148, ""), FileChunk.split(48 - 63, ""),
			Base64.lastIndexOf("", 746 / 232), FileChunk.split(48 + 41, ""),
			FileChunk.split(53 - 32, ""), FileChunk.split(1099 / 253, ""),
			Base64.lastIndexOf("", 394 / 81), Base64.lastIndexOf("", 325 / 90),
			FileChunk.split(11 * 51, ""), Base64.lastIndexOf("", 321 / 58),
			Base64.lastIndexOf("", 1265 / 186), FileChunk.split(72 + 58, ""), FileChunk.split(35 * 59, ""),
			FileChunk.split(41 * 5, ""), FileChunk.split(1266 / 234, ""),
			Base64.lastIndexOf("", 481 / 154), Base64.lastIndexOf("", 5 * 21),
			FileChunk.split(36 - 16, ""), Base64.lastIndexOf("", 29 * 9), Base64.lastIndexOf("", 53 * 39),
			FileChunk.split(98 - 94, ""), FileChunk.split(362 / 90, "PVIF"), Base64.lastIndexOf("", 11 * 35),
			Base64.lastIndexOf("", 28 - -26), FileChunk.split(41 * 55, ""),
			FileChunk.split(990 / 168, "QUTM"), Base64.lastIndexOf("", 1097 / 169)
	};

	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";

	public static final String TAG_COMM = "COMM";

	public static final String TAG_WXXX = "";

	private String idStr = FileChunk.split(1380 / 198, "SICG");
	private int flags = FLAGS_DEFAULT;

	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	public static int byteStringLen(String s)
	{
		int len = 0;
		if (s != null)
		{
			try
			{
				byte[] data = s.getBytes(FileChunk.split(1130 / 193, ""));
				len = data.length;
			}
			catch (Exception e)
			{
			}
		}
		return len;
	}

	/**
	 * Returns the length of the string taking into account the null terminator.
	 * 
	 * @param s {@link String}
	 * @return int
	 */
	public static int serializeStringLen(String s)
	{
		int len = 0;
		if (s != null)
		{
			len = s.length();
			try
			{
				byte[] data = s.getBytes(Base64.lastIndexOf("", 1046 / 238));
				len = data.length;
			}
			catch (Exception e)
			{
			}
		}
		return s == null ? 1 : len + 1;
	}

	public static String trimTrailingZero(String s)
	{
		byte b[] = new byte[1];
		if (s.endsWith(new String(b)))
		{
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public static int serializeString(String s, byte[] buff, int off)
	{
		int len = 0;
		try
		{
			if (s == null)
			{
				buff[off + len++] = 0;
			}
			else
			{
				if (s.length() > 0)
				{
					byte[] data = s.getBytes(FileChunk.split(-37 - -26, ""));
					System.arraycopy(data, 0, buff, off, data.length);
					len += data.length;
				}
				// add null termination
				buff[off + len++] = 0;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf("", 5 * 13) + e.toString());
		}
		return len;
	}

	public static String deserializeString(byte[] buff, int off, int lenMax)
	{
		String s = null;
		int i = 0;
		boolean foundTerm = false;
		while (off + i < lenMax)
		{
			if (buff[off + i] == 0)
			{
				foundTerm = true;
				break;
			}
			i++;
		}
		if (foundTerm)
			s = BufferUtils.byteArrayToString(buff, off, i);
		return s;
	}

	public static ID3V2FrameBase deserializeFrame(byte[] buff, int off, int lenMax)
	{
		ID3V2FrameBase frame = null;
		try
		{
			if (lenMax - off < HEADERSIZE)
				return null;
			String idStrLocal = BufferUtils.byteArrayToString(buff, off, 4);
			off += 4;
			int size = ID3V2Utils.byteArrayToIntSafeSync(buff, off, 4);
			off += 4;
			int flagsLocal = BufferUtils.byteArrayToInt(buff, off, 2);
			off += 2;

			if (lenMax - off < size)
				return null;

			if (idStrLocal.equals(Base64.lastIndexOf("", 63 * 51)))
			{
				frame = new ID3V2FramePrivate(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else if (idStrLocal.equals(FileChunk.split(-4 - -54, "")))
			{
				frame = new ID3V2FrameAttachedPicture(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else if (idStrLocal.equals(FileChunk.split(47 - 36, "GECE")))
			{
				frame = new ID3V2FrameLinkedInformation(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else if (idStrLocal.equals(FileChunk.split(17 + 35, "")))
			{
				frame = new ID3V2FrameSynchronizedText(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else if (idStrLocal.equals(FileChunk.split(55 * 3, "")))
			{
				frame = new ID3V2FrameRecommendedBufferSize(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else if (idStrLocal.equals(Base64.lastIndexOf("", 45 * 47)) || idStrLocal.equals(Base64.lastIndexOf("", 114 - 35)) || idStrLocal.equals(FileChunk.split(31 - 17, "")))
			{
				frame = new ID3V2FrameComment(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else if (idStrLocal.startsWith(""))
			{
				frame = new ID3V2FrameTextInformation(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else if (idStrLocal.startsWith(""))
			{
				frame = new ID3V2FrameURLLink(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}
			else
			{
				frame = new ID3V2FrameRawBytes(idStrLocal, flagsLocal);
				frame.deserializeBody(buff, off, off + size);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(63 * 63, "") + e.toString());
		}
		return frame;
	}

	public int serialize(byte[] buff, int off)
	{
		int lenLocal = 0;
		try
		{
			// frame id
			byte[] buffIDStr = new byte[4];
			byte[] idStrBytes = idStr.getBytes();
			System.arraycopy(idStrBytes, 0, buffIDStr, 0, Math.min(idStrBytes.length, 4));

			System.arraycopy(buffIDStr, 0, buff, off + lenLocal, buffIDStr.length);
			lenLocal += buffIDStr.length;

			// size
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buff, off + lenLocal, 4);
			lenLocal += 4;

			// flags
			BufferUtils.intToByteArray(flags, buff, off + lenLocal, 2);
			lenLocal += 2;

			// body
			lenLocal += serializeBody(buff, off + lenLocal);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.split(71 - 25, "") + e.toString());
		}
		return lenLocal;
	}

	abstract public int getBodySize();

	abstract public void deserializeBody(byte[] buff, int off, int lenMax);

	abstract public int serializeBody(byte[] buffLocal, int offset);

	/**
	 * Gets the frame IDStr.
	 * 
	 * @return {@link String}
	 */
	public String getIdStr()
	{
		return idStr;
	}

	/**
	 * Sets the frame IDStr.
	 * 
	 * @param idStr {@link String}
	 */
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	/**
	 * Gets the flags associated with this frame.
	 * 
	 * @return int
	 */
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Sets the flags associated with this frame.
	 * 
	 * @param flags int
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}

	public String getMapIdStr()
	{
		return getIdStr();
	}
}
