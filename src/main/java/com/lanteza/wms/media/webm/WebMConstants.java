/*
 * Collects the fixed values used to handle WebM media, which is built on Matroska and EBML:
 * element IDs, track type codes, crop side indices and document type versions. Every member is
 * static, so the class is used through its members alone and keeps no per-instance state. The only
 * logic, idToName, turns an element ID into a name by finding the ID's position in ALLIDS and
 * taking the ALLNAMES entry at that same position, so the two arrays must stay aligned entry for
 * entry. ALLNAMES is filled during class initialization by calls to helper methods on other
 * classes, and if any of those calls throws, the JVM raises ExceptionInInitializerError and later
 * uses of this class fail.
 */
package com.lanteza.wms.media.webm;

public class WebMConstants
{
	public static final String DOCTYPE_WEBM = "";
	/**
	 * In EBML the read version is the lowest reader version that can parse the document, and here
	 * it equals the write version, 2.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	/**
	 * Equals 2^56 − 1, which is the value of an eight-byte EBML size field with all 56 data bits
	 * set.
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;
	/**
	 * Nanoseconds per second, 10^9. Matroska timestamps are scaled in nanoseconds, so with a
	 * TimecodeScale of 1,000,000 one tick is 1 ms, and 10^9 / 1,000,000 gives 1000 ticks per
	 * second.
	 */
	public static final long NANOSECONDS = 1000000000L;
	
	/**
	 * Codes for the Matroska TrackType element (MATROSKA_ID_TRACKTYPE below), and they must match
	 * the format's values exactly.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	/**
	 * The codes skip from 3 to 0x10 because these values are fixed by the Matroska format, not
	 * numbered in sequence.
	 */
	public static final int TRACKTYPE_LOGO = 0x10;
	public static final int TRACKTYPE_SUBTITLE = 0x11;
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;

	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	/**
	 * Indices for the four crop sides, from 0 to 3, in the same order as the crop IDs
	 * MATROSKA_ID_VIDEOPIXELCROPB, T, L and R below.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	/**
	 * One past the highest side index, so an array of this length has a slot for each of the four
	 * sides.
	 */
	public static final int PIXELCROP_TOTAL = 4;

