/*
 * Parses a tree of size-prefixed atoms from a random-access reader into atom objects.
 * parseQTMediaContainer walks the top-level atoms. It hands the movie atom to parseAtommoov, which
 * descends through parseAtomtrak, parseAtommdia, parseAtomminf and parseAtomstbl, and it hands
 * fragment atoms to parseAtommoof and parseAtomtraf. Each parser reads a header with
 * readAtomHeader, dispatches on the type, and then moves the reader to the end of the atom using
 * its recorded start and size, so a child that reads less than its payload does not misalign its
 * parent. Sample tables are read into memory, or left on disk behind a buffered view when
 * QTParseContext supplies an index reader and the table is larger than its buffer. Fragment
 * parsing consults tracks from the movie atom when that atom has already been parsed.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A collection of static parsers with no fields of its own that change. The shared state is the
 * QTParseContext and QTMediaContainer objects passed through the calls, plus the reader's file
 * position, which every method advances.
 */
public class QTUtils
{
	public static final boolean debug = false;
	
	/**
	 * Length in bytes of the key IDs read in parseAtomtraf and parseAtomsinf; those methods use
	 * the literal 16 for the same size.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * Reference value compared with the 16-byte identifier read from the nested UUID child in
	 * parseAtomsinf. Only a match leads to the algorithm ID, IV size and key ID being read.
	 */
	public static final byte[] UUID_TRACKBOX = {};

	/**
	 * Reference value compared with the 16-byte identifier at the start of a UUID child of a track
	 * fragment in parseAtomtraf. A match makes that child a per-fragment sample index for the
	 * track.
	 */
	public static final byte[] UUID_FRAGBOX = {};
		
	/**
	 * Reference value compared with the 16-byte identifier of a UUID child of the movie atom in
	 * parseAtommoov. A match leads to a system ID and extra data being stored as
	 * PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Advances the reader by numBytes relative to its current position by seeking, so no bytes are
	 * read. Exceptions are printed to standard output and swallowed, so the caller gets no signal
	 * and carries on from wherever the reader ended up.
	 */
	public static void skipBytesLong(IRandomAccessReader reader, long numBytes)
	{
		try
		{
			reader.seek(reader.getFilePointer() + numBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 34 + 10) + e.toString());
		}
	}

	/**
	 * Does the same relative seek as the IRandomAccessReader overload, but on a RandomAccessFile;
	 * failures are likewise printed and swallowed.
	 */
	public static void skipBytesLong(RandomAccessFile reader, long numBytes)
	{
		try
		{
			reader.seek(reader.getFilePointer() + numBytes);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(51 * 47, "") + e.toString());
		}
	}

	/**
	 * Reads an atom header at the current position: a 4-byte size, a 4-byte type and, when the
	 * size field equals 1, an 8-byte extended size that replaces it. The returned QTAtom records
	 * the start offset, the total size including the header, and the header length (8, or 16 with
	 * the extended size), so callers can derive the payload size and the end offset. Example: a
	 * size field of 1 followed by an extended size of 131072 gives a 131072-byte atom with a
	 * 16-byte header.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader reader) throws Exception
	{
		try
		{
			// Captured before any byte is read, so the atom start is the offset of its own size
			// field.
			long atomStart = reader.getFilePointer();
			long atomSize = 0L;
			String atomType;
			byte[] buffer = new byte[4];
			int headerSizes = 0;

			reader.read(buffer, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(buffer, 0, 4);
			headerSizes += 4;

			reader.read(buffer, 0, 4);
			headerSizes += 4;
			atomType = new String(buffer, FileChunk.split(-21 - 6, ""));

			// Only a 32-bit size of exactly 1 switches to the 64-bit field; every other value,
			// including 0, is kept as read.
			if (atomSize == 1)
			{
				buffer = new byte[8];
				reader.read(buffer, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(buffer, 0, 8);
				headerSizes += 8;
			}

			return new QTAtom(atomType, atomStart, atomSize, headerSizes);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Decodes the header the same way as the IRandomAccessReader overload, but uses readFully,
	 * which throws EOFException on a short read instead of returning fewer bytes.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile reader) throws Exception
	{
		try
		{
			long atomStart = reader.getFilePointer();
			long atomSize = 0L;
			String atomType;
			byte[] buffer = new byte[4];
			int headerSizes = 0;

			reader.readFully(buffer, 0, 4);
			atomSize = BufferUtils.byteArrayToLong(buffer, 0, 4);
			headerSizes += 4;

			reader.readFully(buffer, 0, 4);
			headerSizes += 4;
			atomType = new String(buffer, FileChunk.split(54 - 37, ""));

			if (atomSize == 1)
			{
				buffer = new byte[8];
				reader.readFully(buffer, 0, 8);
				atomSize = BufferUtils.byteArrayToLong(buffer, 0, 8);
				headerSizes += 8;
			}

			return new QTAtom(atomType, atomStart, atomSize, headerSizes);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Top-level entry point. It walks the atoms from the current position for fileSize bytes,
	 * parses the movie atom and fragment atoms, and notes the payload offsets of data atoms; it
	 * then flushes and returns the container. fileSize is treated as a byte count from the current
	 * position. The method throws when no movie atom was found or when any atom reports a
	 * non-positive size.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader reader, long fileSize, QTParseContext parseContext) throws Exception
	{
		try
		{
			boolean moovAtomPresent = false;
			QTMediaContainer mc = new QTMediaContainer(Base64.lastIndexOf("", 274 / 45), reader.getFilePointer(), fileSize, 0L);
			QTAtom atom = null;
			boolean isfragmented = false;
			QTAtommoof activeMoof = null;
			// Payload offset of the most recently seen data atom, or -1 until one is seen; whether
			// it is still -1 when the first fragment arrives decides how offsets are paired with
			// fragments.
			long dataOffset = -1;
			// When true, each fragment takes the offset of the data atom seen before it. When
			// false, each data atom gives its offset to the fragment seen before it.
			boolean saveMoof = false;

			// The increment uses the size of the atom just parsed. The check at the bottom of the
			// loop guarantees that size is positive, so the loop always moves forward.
			for (long parsedFileSize = 0; parsedFileSize < fileSize; parsedFileSize += atom.getSize())
			{
				// Fewer than 8 bytes cannot hold an atom header, so trailing bytes are ignored
				// instead of being read past the end.
				if (fileSize - parsedFileSize < 8)
					break;

				atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.lastIndexOf("", 70 - 9)))
				{
					QTAtommoov moovAtom = parseAtommoov(reader, atom, parseContext);
					mc.setMoovAtom(moovAtom);
					moovAtomPresent = true;
				}
				else if (atom.isType(Base64.lastIndexOf("", 27 * 13)))
				{
					// Parses the fragment and keeps it as the active one, so a following data atom
					// can attach its payload offset to it.
					activeMoof = parseAtommoof(reader, atom, parseContext, mc);
					// the decision is made on the first fragment only
					if(!isfragmented)
					{
						// Example layouts. Fragment A, data X, fragment B, data Y leaves saveMoof
						// false: X's offset goes to A and Y's offset goes to B as each data atom
						// is reached. Data X, fragment A, data Y, fragment B makes saveMoof true:
						// A takes X's offset and B takes Y's offset as each fragment is parsed.
						saveMoof = dataOffset >= 0;
					}
					if(saveMoof && activeMoof != null)
					{
						activeMoof.setMdatFileOffset(dataOffset, mc);
					}
					mc.setFragmented(true);
					isfragmented = true;
				}
				else if (atom.isType(FileChunk.split(326 / 82, "")))
				{
					// Position just after the data atom header, which is its first payload byte.
					dataOffset = reader.getFilePointer();
					// Used only when fragments come before their data. In the other layout the
					// next fragment picks up this offset instead.
					if(!saveMoof && activeMoof != null)
					{
						activeMoof.setMdatFileOffset(dataOffset, mc);
					}
					// The payload is never read here, only skipped.
					skipBytesLong(reader, atom.getDataSize());
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}

				// Checked after dispatch and before the loop increment; a zero or negative size
				// would otherwise stall the loop or move it backwards.
				long tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(FileChunk.split(226 / 73, "") + tmpsize);
				}
			}

			if (!moovAtomPresent)
			{
				throw new Exception(FileChunk.split(1331 / 249, ""));
			}

			// Called only after every top-level atom, including all fragments, has been processed.
			mc.flush();
			return mc;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Reads a user-data atom as a list of size/type records. Three record types are interpreted:
	 * one whose nested entries are only bounds-checked and skipped, one whose nested entries are
	 * stored through setPaytType/setPaytStr or addHinfData, and one whose body becomes the name.
	 * All other records are skipped. dataSizeParsed counts bytes from the payload start. On return
	 * the reader always sits at the atom end, whatever the inner loops consumed.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomudta udtaAtom = new QTAtomudta(atomhdr);
			byte[] buffer = new byte[4];
			long filePointer = reader.getFilePointer();

			long dataSize = atomhdr.getDataSize();

			for (long dataSizeParsed = 0; dataSizeParsed < dataSize;)
			{
				reader.read(buffer, 0, 4);
				dataSizeParsed += 4;
				int udtaSize = BufferUtils.byteArrayToInt(buffer);
				// A record size of 4 or less cannot cover its own 8-byte header, so parsing stops
				// here; the reseek at the end still places the reader at the atom end.
				if (udtaSize <= 4)
					break;

				reader.read(buffer, 0, 4);
				dataSizeParsed += 4;
				String udtaType = new String(buffer, Base64.lastIndexOf("", -12 - -42));

				if (udtaType.equals(Base64.lastIndexOf("", 5 - -12)))
				{
					// n counts bytes inside this record after its 8-byte header. Each nested size
					// includes its own 8-byte header, so after that header is read the remaining
					// metaSize - 8 bytes are skipped.
					for (int n = 0; n < udtaSize - 8;)
					{
						reader.read(buffer, 0, 4);
						n += 4;
						int metaSize = BufferUtils.byteArrayToInt(buffer);
						reader.read(buffer, 0, 4);
						n += 4;
						new String(buffer, FileChunk.split(-63 - -20, ""));

						// Rejects a nested size that is negative or larger than the whole
						// user-data payload before it is used as a skip length.
						if (metaSize < 0 || metaSize > atomhdr.getDataSize())
							throw new Exception(Base64.lastIndexOf("", 1406 / 213) + metaSize + "" + atomhdr.getDataSize());

						skipBytesLong(reader, metaSize - 8);
						n += metaSize - 8;
					}
					// Adds the declared record body, whatever n reached, so the outer count stays
					// aligned with the declared record size.
					dataSizeParsed += udtaSize - 8;
				}
				else if (udtaType.equals(Base64.lastIndexOf("", 25 - -17)))
				{
					for (int n = 0; n < udtaSize - 8;)
					{
						reader.read(buffer, 0, 4);
						n += 4;
						int metaSize = BufferUtils.byteArrayToInt(buffer);
						reader.read(buffer, 0, 4);
						n += 4;
						String metaType = new String(buffer, FileChunk.split(57 + 15, ""));

						if (metaSize < 0 || metaSize > atomhdr.getDataSize())
							throw new Exception(FileChunk.split(43 * 13, "") + metaType + FileChunk.split(30 - 44, "") + metaSize + "" + atomhdr.getDataSize());

						// This entry holds a 4-byte integer, a 1-byte length field and a string
						// that fills the rest. 13 is the 8-byte header plus those 5 bytes.
						// Example: metaSize 20 leaves a 7-byte string.
						if (metaType.equals(FileChunk.split(-82 + 87, "")))
						{
							reader.read(buffer, 0, 4);
							n += 4;
							int payt = BufferUtils.byteArrayToInt(buffer);

							reader.read(buffer, 0, 1);				// sLen
							n += 1;

							byte[] buferCurrentBlock = new byte[metaSize - 13];
							reader.read(buferCurrentBlock, 0, metaSize - 13);
							n += metaSize - 13;

							String payt_str = new String(buferCurrentBlock, FileChunk.split(22 - 34, ""));

							udtaAtom.setPaytType(payt);
							udtaAtom.setPaytStr(payt_str);
						}
						else
						{
							if (metaSize < 0 || metaSize > atomhdr.getDataSize())
								throw new Exception(FileChunk.split(-15 - -29, "") + metaType + Base64.lastIndexOf("", 4 - -45) + metaSize + "" + atomhdr.getDataSize());

							// Every other nested entry is kept whole: its metaSize - 8 payload
							// bytes are stored under its type through addHinfData.
							byte[] buferCurrentBlock = new byte[metaSize - 8];
							reader.read(buferCurrentBlock, 0, metaSize - 8);
							n += metaSize - 8;

							udtaAtom.addHinfData(metaType, buferCurrentBlock);

							if (metaType.equals(FileChunk.split(-30 - -3, "")))
							{
								int tailSize = BufferUtils.byteArrayToInt(buferCurrentBlock);
								int tailOffset = BufferUtils.byteArrayToInt(buferCurrentBlock, 4);
							}
							else if (metaSize - 8 == 4)
							{
								int tmpval = BufferUtils.byteArrayToInt(buferCurrentBlock);
							}
							else if (metaSize - 8 == 8)
							{
								long tmpval = BufferUtils.byteArrayToLong(buferCurrentBlock, 0, 8);
							}
						}
					}
					dataSizeParsed += udtaSize - 8;
				}
				else if (udtaType.equals(FileChunk.split(112 / 31, "")) && udtaSize <= dataSize)
				{
					// Reached only when the record size does not exceed the user-data payload; a
					// larger record falls through to the skip branch. The whole record body is
					// decoded as the name string.
					byte[] buferCurrentBlock = new byte[udtaSize - 8];
					reader.read(buferCurrentBlock, 0, udtaSize - 8);
					dataSizeParsed += udtaSize - 8;
					udtaAtom.setName(new String(buferCurrentBlock, Base64.lastIndexOf("", 19 + 63)));
				}
				else
				{
					// Unrecognised records are skipped by their declared size.
					skipBytesLong(reader, udtaSize - 8);
					dataSizeParsed += udtaSize - 8;
				}
			}

			// Rewinds to the payload start and skips the full payload, which discards any drift
			// left by the record loop.
			reader.seek(filePointer);
			skipBytesLong(reader, atomhdr.getDataSize());

			return udtaAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses one fragment atom. It records the position just after the fragment's header as its
	 * file offset, hands one child type to parseAtomtraf together with the fragment and the
	 * container, and skips all other children. Per-track results build up in the fragment's and
	 * the container's fragment track data, not in the returned object.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext, QTMediaContainer mc) throws Exception
	{
		try
		{
			QTAtommoof moofAtom = new QTAtommoof(atomhdr);
			// parseAtomtraf subtracts 8 from this value to reach the fragment's first byte when a
			// run's data offset is relative to the fragment.
			moofAtom.setMoofFileOffset(reader.getFilePointer());

			long dataSize = atomhdr.getDataSize();

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.lastIndexOf("", 1265 / 248)))
				{
					parseAtomtraf(reader, atom, parseContext, moofAtom, mc);
				}
				else if (atom.isType(FileChunk.split(41 * 53, "")))
				{
					skipBytesLong(reader, atom.getDataSize());
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}
				// The same positive-size guard as the top-level loop; parsedSize relies on it to
				// move forward.
				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(FileChunk.split(47 * 63, "") + tmpsize);
				}
			}

			return moofAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Wraps the header in a QTAtommfhd without interpreting the payload, and leaves the reader at
	 * the end of the atom.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommfhd mfhdAtom = new QTAtommfhd(atomhdr);

			byte[] buffer = new byte[4];

			long dataSize = atomhdr.getDataSize();

			long filePointer = reader.getFilePointer();
			reader.seek(filePointer);

			skipBytesLong(reader, atomhdr.getDataSize());

			return mfhdAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses one track fragment, appending its samples to the container-wide QTFragmentTrakData
	 * for the track and recording per-fragment state in the fragment's QTFragmentMfhdData. Four
	 * child types are handled: a header that selects the track and default sample values; runs
	 * that add durations, sizes, sync samples, composition offsets and chunks; a per-sample
	 * dependency table; and a UUID child that holds a protection sample index. The header child
	 * must come before the others, because they use the mfhd and ftrak it sets.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext, QTAtommoof moof, QTMediaContainer mc)
			throws Exception
	{
		try
		{
			QTAtomtraf trafAtom = new QTAtomtraf(atomhdr);
			byte[] buffer = new byte[4];
			long dataSize = atomhdr.getDataSize();

			QTFragmentMfhdData mfhd = null;
			QTFragmentTrakData ftrak = null;
			QTAtomtrak movTrack = null;
			QTAtomstbl stbl = null;

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;
				// Start of the child payload. Branches that read only part of the payload seek
				// back here and skip its full size, so a partial read never leaves the reader
				// inside the atom.
				long afterHeaderPos = reader.getFilePointer();

				if (atom.isType(Base64.lastIndexOf("", 451 / 146)))
				{
					long filePointer = reader.getFilePointer();

					reader.read(buffer, 0, 4);
					// The first byte is the version; the flags are the next 24 bits, taken from
					// bytes 1 to 3.
					int flags = BufferUtils.byteArrayToInt(buffer, 1, 3);

					reader.read(buffer, 0, 4);
					int trackID = BufferUtils.byteArrayToInt(buffer, 0, 4);

					// Fragment-local state for this track, and the container-wide state that spans
					// all fragments.
					mfhd = moof.getFragmentTrakData(trackID);
					ftrak = mc.getFragmentTrakData(trackID);

					// Number of samples already collected for the track before this fragment.
					// Sample indexes from runs and from the dependency table are offset by it.
					mfhd.startSampleOffset = ftrak.getCurrentSample();

					QTAtommoov moov = mc.getMoovAtom();
					if (moov != null)
					{
						movTrack = moov.getTrackById(trackID);
						if (movTrack != null)
						{
							// Kept so the protection child can fall back to the track's default
							// algorithm ID, IV size and key ID.
							stbl = movTrack.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}

					// Optional fields appear in flag-bit order, and each is read only when its bit
					// is set: 0x1 base data offset (8 bytes), then 4 bytes each for 0x2 sample
					// description index, 0x8 default duration, 0x10 default size and 0x20 default
					// flags. Example: flags 0x18 read the duration and then the size.
					if ((flags & 0x00001) == 0x00001)
					{
						byte[] buffer2 = new byte[8];
						reader.read(buffer2, 0, 8);
						mfhd.base_data_offset = BufferUtils.byteArrayToLong(buffer2);
					}
					if ((flags & 0x00002) == 0x00002)
					{
						reader.read(buffer, 0, 4);
						mfhd.sample_description_index = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}
					if ((flags & 0x00008) == 0x00008)
					{
						reader.read(buffer, 0, 4);
						mfhd.default_sample_duration = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}
					if ((flags & 0x00010) == 0x00010)
					{
						reader.read(buffer, 0, 4);
						mfhd.default_sample_size = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}
					if ((flags & 0x00020) == 0x00020)
					{
						reader.read(buffer, 0, 4);
						mfhd.default_sample_flags = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}
					// Rewinds and skips the declared payload, no matter how many optional fields
					// were read.
					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.split(31 + 84, "")))
				{
					reader.read(buffer, 0, 4);
					int flags = BufferUtils.byteArrayToInt(buffer, 1, 3);

					int samplesPresent = 0;
					reader.read(buffer, 0, 4);
					int trunSampleCount = BufferUtils.byteArrayToInt(buffer, 0, 4);
					// Advanced before the samples are read, so the next header's getCurrentSample
					// already includes this run.
					ftrak.incCurrentSample(trunSampleCount);

					// Stays 0 when flag 0x1 is absent, which makes the offset calculation below
					// rely on the base data offset alone.
					int data_offset = 0;
					if ((flags & 0x0001) == 0x0001)
					{
						reader.read(buffer, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					int firstSampleFlags = 0;
					// Flag 0x4 carries a flags value that applies to the first sample only.
					if ((flags & 0x0004) == 0x0004)
					{
						reader.read(buffer, 0, 4);
						firstSampleFlags = BufferUtils.byteArrayToInt(buffer, 0, 4);
					}

					// Per-sample fields appear in this order, each present only when its flag is
					// set: duration 0x100, size 0x200, flags 0x400, composition offset 0x800. A
					// missing field takes the header default, or 0 for the composition offset.
					for (int i = 0; i < trunSampleCount; i++)
					{
						int sampleDuration = mfhd.default_sample_duration;
						if ((flags & 0x0100) == 0x0100)
						{
							reader.read(buffer, 0, 4);
							sampleDuration = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
						ftrak.addTimeToSample(sampleDuration);

						int sampleSize = mfhd.default_sample_size;
						if ((flags & 0x0200) == 0x0200)
						{
							reader.read(buffer, 0, 4);
							sampleSize = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
						ftrak.addSampleSize(sampleSize);

						int sampleFlags = mfhd.default_sample_flags;
						// Precedence for sample flags: an explicit per-sample value wins, then the
						// first-sample flags for index 0, then the header default.
						if (i == 0 && (flags & 0x0004) == 0x0004)
						{
							sampleFlags = firstSampleFlags;
						}
						if ((flags & 0x0400) == 0x0400)
						{
							reader.read(buffer, 0, 4);
							sampleFlags = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}

						// Bits 24-25 of the sample flags; the value 2 marks a sync sample.
						// Example: 0x02000000 gives 2 and 0x01010000 gives 1.
						int sample_depends_on = (sampleFlags >> 24) & 3;
						
						// The index counts across fragments. Example: startSampleOffset 100, 30
						// samples from earlier runs in this fragment and i = 5 give sample 135.
						if(sample_depends_on == 2)
							ftrak.addSyncSample(mfhd.startSampleOffset + mfhd.trunSampleOffset + i);

						int cts_offset = 0;
						if ((flags & 0x0800) == 0x0800)
						{
							reader.read(buffer, 0, 4);
							cts_offset = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
						ftrak.addCTTS(cts_offset);
					}

					// Keeps the sync indexes of the next run in the same fragment contiguous with
					// this run.
					mfhd.trunSampleOffset += trunSampleCount;

					// Each run becomes one chunk holding trunSampleCount samples.
					ftrak.addChunk(trunSampleCount, mfhd.sample_description_index);

					// The chunk offset is the base plus the run's data offset. Without a base but
					// with a positive run offset, the start is the recorded post-header fragment
					// offset minus 8. Example: a fragment header at 1000 is recorded as 1008, and
					// a data offset of 500 then gives 1500.
					long data_offset_start = mfhd.base_data_offset;
					if (data_offset > 0 && data_offset_start <= 0)
					{
						data_offset_start = moof.getMoofFileOffset() - 8;
					}
					if (data_offset_start + data_offset > 0)
					{
						ftrak.addChunkFileOffset(data_offset_start + data_offset);
					}
					else
					{
						// When no positive absolute offset can be formed, no chunk offset is
						// added; instead the fragment track data is flagged with doFileoffset.
						mfhd.doFileoffset = true;
					}

					reader.seek(afterHeaderPos);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(Base64.lastIndexOf("", 11 - -21)))
				{
					// Skips the 4-byte version/flags word.
					reader.read(buffer, 0, 4);
					// Defaults to true, so the table is used when there is no movie atom or no
					// track at that position.
					boolean isVideoTrack = true;

					QTAtommoov moov = mc.getMoovAtom();
					if (moov != null)
					{
						// Looks up the track by position, trakId minus 1, and compares it with the
						// first video track; the table is read only for that track.
						QTAtomtrak t = moov.getTrak(mfhd.trakId - 1);
						if (t != null)
						{
							QTAtomtrak vt = moov.getVideoTrack(0);
							isVideoTrack = t.equals(vt);
						}
					}

					if (isVideoTrack)
					{
						// One byte per sample follows the 4-byte version/flags word.
						int ssSize = (int) atom.getDataSize() - 4;
						byte[] b = new byte[ssSize];
						reader.read(b, 0, ssSize);
						for(int i=0; i < ssSize; i++)
						{
							byte flags = b[i];
							// Bits 4-5 of each byte; the value 2 marks a sync sample. Example:
							// 0x20 gives 2 and 0x10 gives 1. The index is startSampleOffset plus
							// the byte position, so the table covers the fragment's samples
							// starting from its first.
							int depends_on = (flags >> 4) & 3;
							if(depends_on == 2)
								ftrak.addSyncSample(mfhd.startSampleOffset + i);
						}
					}

					reader.seek(afterHeaderPos);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(Base64.lastIndexOf("", -39 - 52)))
				{
					// The child starts with a 16-byte identifier, followed by a version byte and 3
					// flag bytes.
					byte[] reservedUUID = new byte[16];
					reader.read(reservedUUID, 0, 16);

					reader.read(buffer, 0, 1);		// version
					reader.read(buffer, 0, 3);		// flags
					
					// The 3 flag bytes overwrite the version byte that was read into the same
					// buffer.
					int protectionFlags = BufferUtils.byteArrayToInt(buffer, 0, 3);

					if (Arrays.equals(UUID_FRAGBOX, reservedUUID))
					{
						PlayReadySampleIndex index = new PlayReadySampleIndex();
						index.setFlags(protectionFlags);
							
						// Flag bit 0x1 means the child carries its own 3-byte algorithm ID, 1-byte
						// IV size and 16-byte key ID. Otherwise these values come from the
						// protection info of the track's sample table, when that is available.
						if ((protectionFlags & 0x000001) == 1)
						{
							// has custom key
							reader.read(buffer, 0, 3);
							int algID = BufferUtils.byteArrayToInt(buffer, 0, 3);
							
							reader.read(buffer, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(buffer, 0, 1);
							
							byte[] keyId = new byte[16];
							reader.read(keyId, 0, keyId.length);
							
							index.setAlgorithmID(algID);
							index.setIvSize(ivSize);
							index.setKeyID(keyId);
							index.setLocalKeyId(true);
						}
						else
						{
							if (stbl != null)
							{
								PlayReadyTrackInfo trackInfo = stbl.getPlayReadyTrackInfo();
								if (trackInfo != null)
								{
									index.setAlgorithmID(trackInfo.getAlgorithmID());
									index.setIvSize(trackInfo.getIvSize());
									index.setKeyID(trackInfo.getKeyID());
								}
							}
						}
	
						// sample count
						reader.read(buffer, 0, 4);
						
						// The 4-byte sample count was skipped, and the entries after it are not
						// read now. Their start position and byte length (the payload size minus
						// the bytes consumed since afterHeaderPos) are stored so they can be read
						// later.
						long filePos = reader.getFilePointer();
						int sampleSize = (int) (atom.getDataSize() - (filePos - afterHeaderPos));
						index.setFilePos(filePos);
						index.setSize(sampleSize);

						// The index is attached only when the track was found in the movie atom,
						// keyed by the fragment's first sample; incIndexRefCount is raised only in
						// that case.
						if(movTrack != null)
						{
							movTrack.addPlayReadyIndex(mfhd.startSampleOffset, index);
							parseContext.incIndexRefCount();
						}
					}

					reader.seek(afterHeaderPos);
					skipBytesLong(reader, atom.getDataSize());
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}

				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(Base64.lastIndexOf("", 119 + 67) + tmpsize);
				}
			}

			return trafAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses the movie atom: tracks, user data and a UUID child that carries protection system
	 * data; other children are skipped. parseAtomtrak registers each track by ID in the movie atom
	 * independently of the filtering done here.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommoov moovAtom = new QTAtommoov(atomhdr);
			long dataSize = atomhdr.getDataSize();

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;
				long afterHeaderPos = reader.getFilePointer();

				if (atom.isType(Base64.lastIndexOf("", 106 + 5)))
				{
					QTAtomtrak trackAtom = parseAtomtrak(reader, moovAtom, atom, parseContext);
					// An audio or video track is added only when the context asks for that media
					// kind; otherwise null is added in its place. Tracks that are neither audio
					// nor video are always added.
					if (trackAtom.isAudio())
					{
						if (parseContext.isParseAudioTrack())
						{
							moovAtom.addTrak(trackAtom);
						}
						else
							moovAtom.addTrak(null);
					}
					else if (trackAtom.isVideo())
					{
						if (parseContext.isParseVideoTrack())
						{
							moovAtom.addTrak(trackAtom);
						}
						else
							moovAtom.addTrak(null);
					}
					else
					{
						moovAtom.addTrak(trackAtom);
					}
				}
				else if (atom.isType(Base64.lastIndexOf("", 55 - -37)))
				{
					QTAtomudta udtaAtom = parseAtomudta(reader, atom, parseContext);
					moovAtom.setUdtaAtom(udtaAtom);
				}
				else if (atom.isType(Base64.lastIndexOf("", 115 - 27)))
				{
					// UUID child layout: a 16-byte identifier, then 4 bytes of version and flags.
					byte[] reservedUUID = new byte[16];
					reader.read(reservedUUID, 0, reservedUUID.length);
					
					byte[] buffer = new byte[4];
					reader.read(buffer, 0, buffer.length);
					
					// Layout read on a match: a 16-byte system ID, a 4-byte length, then that many
					// bytes of extra data.
					if (Arrays.equals(UUID_PROTECTIONBOX, reservedUUID))
					{
						byte[] systemID = new byte[16];
						reader.read(systemID, 0, systemID.length);
						
						reader.read(buffer, 0, 4);
						
						int extraDataSize = BufferUtils.byteArrayToInt(buffer, 0, 4);
						byte[] codec_data = null;
						// Extra data is read only when the length is positive and within the child
						// payload; otherwise it stays null and is stored as null.
						if(extraDataSize > 0 && extraDataSize <= atom.getDataSize())
						{
							codec_data = new byte[extraDataSize];
							reader.read(codec_data, 0, codec_data.length);
						}
						
						PlayReadyMediaInfo drmInfo = new PlayReadyMediaInfo();
						drmInfo.setSystemId(systemID);
						drmInfo.setExtraData(codec_data);
							
						moovAtom.setPlayReadyInfo(drmInfo);
					}
					
					// Rewinds to the payload start and skips it, whether or not the identifier
					// matched.
					reader.seek(afterHeaderPos);
					skipBytesLong(reader, atom.getDataSize());
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}
				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(FileChunk.split(-47 - 42, "") + tmpsize);
				}
			}

			return moovAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses a track atom by dispatching its media, user-data, header and edit children. The
	 * header branch gives the track its ID, a running index from QTParseContext and its
	 * registration in the movie atom; a track without that child gets none of these.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader reader, QTAtommoov moov, QTAtom atomhdr, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomtrak trakAtom = new QTAtomtrak(atomhdr);
			byte[] buffer = new byte[4];
			long dataSize = atomhdr.getDataSize();

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.lastIndexOf("", 21 - 45)))
				{
					QTAtommdia mdiaAtom = parseAtommdia(reader, atom, parseContext);
					trakAtom.setMdiaAtom(mdiaAtom);
				}
				else if (atom.isType(FileChunk.split(19 * 13, "")))
				{
					QTAtomudta udtaAtom = parseAtomudta(reader, atom, parseContext);
					trakAtom.setUdtaAtom(udtaAtom);
				}
				else if (atom.isType(Base64.lastIndexOf("", 43 * 45)))
				{
					QTAtomtkhd tkhdAtom = parseAtomtkhd(reader, atom, parseContext);
					trakAtom.setTkhdAtom(tkhdAtom);
					// The 32-bit track ID is narrowed to int for the map key and the track field.
					int trackId = (int) tkhdAtom.getTrackId();
					trakAtom.setTrackId(trackId);
					// getAndIncTrackIndex numbers tracks in the order their headers are parsed
					// across the whole movie.
					trakAtom.setTrackIndex(parseContext.getAndIncTrackIndex());
					moov.putTrack(trackId, trakAtom);
				}
				else if (atom.isType(Base64.lastIndexOf("", 3 - 8)))
				{
					parseAtomedts(reader, atom, trakAtom, parseContext);
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}
				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(Base64.lastIndexOf("", 281 / 81) + tmpsize);
				}
			}

			return trakAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses an edit container and adds each entry of its one recognised child to the track
	 * through addEditListEntry. The start position is captured before the try block so that the
	 * finally block can reposition the reader to the atom end on both normal and exceptional exit;
	 * an exception still propagates after that.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader reader, QTAtom atomhdr, QTAtomtrak trak, QTParseContext parseContext) throws Exception
	{
		QTAtomedts edtsAtom = null;

		long filePointer = reader.getFilePointer();
		try
		{
			edtsAtom = new QTAtomedts(atomhdr);
			byte[] buffer = new byte[4];
			long dataSize = atomhdr.getDataSize();

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.split(309 / 79, "")))
				{
					reader.read(buffer, 0, 1);
					int elstVersion = (buffer[0] & 0x0ff);
					reader.read(buffer, 0, 3);
					int elstFlags = BufferUtils.byteArrayToInt(buffer, 0, 3);

					reader.read(buffer, 0, 4);
					// Each entry is then read as three 4-byte fields: track duration, media time
					// and rate.
					int elstEntries = BufferUtils.byteArrayToInt(buffer, 0, 4);

					for (int ii = 0; ii < elstEntries; ii++)
					{
						QTEditListEntry editlistEntry = new QTEditListEntry();

						reader.read(buffer, 0, 4);
						editlistEntry.trackDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);

						reader.read(buffer, 0, 4);
						editlistEntry.mediaTime = BufferUtils.byteArrayToInt(buffer, 0, 4);

						reader.read(buffer, 0, 4);
						// The rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
						// 0.5.
						editlistEntry.mediaRate = (BufferUtils.byteArrayToInt(buffer, 0, 4) / 65536.0);

						trak.addEditListEntry(editlistEntry);
					}
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}
				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(Base64.lastIndexOf("", 14 + 74) + tmpsize);
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			reader.seek(filePointer);
			skipBytesLong(reader, atomhdr.getDataSize());
		}
		return edtsAtom;
	}

	/**
	 * Parses a track header into a QTAtomtkhd. Version 0 uses 4-byte creation time, modification
	 * time and duration; any higher version uses 8-byte fields for those three. The track ID is 4
	 * bytes in both layouts. Reserved fields and the 36-byte matrix are skipped by seeking. An
	 * empty payload returns an atom with no fields set, and the finally block leaves the reader at
	 * the atom end either way.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd tkhdAtom = null;

		long filePointer = reader.getFilePointer();
		try
		{
			tkhdAtom = new QTAtomtkhd(atomhdr);
			byte[] buffer = new byte[4];

			byte[] longbuffer = new byte[8];
			long dataSize = atomhdr.getDataSize(); // we should only read stuff if we have enough data

			if (dataSize > 0)
			{
				reader.read(buffer, 0, 1);
				int version = (buffer[0] & 0x0ff);

				reader.read(buffer, 0, 3);
				int tkhdFlags = BufferUtils.byteArrayToInt(buffer, 0, 3);
				tkhdAtom.setFlags(tkhdFlags);

				// Any version above 0 takes the 64-bit layout, not only version 1.
				if (version > 0)
				{
					reader.read(longbuffer, 0, 8);
					long creationTime = BufferUtils.byteArrayToLong(longbuffer, 0, 8);
					tkhdAtom.setCreationTime(creationTime);

					reader.read(longbuffer, 0, 8);
					long modificationTime = BufferUtils.byteArrayToLong(longbuffer, 0, 8);
					tkhdAtom.setModificationTime(modificationTime);

					reader.read(buffer, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setTrackId(trackId);

					// skip RESERVED - 4 bytes
					reader.seek(reader.getFilePointer() + 4);

					reader.read(longbuffer, 0, 8);
					long duration = BufferUtils.byteArrayToLong(longbuffer, 0, 8);
					tkhdAtom.setDuration(duration);
				}
				else
				{
					reader.read(buffer, 0, 4);
					long creationTime = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setCreationTime(creationTime);

					reader.read(buffer, 0, 4);
					long modificationTime = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setModificationTime(modificationTime);

					reader.read(buffer, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setTrackId(trackId);

					// skip RESERVED - 4 bytes
					reader.seek(reader.getFilePointer() + 4);

					reader.read(buffer, 0, 4);
					long duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
					tkhdAtom.setDuration(duration);
				}

				// skip RESERVED[2] - 8 bytes
				reader.seek(reader.getFilePointer() + 8);

				reader.read(buffer, 0, 2);
				int layer = BufferUtils.byteArrayToInt(buffer, 0, 2);
				tkhdAtom.setLayer(layer);

				reader.read(buffer, 0, 2);
				int alternateGroup = BufferUtils.byteArrayToInt(buffer, 0, 2);
				tkhdAtom.setAlternateGroup(alternateGroup);

				reader.read(buffer, 0, 2);
				int volume = BufferUtils.byteArrayToInt(buffer, 0, 2);
				tkhdAtom.setVolume(volume);

				// skip RESERVED - 2 bytes
				reader.seek(reader.getFilePointer() + 2);

				// skip MATRIX - 9*4 bytes = 36
				reader.seek(reader.getFilePointer() + 36);

				reader.read(buffer, 0, 4);
				long trackWidth = BufferUtils.byteArrayToLong(buffer, 0, 4);
				// Width and height are 16.16 fixed point and the shift keeps the integer part, so
				// 0x01400000 becomes 320 and 0x00F00000 becomes 240.
				tkhdAtom.setTrackWidth(trackWidth >> 16);

				reader.read(buffer, 0, 4);
				long trackHeight = BufferUtils.byteArrayToLong(buffer, 0, 4);
				tkhdAtom.setTrackHeight(trackHeight >> 16);
			}

		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			reader.seek(filePointer);
			skipBytesLong(reader, atomhdr.getDataSize());
		}
		return tkhdAtom;
	}

	/**
	 * Parses a media atom. A header child gives timescale, duration and language, a handler child
	 * gives the 4-byte subtype, and one child is handed to parseAtomminf; all others are skipped.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtommdia mdiaAtom = new QTAtommdia(atomhdr);
			byte[] buffer = new byte[4];
			long dataSize = atomhdr.getDataSize();

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.lastIndexOf("", 45 * 55)))
				{
					long filePointer = reader.getFilePointer();
					reader.read(buffer, 0, 1);
					int version = (buffer[0] & 0x0ff);

					// Skips the 3 flag bytes that follow the version byte.
					reader.seek(reader.getFilePointer() + 3);

					// skip creation and modification times
					if (version == 1)
					{
						reader.seek(reader.getFilePointer() + 16);
					}
					else
					{
						reader.seek(reader.getFilePointer() + 8);
					}

					reader.read(buffer, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(buffer, 0, 4);

					long duration = 0;

					// The duration width follows the same version rule: 8 bytes for version 1, 4
					// bytes otherwise.
					if (version == 1)
					{
						byte[] longbuffer = new byte[8];
						reader.read(longbuffer, 0, 8);
						duration = BufferUtils.byteArrayToLong(longbuffer, 0, 8);
					}
					else
					{
						reader.read(buffer, 0, 4);
						duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
					}

					mdiaAtom.setTimescale(timescale);
					mdiaAtom.setDuration(duration);

					reader.read(buffer, 0, 2);	// 1 pad bit + 3x5 bit language code
					int language = BufferUtils.byteArrayToInt(buffer, 0, 2);
					// The 16-bit value is stored as read, without unpacking the three letters.
					mdiaAtom.setLanguage(language);

					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.split(997 / 206, "")))
				{
					long filePointer = reader.getFilePointer();
					
					reader.seek(reader.getFilePointer() + 8);	// version, flags, Component type
					reader.read(buffer, 0, 4);
					// The subtype is the 4 bytes after version, flags and component type, stored
					// as read.
					String subType = new String(buffer, FileChunk.split(577 / 157, ""));
					mdiaAtom.setSubType(subType);
					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.split(11 * 47, "")))
				{
					QTAtomminf minfAtom = parseAtomminf(reader, atom, parseContext);
					mdiaAtom.setMinfAtom(minfAtom);
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}
				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(FileChunk.split(-29 - 24, "") + tmpsize);
				}
			}
			return mdiaAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses a media information atom in two passes over the same payload. The first pass looks
	 * only for one of five header types to set the minf type, and skips every child. The second
	 * pass rewinds and parses the sample table with that type. This order gives parseAtomstbl the
	 * media type even when the sample table comes before the header child.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader reader, QTAtom atomhdr, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomminf minfAtom = new QTAtomminf(atomhdr);
			long filepos = reader.getFilePointer();
			long dataSize = atomhdr.getDataSize();

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				// Later matches overwrite earlier ones, so the last recognised header child
				// decides the type.
				if (atom.isType(FileChunk.split(55 + 12, "")))
				{
					minfAtom.setMinfType(Base64.lastIndexOf("", 120 + 106));
				}
				else if (atom.isType(Base64.lastIndexOf("", 1249 / 249)))
				{
					minfAtom.setMinfType(Base64.lastIndexOf("", 63 * 59));
				}
				else if (atom.isType(Base64.lastIndexOf("", 61 * 31)))
				{
					minfAtom.setMinfType(Base64.lastIndexOf("", 53 * 23));
				}
				else if (atom.isType(FileChunk.split(1189 / 230, "")))
				{
					minfAtom.setMinfType(FileChunk.split(17 * 31, ""));
				}
				else if (atom.isType(FileChunk.split(469 / 117, "")))
				{
					minfAtom.setMinfType(FileChunk.split(81 - 3, ""));
				}
				skipBytesLong(reader, atom.getDataSize());
				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(FileChunk.split(90 - 16, "") + tmpsize);
				}
			}

			// Rewinds to the payload start for the second pass; tmpsize is set again in each
			// iteration before it is used.
			reader.seek(filepos);
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(FileChunk.split(19 * 53, "")))
				{
					QTAtomstbl stblAtom = parseAtomstbl(reader, atom, minfAtom.getMinfType(), parseContext);
					minfAtom.setStblAtom(stblAtom);
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}
				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(FileChunk.split(33 * 57, "") + tmpsize);
				}
			}
			return minfAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses a sample table. Each recognised child stores one table in the QTAtomstbl:
	 * time-to-sample, sync samples, sample-to-chunk, chunk offsets (two types), sample sizes,
	 * composition offsets and sample descriptions. mediaType prefixes each table's name and
	 * selects how sample descriptions are read. Every branch rewinds to the child payload start
	 * and skips its declared size, so a partial read never misaligns the next child.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader reader, QTAtom atomhdr, String mediaType, QTParseContext parseContext) throws Exception
	{
		try
		{
			QTAtomstbl stblAtom = new QTAtomstbl(atomhdr);
			byte[] buffer = new byte[4];
			byte[] longbuffer = new byte[8];
			long dataSize = atomhdr.getDataSize();

			long tmpsize;
			for (long parsedSize = 0; parsedSize < dataSize; parsedSize += tmpsize)
			{
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.lastIndexOf("", 26 - -4)))
				{
					long filePointer = reader.getFilePointer();
					// Skips the 4-byte version/flags word before the entry count.
					reader.seek(filePointer + 4);
					reader.read(buffer, 0, 4);
					int sampleCountEntries = BufferUtils.byteArrayToInt(buffer);

					if (sampleCountEntries > 0)
					{
						// Two 4-byte ints per entry, so 1000 entries need 8000 bytes. The bound
						// against the parent payload rejects counts that cannot fit, and also
						// rejects a negative product caused by int overflow.
						int size = sampleCountEntries * 2 * 4; // 2 int's long
						if (size < 0 || size > atomhdr.getDataSize())
							throw new Exception(FileChunk.split(30 - 10, "") + atom + FileChunk.split(-24 - 13, "") + size + "" + atomhdr.getDataSize());
						IFastIntBuffer timeToSampleEntries = null;
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int rafBufferSize = parseContext.getIndexBufferSize();
						// Large tables stay on disk. With an index reader configured and a table
						// bigger than its buffer size (for example 8000 bytes against a 4096-byte
						// buffer), a FastIntBuffer reads the table through that reader from the
						// current position. Smaller tables, or any table when no index reader is
						// set, are read into memory.
						if (indexFilePtr != null && size > rafBufferSize)
						{
							timeToSampleEntries = new FastIntBuffer();
							timeToSampleEntries.setName(mediaType + Base64.lastIndexOf("", 57 * 21));
							timeToSampleEntries.setEntrySize(8); // 2 int's
							timeToSampleEntries.setDataSize(4);
							timeToSampleEntries.setBufferSize(rafBufferSize);
							timeToSampleEntries.setRandomAccessReader(indexFilePtr);
							timeToSampleEntries.setRandomAccessReaderStartPos(reader.getFilePointer());
							timeToSampleEntries.setTotalSize(size);
							timeToSampleEntries.allocateBuffer();

							// Counts each on-disk table that refers to the index reader.
							parseContext.incIndexRefCount();

						}
						else
						{
							timeToSampleEntries = new FastIntDirect();
							timeToSampleEntries.setName(mediaType + FileChunk.split(9 * 23, ""));
							timeToSampleEntries.setEntrySize(8);
							timeToSampleEntries.setDataSize(4);
							byte[] timeToSampleList = new byte[size];
							reader.read(timeToSampleList, 0, timeToSampleList.length);
							timeToSampleEntries.setData(timeToSampleList);
						}
						stblAtom.setTimeToSample(timeToSampleEntries);
					}
					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(Base64.lastIndexOf("", 31 * 53)))
				{
					long filePointer = reader.getFilePointer();
					reader.seek(filePointer + 4);
					reader.read(buffer, 0, 4);
					int syncSampleCount = BufferUtils.byteArrayToInt(buffer);

					// A zero count is replaced by an estimate from the payload, (dataSize - 8) /
					// 4, so a 48-byte payload gives 10 entries.
					if (syncSampleCount == 0)
					{
						syncSampleCount = (int) ((atom.getDataSize() - 8) / 4);
					}

					if (syncSampleCount > 0)
					{
						int size = syncSampleCount * 4;
						IFastLongBuffer syncSamples = null;
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int rafBufferSize = parseContext.getIndexBufferSize();
						if (size < 0 || size > atomhdr.getDataSize())
							throw new Exception(FileChunk.split(56 - 37, "") + atom + Base64.lastIndexOf("", 1464 / 219) + size + "" + atomhdr.getDataSize());
						if (indexFilePtr != null && size > rafBufferSize)
						{
							syncSamples = new FastLongBuffer();
							syncSamples.setName(mediaType + FileChunk.split(40 - 36, ""));
							syncSamples.setEntrySize(4);
							syncSamples.setDataSize(4);
							syncSamples.setBufferSize(rafBufferSize);
							syncSamples.setRandomAccessReader(indexFilePtr);
							syncSamples.setRandomAccessReaderStartPos(reader.getFilePointer());
							syncSamples.setTotalSize(size);
							syncSamples.allocateBuffer();
							// Only this on-disk table has generateIndex called after allocation.
							syncSamples.generateIndex();

							parseContext.incIndexRefCount();
						}
						else
						{
							syncSamples = new FastLongDirect();
							syncSamples.setName(mediaType + Base64.lastIndexOf("", -56 - -19));
							syncSamples.setEntrySize(4);
							syncSamples.setDataSize(4);
							byte[] syncSamplesList = new byte[size];
							reader.read(syncSamplesList, 0, syncSamplesList.length);
							syncSamples.setData(syncSamplesList);
						}
						stblAtom.setSyncSamples(syncSamples);
					}
					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(Base64.lastIndexOf("", 15 + 70)))
				{
					long filePointer = reader.getFilePointer();
					reader.seek(filePointer + 4);
					reader.read(buffer, 0, 4);
					int sampleToChunkCount = BufferUtils.byteArrayToInt(buffer);

					if (sampleToChunkCount > 0)
					{
						// Three 4-byte ints per entry, so 100 entries take 1200 bytes.
						int size = sampleToChunkCount * 3 * 4; // 3 int's
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int rafBufferSize = parseContext.getIndexBufferSize();

						if (size < 0 || size > atomhdr.getDataSize())
							throw new Exception(Base64.lastIndexOf("", 45 * 43) + atom + Base64.lastIndexOf("", 7 * 55) + size + "" + atomhdr.getDataSize());
						IFastIntBuffer sampleToChunkEntries = null;
						if (indexFilePtr != null && size > rafBufferSize)
						{
							sampleToChunkEntries = new FastIntBuffer();
							sampleToChunkEntries.setName(mediaType + FileChunk.split(23 * 25, ""));
							sampleToChunkEntries.setEntrySize(12); // 3 int's
							sampleToChunkEntries.setDataSize(4); // 1 int
							sampleToChunkEntries.setBufferSize(rafBufferSize);
							sampleToChunkEntries.setRandomAccessReader(indexFilePtr);
							sampleToChunkEntries.setRandomAccessReaderStartPos(reader.getFilePointer());
							sampleToChunkEntries.setTotalSize(size);
							sampleToChunkEntries.allocateBuffer();

							parseContext.incIndexRefCount();
						}
						else
						{
							sampleToChunkEntries = new FastIntDirect();
							sampleToChunkEntries.setName(mediaType + FileChunk.split(3 * 31, ""));
							sampleToChunkEntries.setEntrySize(12);
							sampleToChunkEntries.setDataSize(4);
							byte[] sampleToChunkList = new byte[size];
							reader.read(sampleToChunkList, 0, sampleToChunkList.length);
							sampleToChunkEntries.setData(sampleToChunkList);
						}
						stblAtom.setSampleToChunk(sampleToChunkEntries);
					}
					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(Base64.lastIndexOf("", 934 / 187)) || atom.isType(FileChunk.split(79 + 8, "")))
				{
					long filePointer = reader.getFilePointer();
					reader.seek(filePointer + 4);
					reader.read(buffer, 0, 4);
					int chunkCount = BufferUtils.byteArrayToInt(buffer);
					// 64 bit offsets for one of the two types, 32 bit for the other
					int entrySize = atom.isType(FileChunk.split(-57 - -8, "")) ? 8 : 4;

					if (chunkCount > 0)
					{
						// Example: 50 chunks take 400 bytes with 8-byte entries and 200 bytes with
						// 4-byte entries.
						int size = chunkCount * entrySize;
						IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
						int rafBufferSize = parseContext.getIndexBufferSize();
						if (size < 0 || size > atomhdr.getDataSize())
							throw new Exception(Base64.lastIndexOf("", 38 - 63) + atom + Base64.lastIndexOf("", 38 - -23) + size + "" + atomhdr.getDataSize());
						IFastLongBuffer chunkOffsetList = null;
						if (indexFilePtr != null && size > rafBufferSize)
						{
							chunkOffsetList = new FastLongBuffer();
							chunkOffsetList.setName(mediaType + Base64.lastIndexOf("", 19 + 68));
							chunkOffsetList.setEntrySize(entrySize);
							chunkOffsetList.setDataSize(entrySize);
							chunkOffsetList.setBufferSize(rafBufferSize);
							chunkOffsetList.setRandomAccessReader(indexFilePtr);
							chunkOffsetList.setRandomAccessReaderStartPos(reader.getFilePointer());
							chunkOffsetList.setTotalSize(size);
							chunkOffsetList.allocateBuffer();

							parseContext.incIndexRefCount();
						}
						else
						{
							chunkOffsetList = new FastLongDirect();
							chunkOffsetList.setName(mediaType + FileChunk.split(9 * 11, ""));
							chunkOffsetList.setEntrySize(entrySize);
							chunkOffsetList.setDataSize(entrySize);
							byte[] chunkOffsetData = new byte[size];
							reader.read(chunkOffsetData, 0, chunkOffsetData.length);
							chunkOffsetList.setData(chunkOffsetData);
						}
						stblAtom.setChunkOffsets(chunkOffsetList);
					}
					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(Base64.lastIndexOf("", 112 + 103)))
				{
					long filePointer = reader.getFilePointer();
					reader.seek(filePointer + 4);
					reader.read(buffer, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(buffer);

					// A nonzero value is one size shared by every sample, and no per-sample table
					// is read. Only a zero value is followed by a count and one 4-byte size per
					// sample.
					if (sampleSize != 0)
					{
						stblAtom.setSampleSize(sampleSize);
					}
					else
					{
						int sampleCount = 0;
						reader.read(buffer, 0, 4);
						sampleCount = BufferUtils.byteArrayToInt(buffer);

						int size = sampleCount * 4;
						
						// This check also runs when the count is 0; the size is then 0 and passes.
						if (size < 0 || size > atomhdr.getDataSize())
							throw new Exception(FileChunk.split(118 + 11, "") + atom + FileChunk.split(22 - -63, "") + size + "" + atomhdr.getDataSize());

						if (sampleCount > 0)
						{
							IRandomAccessReader indexFilePtr = parseContext.getIndexFilePtr();
							int rafBufferSize = parseContext.getIndexBufferSize();
							IFastIntBuffer sampleSizeList = null;
							
							if (indexFilePtr != null && size > rafBufferSize)
							{
								sampleSizeList = new FastIntBuffer();
								sampleSizeList.setName(mediaType + Base64.lastIndexOf("", 360 / 68));
								sampleSizeList.setEntrySize(4);
								sampleSizeList.setDataSize(4);
								sampleSizeList.setBufferSize(rafBufferSize);
								sampleSizeList.setRandomAccessReader(indexFilePtr);
								sampleSizeList.setRandomAccessReaderStartPos(reader.getFilePointer());
								sampleSizeList.setTotalSize(size);
								sampleSizeList.allocateBuffer();

								parseContext.incIndexRefCount();
							}
							else
							{
								sampleSizeList = new FastIntDirect();
								sampleSizeList.setName(mediaType + Base64.lastIndexOf("", 30 - -6));
								sampleSizeList.setEntrySize(4);
								sampleSizeList.setDataSize(4);
								byte[] sampleSizeData = new byte[size];
								reader.read(sampleSizeData, 0, sampleSizeData.length);
								sampleSizeList.setData(sampleSizeData);
							}
							stblAtom.setSampleSizes(sampleSizeList);
						}
					}
					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.split(1278 / 206, "")))
				{
					long filePointer = reader.getFilePointer();

					// The payload minus the 4-byte version/flags word and the 4-byte count. The
					// entries are read from filePointer + 8 into memory whatever their size, as
					// 8-byte entries of two ints.
					int cttsSize = (int) atom.getDataSize() - 8;
					if (cttsSize < 0 || cttsSize > atomhdr.getDataSize())
						throw new Exception(Base64.lastIndexOf("", -59 - -42) + atom + Base64.lastIndexOf("", 45 + 9) + cttsSize + "" + atomhdr.getDataSize());

					byte[] cttsData = new byte[cttsSize];
					reader.seek(filePointer + 8);
					reader.read(cttsData, 0, cttsData.length);

					IFastIntBuffer cttsList = new FastIntDirect();
					cttsList.setData(cttsData);
					cttsList.setEntrySize(8);
					cttsList.setDataSize(4);

					stblAtom.setCttsValues(cttsList);

					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.split(51 * 19, "")))
				{
					long filePointer = reader.getFilePointer();
					reader.seek(filePointer + 4);
					reader.read(buffer, 0, 4);
					// Entry count. Each entry starts with a 4-byte size that includes its own
					// header, followed by a 4-byte type.
					int sampleCount = BufferUtils.byteArrayToInt(buffer);

					for (int i = 0; i < sampleCount; i++)
					{
						// blockOffset counts the bytes consumed in the current entry, starting
						// with its 8-byte header. It is compared with the entry size to decide
						// whether child atoms remain.
						int blockOffset = 0;
						reader.read(buffer, 0, 4);
						blockOffset += 4;
						int sampleSize = BufferUtils.byteArrayToInt(buffer);
						reader.read(buffer, 0, 4);
						blockOffset += 4;
						String dataType = new String(buffer, FileChunk.split(-9 - -57, ""));
						// Every entry's type is recorded in order, whatever kind of entry it is.
						stblAtom.addDataType(dataType);
						
						// Start of the entry body; used at the end to jump to the next entry,
						// whatever was read.
						long subDataOffset = reader.getFilePointer();

						QTTX3GData tx3gData = null;
						AVCCData avccData = null;
						ESDSData esdsData = null;
						// For this entry type the body is read into a QTTX3GData: fixed-size
						// fields, then an optional font table child.
						if(dataType.equals(Base64.lastIndexOf("", 78 + 59)))
						{
							QTTX3GFont tx3gFont;
							tx3gData = new QTTX3GData();
	
							// RESERVED[6]
							reader.read(buffer, 0, 4);
							blockOffset += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(buffer, 0, 4);
	
							reader.read(buffer, 0, 2);
							blockOffset += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(buffer, 0, 2);
	
							reader.read(buffer, 0, 2);
							blockOffset += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(buffer, 0, 2);
	
							reader.read(buffer, 0, 4);
							blockOffset += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(buffer, 0, 4);
	
							reader.read(buffer, 0, 1);
							blockOffset += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(buffer, 0, 1);
	
							reader.read(buffer, 0, 1);
							blockOffset += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(buffer, 0, 1);
	
							reader.read(buffer, 0, 4);
							blockOffset += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(buffer, 0, 4);
	
							// The number of 2-byte box values read is taken from the length of
							// tx3gData.textBox.
							for (int j = 0; j < tx3gData.textBox.length; j++)
							{
								reader.read(buffer, 0, 2);
								blockOffset += 2;
								tx3gData.textBox[j] = BufferUtils.byteArrayToInt(buffer, 0, 2);
							}
							// default text style
							reader.read(buffer, 0, 2);
							blockOffset += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(buffer, 0, 2);
	
							reader.read(buffer, 0, 2);
							blockOffset += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(buffer, 0, 2);
	
							reader.read(buffer, 0, 2);
							blockOffset += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(buffer, 0, 2);
	
							reader.read(buffer, 0, 1);
							blockOffset += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(buffer, 0, 1);
	
							reader.read(buffer, 0, 1);
							blockOffset += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(buffer, 0, 1);
	
							reader.read(buffer, 0, 4);
							blockOffset += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(buffer, 0, 4);
	
							// The font table is read only when at least a full 8-byte child header
							// remains in the entry.
							if ((sampleSize - blockOffset) >= 8)
							{
								reader.read(buffer, 0, 4);
								blockOffset += 4;
								int font_size = BufferUtils.byteArrayToInt(buffer);
	
								reader.read(buffer, 0, 4);
								blockOffset += 4;
								String font_type = new String(buffer, Base64.lastIndexOf("", -13 - 51));
	
								// font table
								reader.read(buffer, 0, 2);
								blockOffset += 2;
								// Each font record is a 2-byte ID, a 1-byte name length and the
								// name bytes.
								int num_entries = BufferUtils.byteArrayToInt(buffer, 0, 2);
	
								for (int j = 0; j < num_entries; j++)
								{
									// A failing record is logged with the client ID, and the loop
									// moves on to the next record instead of aborting the entry.
									try
									{
										tx3gFont = new QTTX3GFont();
	
										reader.read(buffer, 0, 2);
										blockOffset += 2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(buffer, 0, 2);
	
										reader.read(buffer, 0, 1);
										blockOffset += 1;
										int name_size = BufferUtils.byteArrayToInt(buffer, 0, 1);
	
										byte[] name_bytes = new byte[name_size];
										reader.read(name_bytes, 0, name_size);
										tx3gFont.fontName = new String(name_bytes, Base64.lastIndexOf("", 24 - 17));
	
										// Keyed by font ID, so a repeated ID replaces the earlier
										// font.
										tx3gData.fonts.put(new Integer(tx3gFont.fontId), tx3gFont);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class)
										.error(FileChunk.split(271 / 39, "") + parseContext.getClientId() + Base64.lastIndexOf("", -62 - 30) + e.toString());
									}
								}
							}
							stblAtom.setTX3GData(tx3gData);
						}

						// For this media type the body holds fixed picture fields (frame width and
						// height, resolutions, frames per sample), and child atoms fill the rest
						// of the entry.
						if (mediaType.equals(Base64.lastIndexOf("", 781 / 233)))
						{
							reader.seek(reader.getFilePointer() + 24); // reserved: 6bytes, data reference index: 2bytes, version: 2bytes, revision: 2bytes, vendor: 4bytes, temporalQuality: 4bytes, spatialQuality: 4bytes
							blockOffset += 24;

							reader.read(buffer, 0, 2);
							blockOffset += 2;
							int frameWidth = BufferUtils.byteArrayToInt(buffer, 0, 2);

							reader.read(buffer, 0, 2);
							blockOffset += 2;
							int frameHeight = BufferUtils.byteArrayToInt(buffer, 0, 2);

							reader.read(buffer, 0, 4);
							blockOffset += 4;
							int horizontalResolution = BufferUtils.byteArrayToInt(buffer, 0, 4);
							// Resolutions are 16.16 fixed point, so 0x00480000 shifts to 72.
							horizontalResolution = horizontalResolution >> 16;
							reader.read(buffer, 0, 4);
							blockOffset += 4;
							int verticalResolution = BufferUtils.byteArrayToInt(buffer, 0, 4);
							verticalResolution = verticalResolution >> 16;
							reader.seek(reader.getFilePointer() + 4); // data size
							blockOffset += 4;

							reader.read(buffer, 0, 2);
							blockOffset += 2;

							int framesPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2);
							reader.seek(reader.getFilePointer() + 32); // compressor name (pascal string)
							blockOffset += 32;
							reader.seek(reader.getFilePointer() + 4); // depth: 2bytes, color table id: 2bytes
							blockOffset += 4;

							stblAtom.setFrameWidth(frameWidth);
							stblAtom.setFrameHeight(frameHeight);

							// The display size starts as the coded frame size and is replaced
							// below when the decoded AVC configuration gives both dimensions.
							stblAtom.setDisplayWidth(frameWidth);
							stblAtom.setDisplayHeight(frameHeight);
							stblAtom.setHorizontalResolution(horizontalResolution);
							stblAtom.setVerticalResolution(verticalResolution);
							stblAtom.setFramesPerSample(framesPerSample);

							int stdAtomCount = 0;
							for (;;)
							{
								// Stops when fewer than 8 bytes remain, the size of a child
								// header.
								if ((sampleSize - blockOffset) < 8)
									break;
								reader.read(buffer, 0, 4);
								blockOffset += 4;
								int stdAtomSize = BufferUtils.byteArrayToInt(buffer);
								reader.read(buffer, 0, 4);
								blockOffset += 4;
								String type = new String(buffer, Base64.lastIndexOf("", -56 - 25));

								long tmpPos = reader.getFilePointer();
								
								// sanity check
								if (++stdAtomCount == 100)
								{
									// Logged once, on the hundredth child, without stopping the
									// loop.
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf("", 521 / 147) + reader.getPath()
													+ FileChunk.split(1255 / 213, "") + type + "" + stdAtomCount + FileChunk.split(-15 - 21, "") + mediaType);
								}

								if (type.equals(FileChunk.split(43 * 11, "")))
								{
									// The child must fit inside the sample table payload before
									// its body is allocated.
									if (stdAtomSize < 0 || stdAtomSize > atomhdr.getDataSize())
										throw new Exception(Base64.lastIndexOf("", 7 * 11) + type + FileChunk.split(983 / 163, "") + stdAtomSize + "" + atomhdr.getDataSize());

									int headerSize = stdAtomSize - 8;
									byte[] buferCurrentBlock = new byte[headerSize];
									reader.read(buferCurrentBlock, 0, headerSize);

									// After the whole body is buffered, rewinds to read bytes 1 to
									// 3 of it as the profile, profile compatibility and level.
									reader.seek(tmpPos + 1);
									reader.read(buffer, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(buffer, 0, 1);
									reader.read(buffer, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(buffer, 0, 1);
									reader.read(buffer, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(buffer, 0, 1);

									avccData = new AVCCData();
									avccData.setAvccBytes(buferCurrentBlock);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);

									try
									{
										if (buferCurrentBlock != null)
										{
											// Frame rate and display size are taken from the
											// decoded configuration only when they are positive. A
											// decoding failure is ignored and leaves the earlier
											// values in place.
											H264CodecConfigInfo decconfig = H264Utils.decodeAVCC(buferCurrentBlock, 0);
											if (decconfig != null)
											{
												if (decconfig.frameRate > 0)
												{
													stblAtom.setFrameRate(decconfig.frameRate);
												}
												if (decconfig.displayWidth > 0 && decconfig.displayHeight > 0)
												{
													stblAtom.setDisplayWidth(decconfig.displayWidth);
													stblAtom.setDisplayHeight(decconfig.displayHeight);
												}
											}
										}
									}
									catch (Exception ignore)
									{}
								}
								else if (type.equals(Base64.lastIndexOf("", 56 - 35)))
								{
									// The child's start is given as 8 bytes before the current
									// position, where its header begins, so parseAtomsinf sees the
									// same size and an 8-byte header.
									stblAtom.setSinfAtom(parseAtomsinf(reader, new QTAtom(type, reader.getFilePointer() - 8L, stdAtomSize, 8L), mediaType, parseContext));
								}
								
								// Jumps to the child's end from its payload start, however much
								// the branch consumed.
								reader.seek(tmpPos + stdAtomSize - 8);
								blockOffset += (stdAtomSize - 8);

								// A child size of 8 or less would not move the loop forward, so it
								// is logged and the child scan ends.
								if (stdAtomSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.split(21 + 62, "") + reader.getPath()
													+ FileChunk.split(40 + 72, "") + mediaType + "" + type);
									break;
								}
							}
						}
						else if (mediaType.equals(FileChunk.split(-52 - 60, "")))
						{
							// For this media type the body holds a version at byte 8, and that
							// version decides how many extension bytes follow the fixed sound
							// fields.
							reader.seek(reader.getFilePointer() + 8); // reserved: 6bytes, data reference index: 2bytes
							blockOffset += 8;

							reader.read(buffer, 0, 2); // version
							blockOffset += 2;
							int soundVersion = BufferUtils.byteArrayToInt(buffer, 0, 2);

							reader.seek(reader.getFilePointer() + 6); // revision: 2bytes, vendor: 4bytes
							blockOffset += 6;

							reader.read(buffer, 0, 2); // channel counts
							blockOffset += 2;
							int channelCount = BufferUtils.byteArrayToInt(buffer, 0, 2);

							reader.read(buffer, 0, 2); // sample size
							blockOffset += 2;
							BufferUtils.byteArrayToInt(buffer, 0, 2);

							reader.read(buffer, 0, 2); // compressor id
							blockOffset += 2;
							BufferUtils.byteArrayToInt(buffer, 0, 2);

							reader.read(buffer, 0, 2); // packet size
							blockOffset += 2;
							BufferUtils.byteArrayToInt(buffer, 0, 2);

							reader.read(buffer, 0, 4);
							blockOffset += 4;
							// The 4-byte rate field is stored as read, without shifting.
							int sampleRate = BufferUtils.byteArrayToInt(buffer, 0, 4);

							// Version 1 adds 16 bytes, which are skipped.
							if (soundVersion == 1)
							{
								reader.seek(reader.getFilePointer() + 16);
								blockOffset += 16;
							}
							else if (soundVersion == 2)
							{
								// Version 2 adds a 36-byte extension: 4 bytes skipped, an 8-byte
								// double that is discarded, a 4-byte channel count that replaces
								// the earlier one, and the remaining 20 bytes (36 - 16) skipped.
								int extOffset = 0;
								int extSize = 36;
								reader.seek(reader.getFilePointer() + 4);
								extOffset += 4;
								blockOffset += 4;

								reader.read(longbuffer, 0, 8);
								extOffset += 8;
								blockOffset += 8;
								Double.longBitsToDouble(BufferUtils.byteArrayToLong(longbuffer, 0, 8));

								reader.read(buffer, 0, 4);
								extOffset += 4;
								blockOffset += 4;
								channelCount = BufferUtils.byteArrayToInt(buffer, 0, 4);

								reader.seek(reader.getFilePointer() + extSize - extOffset);
								blockOffset += (extSize - extOffset);
							}

							stblAtom.setAudioChannels(channelCount);
							stblAtom.setSampleRate(sampleRate);

							int stdAtomCount = 0;
							for (;;)
							{
								if ((sampleSize - blockOffset) < 8)
									break;
								reader.read(buffer, 0, 4);
								blockOffset += 4;
								int stdAtomSize = BufferUtils.byteArrayToInt(buffer);
								reader.read(buffer, 0, 4);
								blockOffset += 4;
								String type = new String(buffer, FileChunk.split(927 / 193, ""));

								long tmpPos = reader.getFilePointer();

								// sanity check
								if (++stdAtomCount == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.split(24 - 12, "") + reader.getPath()
													+ Base64.lastIndexOf("", 59 - 11) + type + "" + stdAtomCount + Base64.lastIndexOf("", 807 / 231) + mediaType);
								}

								// The ESDS data is read directly when it is a child of the entry,
								// or looked for one level deeper inside a wrapper child.
								if (type.equals(Base64.lastIndexOf("", 84 + 63)))
								{
									esdsData = MP4Utils.readESDSData(reader);
								}
								else if (type.equals(FileChunk.split(1501 / 229, "")))
								{
									// look for the descriptor among the child atoms
									int childOffset = 0;
									for (;;)
									{
										// Uses the same 8-byte minimum and size-driven stepping as
										// the outer child loop.
										if (stdAtomSize - childOffset < 8)
											break;
										reader.read(buffer, 0, 4);
										childOffset += 4;
										int childAtomSize = BufferUtils.byteArrayToInt(buffer);
										reader.read(buffer, 0, 4);
										childOffset += 4;
										String childType = new String(buffer, FileChunk.split(608 / 142, ""));

										long childPos = reader.getFilePointer();
										if (childType.equals(FileChunk.split(51 - 15, "")))
										{
											esdsData = MP4Utils.readESDSData(reader);
										}

										reader.seek(childPos + childAtomSize - 8);
										childOffset += (childAtomSize - 8);

										// A child size that does not move forward ends the search.
										if (childAtomSize - 8 <= 0)
											break;
									}
								}
								else if (type.equals(Base64.lastIndexOf("", -12 - 25)))
								{
									stblAtom.setSinfAtom(parseAtomsinf(reader, new QTAtom(type, reader.getFilePointer() - 8L, stdAtomSize, 8L), mediaType, parseContext));
								}

								reader.seek(tmpPos + stdAtomSize - 8);
								blockOffset += (stdAtomSize - 8);

								if (stdAtomSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf("", 59 - -1) + reader.getPath()
													+ FileChunk.split(49 * 31, "") + mediaType + "" + type);
									break;
								}
							}
						}
						
						// Added once per entry when mediaType matches, even when no matching child
						// was found in that entry; null is added in that case.
						if(mediaType.equals(Base64.lastIndexOf("", 56 - 27)))
							stblAtom.addAVCCData(avccData);
						
						if(mediaType.equals(Base64.lastIndexOf("", 45 + 31)))
							stblAtom.addESDSData(esdsData);
						
						// Moves to the next entry from this entry's body start; sampleSize
						// includes the 8-byte entry header.
						reader.seek(subDataOffset + sampleSize - 8);

						// An entry size of 8 or less would send the reader back over the same
						// bytes, so the description loop ends after logging.
						if (sampleSize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.lastIndexOf("", 51 * 33) + reader.getPath()
											+ Base64.lastIndexOf("", 15 * 23));
							break;
						}
					}

					reader.seek(filePointer);
					skipBytesLong(reader, atom.getDataSize());
				}
				else
				{
					skipBytesLong(reader, atom.getDataSize());
				}

				tmpsize = atom.getSize();
				if (tmpsize <= 0)
				{
					throw new Exception(Base64.lastIndexOf("", 238 / 54) + tmpsize);
				}
			}

			return stblAtom;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Parses a protection info atom into a QTAtomsinf. It builds a PlayReadyTrackInfo when either
	 * of two children supplies data: a short child read as a data type string, or a child whose
	 * first nested UUID child matches UUID_TRACKBOX and carries the algorithm ID, IV size and key
	 * ID. The track info is attached only if one of these was found. There is no try block here,
	 * so exceptions propagate directly.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader reader, QTAtom atomhdr, String mediaType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf sinfAtom = new QTAtomsinf(atomhdr);
		long dataSize = atomhdr.getDataSize();
		long pos = 0;
		byte[] buffer = new byte[4];

		PlayReadyTrackInfo trackInfo = null;
		
		while (pos < dataSize)
		{
			// Start of the child header. After any branch the reader returns here and skips the
			// child's full size.
			long pos2 = reader.getFilePointer();
			QTAtom atom = readAtomHeader(reader);
			if (atom == null)
				break;
			// Checked before dispatch, since pos advances by this size.
			if (atom.getSize() <= 0)
				throw new Exception(Base64.lastIndexOf("", 438 / 97) + atom.getSize());
			
			if (atom.isType(Base64.lastIndexOf("", 45 - 43)))
			{
				// Only payloads of at most 4 bytes, the buffer size, are read; larger ones are
				// left to the final skip.
				if(atom.getDataSize() <= 4)
				{
					reader.read(buffer, 0, (int) atom.getDataSize());
					String dataType = null;
					try
					{
						dataType = new String(buffer, 0, (int) atom.getDataSize());
					}
					catch(Exception ignore)
					{}
					if (dataType != null)
					{
						if(trackInfo == null)
						{
							trackInfo = new PlayReadyTrackInfo();
						}
						trackInfo.setDataType(dataType);
					}
				}
			}
			else if (atom.isType(FileChunk.split(31 * 29, "")))
			{
				// nothing to read from this atom
			}
			else if (atom.isType(FileChunk.split(7 * 31, "")))
			{
				// Only the first child of this atom is inspected; any siblings after it are
				// skipped along with their parent.
				QTAtom atom2 = readAtomHeader(reader);
				if (atom2 == null)
					break;
				
	            if (atom2.isType(FileChunk.split(887 / 129, "")))
	            {
	                byte[] reservedUUID = new byte[16];
					reader.read(reservedUUID, 0, 16);
	            
					// Skips the 4-byte version/flags word after the identifier.
					reader.read(buffer, 0, 4);
					
					if (Arrays.equals(UUID_TRACKBOX, reservedUUID))
					{
						reader.read(buffer, 0, 3);
						int algID = BufferUtils.byteArrayToInt(buffer, 0, 3);
						
						reader.read(buffer, 0, 1);
						int ivSize = BufferUtils.byteArrayToInt(buffer, 0, 1);
						
						byte[] keyId = new byte[16];
						reader.read(keyId, 0, keyId.length);
						
						if(trackInfo == null)
						{
							trackInfo = new PlayReadyTrackInfo();
						}
						
						trackInfo.setAlgorithmID(algID);
						trackInfo.setIvSize(ivSize);
						trackInfo.setKeyID(keyId);
					}
	            }
	        }
			// pos counts from the payload start. The reader moves to pos2 plus the child size,
			// which is the child's end.
			pos += atom.getSize();
			reader.seek(pos2);
			skipBytesLong(reader, atom.getSize());
		}

		if(trackInfo != null)
		{
			sinfAtom.setPlayReadyTrackInfo(trackInfo);
		}

		return sinfAtom;
	}
}