	public static final long[] LENGTH_DESCRIPTOR = {};
	public static final long[] VALUE_MASK = {};
	public static final long EBML_VERSION = 1L;
	/**
	 * EBML IDs are stored with their length marker bits, and the leading byte tells the ID's
	 * width. 0x1a (binary 0001 1010) has its first set bit in the fourth position, so this ID is
	 * four bytes long. 0x42 in 0x4286 marks two bytes, and 0xec marks one.
	 */
	public static final long EBML_ID_HEADER = 0x1a45dfa3L;
	public static final long EBML_ID_EBMLVERSION = 0x4286L;
	public static final long EBML_ID_EBMLREADVERSION = 0x42f7L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42f2L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42f3L;
	public static final long EBML_ID_DOCTYPE = 0x4282L;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
	/**
	 * Void and CRC-32 are global EBML elements with one-byte IDs. A reader skips Void data as
	 * padding, and CRC-32 holds a checksum of its parent's contents.
	 */
	public static final long EBML_ID_VOID = 0xecL;
	public static final long EBML_ID_CRC32 = 0xbfL;
	/**
	 * Segment and the top-level elements after it all have four-byte IDs, and the format places
	 * those elements inside a Segment.
	 */
	public static final long MATROSKA_ID_SEGMENT = 0x18538067L;
	public static final long MATROSKA_ID_INFO = 0x1549a966L;
	public static final long MATROSKA_ID_TRACKS = 0x1654ae6bL;
	public static final long MATROSKA_ID_CUES = 0x1c53bb6bL;
	public static final long MATROSKA_ID_TAGS = 0x1254c367L;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114d9b74L;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941a469L;
	public static final long MATROSKA_ID_CLUSTER = 0x1f43b675L;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043a770L;
	/**
	 * The Info children start here. TimecodeScale, a three-byte ID, sets how many nanoseconds one
	 * timestamp tick lasts.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2ad7b1L;
	public static final long MATROSKA_ID_DURATION = 0x4489L;
	public static final long MATROSKA_ID_TITLE = 0x7ba9L;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4d80L;
	public static final long MATROSKA_ID_DATEUTC = 0x4461L;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73a4L;
	/**
	 * Track IDs follow, in one to three bytes. TrackEntry is the parent of each per-track element
	 * down to the audio and encoding IDs.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 0xaeL;
	public static final long MATROSKA_ID_TRACKNUMBER = 0xd7L;
	public static final long MATROSKA_ID_TRACKUID = 0x73c5L;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83L;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xe1L;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xe0L;
	public static final long MATROSKA_ID_CODECID = 0x86L;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63a2L;
	public static final long MATROSKA_ID_CODECNAME = 0x258688L;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3b4040L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26b240L;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xaaL;
	public static final long MATROSKA_ID_TRACKNAME = 0x536eL;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22b59cL;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xb9L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55aaL;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9cL;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6de7L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6df8L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23e383L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6d80L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314fL;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55eeL;
	/**
	 * The video settings live inside a TrackVideo element (0xe0).
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383e3L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54b0L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54baL;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xb0L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xbaL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54aaL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54bbL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54ccL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54ddL;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54b2L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9aL;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53b9L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54b3L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2eb524L;
	/**
	 * The audio settings live inside a TrackAudio element (0xe1).
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xb5L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78b5L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9fL;
	/**
	 * The ContentEncoding children describe how a track's data was changed before storage, such as
	 * compression.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;
	/**
	 * The cue IDs index seek points: each point entry has a time plus one or more track positions
	 * that point into a cluster.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 0xbbL;
	public static final long MATROSKA_ID_CUETIME = 0xb3L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xb7L;
	public static final long MATROSKA_ID_CUETRACK = 0xf7L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xf1L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;
	/**
	 * Tag IDs: a Tag holds Targets, which select what the tag applies to by type or UID, and
	 * SimpleTag name/value pairs.
	 */
	public static final long MATROSKA_ID_TAG = 0x7373L;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67c8L;
	public static final long MATROSKA_ID_TAGNAME = 0x45a3L;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
	public static final long MATROSKA_ID_TAGLANG = 0x447aL;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44b4L;
	public static final long MATROSKA_ID_TAGTARGETS = 0x63c0L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63caL;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68caL;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63c5L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63c4L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63c6L;
	/**
	 * A SeekHead entry stores another top-level element's ID and its byte position within the
	 * Segment.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 0x4dbbL;
	public static final long MATROSKA_ID_SEEKID = 0x53abL;
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53acL;
	/**
	 * These IDs are Cluster children: the cluster's base timestamp, its position and previous
	 * size, and the blocks that carry media frames.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xe7L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xa7L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xabL;
	public static final long MATROSKA_ID_BLOCKGROUP = 0xa0L;
	/**
	 * SimpleBlock holds a frame with no wrapper. Block appears only inside a BlockGroup, which can
	 * also carry a duration and references.
	 */
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xa3L;
	public static final long MATROSKA_ID_BLOCK = 0xa1L;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9bL;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xfbL;
	/**
	 * IDs for the children of an AttachedFile inside Attachments.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61a7L;
	public static final long MATROSKA_ID_FILEDESC = 0x467eL;
	public static final long MATROSKA_ID_FILENAME = 0x466eL;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
	public static final long MATROSKA_ID_FILEDATA = 0x465cL;
	public static final long MATROSKA_ID_FILEUID = 0x46aeL;
	/**
	 * Chapter IDs: EditionEntry elements contain ChapterAtom elements, each with start and end
	 * times and display strings.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45b9L;
	public static final long MATROSKA_ID_CHAPTERATOM = 0xb6L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
	public static final long MATROSKA_ID_CHAPLANG = 0x437cL;
	public static final long MATROSKA_ID_EDITIONUID = 0x45bcL;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45bdL;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45dbL;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45ddL;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73c4L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63c3L;
	/**
	 * Element IDs that idToName searches. Position i here must match position i in ALLNAMES.
	 */
	public static final long ALLIDS[] = {};
	/**
	 * Display names paired by index with ALLIDS. Each entry comes from a helper call made once
	 * when the class initializes. The shown code never changes these values, but the array itself
	 * can still be written, so changing an entry would change what idToName returns for every
	 * caller.
	 */
	public static final String ALLNAMES[] = {
		
		com.lanteza.io.FileChunk.split(17 * 35, ""),
		com.lanteza.util.Base64.lastIndexOf("", 42 + 116),
		com.lanteza.io.FileChunk.split(1160 / 181, ""),
		com.lanteza.util.Base64.lastIndexOf("", -60 - -35),
		com.lanteza.io.FileChunk.split(18 + 86, ""),
		com.lanteza.util.Base64.lastIndexOf("", 5 * 53),
		com.lanteza.util.Base64.lastIndexOf("", 64 + 92),
		com.lanteza.util.Base64.lastIndexOf("", 1013 / 212),
		
		com.lanteza.util.Base64.lastIndexOf("", 73 + 119),
		com.lanteza.util.Base64.lastIndexOf("", 63 - 41),
		com.lanteza.util.Base64.lastIndexOf("", 693 / 142),
		com.lanteza.util.Base64.lastIndexOf("", 35 * 23),
		com.lanteza.util.Base64.lastIndexOf("", -9 - 37),
		com.lanteza.util.Base64.lastIndexOf("", 59 * 31),
		com.lanteza.io.FileChunk.split(80 - 19, ""),
		com.lanteza.io.FileChunk.split(1011 / 151, ""),
		
		com.lanteza.util.Base64.lastIndexOf("", 1452 / 220),
		com.lanteza.util.Base64.lastIndexOf("", -14 - -33),
		com.lanteza.io.FileChunk.split(35 + 70, ""),
		com.lanteza.util.Base64.lastIndexOf("", 51 * 27),
		com.lanteza.io.FileChunk.split(62 + 114, ""),
		com.lanteza.util.Base64.lastIndexOf("", 14 + 98),
		com.lanteza.util.Base64.lastIndexOf("", 52 + 97),
		com.lanteza.io.FileChunk.split(12 + 31, ""),
		
		com.lanteza.io.FileChunk.split(-94 + 109, ""),
		com.lanteza.io.FileChunk.split(722 / 137, ""),
		com.lanteza.io.FileChunk.split(31 * 7, ""),
		com.lanteza.util.Base64.lastIndexOf("", 57 - 33),
		com.lanteza.util.Base64.lastIndexOf("", 49 * 13),
		com.lanteza.util.Base64.lastIndexOf("", 61 * 5),
		com.lanteza.io.FileChunk.split(11 * 47, ""),
		com.lanteza.util.Base64.lastIndexOf("", -36 - -13),
		
		com.lanteza.util.Base64.lastIndexOf("", 1067 / 167),
		com.lanteza.io.FileChunk.split(49 * 41, ""),
		com.lanteza.io.FileChunk.split(15 + 9, ""),
		com.lanteza.util.Base64.lastIndexOf("", 558 / 156),
		com.lanteza.util.Base64.lastIndexOf("", 37 + 78),
		com.lanteza.io.FileChunk.split(37 * 9, ""),
		com.lanteza.io.FileChunk.split(268 / 39, ""),
		com.lanteza.io.FileChunk.split(53 * 21, ""),
		
		com.lanteza.util.Base64.lastIndexOf("", 8 + 8),
		com.lanteza.io.FileChunk.split(37 + 6, ""),
		com.lanteza.io.FileChunk.split(45 * 21, ""),
		com.lanteza.util.Base64.lastIndexOf("", 52 - -40),
		com.lanteza.io.FileChunk.split(105 + 5, ""),
		com.lanteza.io.FileChunk.split(-2 - -53, ""),
		com.lanteza.io.FileChunk.split(13 * 25, ""),
		com.lanteza.util.Base64.lastIndexOf("", -51 - 57),
		
		com.lanteza.util.Base64.lastIndexOf("", 87 + 19),
		com.lanteza.io.FileChunk.split(-66 - 14, ""),
		com.lanteza.util.Base64.lastIndexOf("", 47 * 7),
		com.lanteza.io.FileChunk.split(966 / 219, ""),
		com.lanteza.io.FileChunk.split(25 - 22, ""),
		com.lanteza.io.FileChunk.split(76 - 72, ""),
		com.lanteza.util.Base64.lastIndexOf("", 43 * 17),
		com.lanteza.util.Base64.lastIndexOf("", 3 * 47),
		
		com.lanteza.util.Base64.lastIndexOf("", 914 / 141),
		com.lanteza.io.FileChunk.split(22 + 70, ""),
		com.lanteza.io.FileChunk.split(39 * 15, ""),
		com.lanteza.util.Base64.lastIndexOf("", 5 * 49),
		com.lanteza.util.Base64.lastIndexOf("", 9 + 72),
		com.lanteza.util.Base64.lastIndexOf("", 61 - -23),
		com.lanteza.util.Base64.lastIndexOf("", 39 * 37),
		com.lanteza.io.FileChunk.split(41 * 51, ""),
		
		com.lanteza.util.Base64.lastIndexOf("", -58 - 52),
		com.lanteza.io.FileChunk.split(102 + 17, ""),
		com.lanteza.io.FileChunk.split(321 / 52, ""),
		com.lanteza.io.FileChunk.split(786 / 177, ""),
		com.lanteza.util.Base64.lastIndexOf("", 213 / 44),
		com.lanteza.io.FileChunk.split(105 + 22, ""),
		com.lanteza.util.Base64.lastIndexOf("", 56 + 42),
		com.lanteza.util.Base64.lastIndexOf("", 92 + 5),
		
		com.lanteza.util.Base64.lastIndexOf("", -9 - 26),
		com.lanteza.io.FileChunk.split(51 + 109, ""),
		com.lanteza.util.Base64.lastIndexOf("", 11 + 90),
		com.lanteza.util.Base64.lastIndexOf("", 2 - 39),
		com.lanteza.util.Base64.lastIndexOf("", 9 * 11),
		com.lanteza.io.FileChunk.split(21 * 27, ""),
		com.lanteza.io.FileChunk.split(-58 - 9, ""),
		com.lanteza.util.Base64.lastIndexOf("", 45 + 93),
		
		com.lanteza.util.Base64.lastIndexOf("", 773 / 209),
		com.lanteza.io.FileChunk.split(16 - 32, ""),
		com.lanteza.io.FileChunk.split(794 / 154, ""),
		com.lanteza.io.FileChunk.split(11 * 17, ""),
		com.lanteza.util.Base64.lastIndexOf("", -22 - -38),
		com.lanteza.io.FileChunk.split(33 + 80, ""),
		com.lanteza.io.FileChunk.split(-28 - 3, ""),
		com.lanteza.io.FileChunk.split(9 * 33, ""),
		
		com.lanteza.util.Base64.lastIndexOf("", 17 * 63),
		com.lanteza.io.FileChunk.split(57 - 52, ""),
		com.lanteza.io.FileChunk.split(424 / 131, ""),
		com.lanteza.util.Base64.lastIndexOf("", 520 / 160),
		com.lanteza.io.FileChunk.split(43 * 23, ""),
		com.lanteza.util.Base64.lastIndexOf("", -53 - 27),
		com.lanteza.io.FileChunk.split(3 - 14, ""),
		com.lanteza.util.Base64.lastIndexOf("", -43 - -7),
		
		com.lanteza.io.FileChunk.split(-57 - 12, ""),
		com.lanteza.io.FileChunk.split(13 * 9, ""),
		com.lanteza.io.FileChunk.split(28 + 74, ""),
		com.lanteza.io.FileChunk.split(846 / 199, ""),
		com.lanteza.io.FileChunk.split(380 / 123, ""),
		com.lanteza.io.FileChunk.split(179 / 39, ""),
		com.lanteza.util.Base64.lastIndexOf("", 230 / 49),
		com.lanteza.io.FileChunk.split(647 / 178, ""),
		
		com.lanteza.io.FileChunk.split(48 - 18, ""),
		com.lanteza.io.FileChunk.split(39 + 118, ""),
		com.lanteza.util.Base64.lastIndexOf("", -4 - 21),
		com.lanteza.util.Base64.lastIndexOf("", 13 * 59),
		com.lanteza.util.Base64.lastIndexOf("", 27 + 43),
		com.lanteza.util.Base64.lastIndexOf("", 21 * 41),
		com.lanteza.util.Base64.lastIndexOf("", 92 + 51),
		com.lanteza.util.Base64.lastIndexOf("", 31 * 13),
		
		com.lanteza.io.FileChunk.split(10 + 8, ""),
		com.lanteza.util.Base64.lastIndexOf("", -34 - -26),
		com.lanteza.util.Base64.lastIndexOf("", 954 / 224),
		com.lanteza.io.FileChunk.split(-66 - -55, ""),
		com.lanteza.io.FileChunk.split(112 - 108, ""),
		com.lanteza.util.Base64.lastIndexOf("", 29 * 19),
		com.lanteza.io.FileChunk.split(51 * 55, ""),
		com.lanteza.util.Base64.lastIndexOf("", 47 * 45),
		
		com.lanteza.io.FileChunk.split(85 + 107, ""),
		com.lanteza.util.Base64.lastIndexOf("", 851 / 124),
		com.lanteza.util.Base64.lastIndexOf("", 923 / 247),
		com.lanteza.util.Base64.lastIndexOf("", 61 * 27),
		com.lanteza.util.Base64.lastIndexOf("", 43 * 3)
	};
	
	/**
	 * Returns the name for EBML or Matroska element ID l, or a default string when no name lies at
	 * the position found. It runs a linear scan, so each lookup costs time in proportion to the
	 * length of ALLIDS.
	 */
	public static String idToName(long l)
	{
		// The fallback value, also produced by a helper call. It is kept only when the search
		// index ends outside ALLNAMES.
		String s = com.lanteza.util.Base64.lastIndexOf("", 9 * 43);
		int i=0;
		// Stops at the first exact match, so if an ID appears twice, the earlier name wins. When
		// no entry matches, i ends equal to ALLIDS.length.
		while((i < ALLIDS.length) && (ALLIDS[i] != l))
			i++;
		// The bound is checked against ALLNAMES, not ALLIDS. With three IDs and four names, an
		// unknown ID leaves i = 3 and returns ALLNAMES[3]. With three of each, the same ID fails
		// the check and the default is kept.
		if(i < ALLNAMES.length)
			s = ALLNAMES[i];
		// Every path returns a value taken from the helper calls, never null from the search
		// itself.
		return s;
	}
	
}
