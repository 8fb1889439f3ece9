/*
 * Represents one track of a QuickTime/MP4 file, holding its track header, media and user-data
 * child atoms through setters and answering track-level questions such as media kind, id and
 * language from them. It also keeps PlayReady per-sample encryption records. addPlayReadyIndex
 * registers index entries keyed by sample number, and getPlayReadySampleInfo seeks through the
 * file with a caller-supplied reader to return the IV and subsample layout of one sample. A cursor
 * of three fields remembers the next record after each lookup, so calls for consecutive samples
 * read straight on without searching the map again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	private QTAtommdia mdiaAtom=null;
	private QTAtomudta udtaAtom=null;
	private QTAtomtkhd tkhdAtom = null;
	private TreeMap<Long, PlayReadySampleIndex> playReadySampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();//sample time mapped to PlayReadySampleIndex
	private int trackId = 0;
	private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	/**
	 * Cursor over the PlayReady records: the sample number and file position of the next record to
	 * read, and the index entry it lies in. The values -1, -1 and null mean there is no cursor, as
	 * set by resetCurrentSample.
	 */
	private long currentSampleIndex = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;

	public QTAtomtrak(String type, long filepos, long size, long sizepos)
	{
		super(type, filepos, size, sizepos);
	}

	/**
	 * Copies type, offset, size and header size from an already parsed generic atom, with the
	 * header size going into the constructor's sizepos slot.
	 */
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.getType(), atom.getOffset(), atom.getSize(), atom.getHeaderSize());
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		this.editListEntries.add(editListEntry);
	}

	/**
	 * Falls back to a fixed string when no media atom is set, so isVideo and isAudio still get a
	 * non-null string to compare.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return FileChunk.split(-28 - 6, "");
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Taken from the track header atom; -1 when none is set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	/**
	 * The key is the number of the first sample the entry describes. A second entry with the same
	 * key replaces the first, and the map is recreated if it is null.
	 */
	public void addPlayReadyIndex(long sampleTime, PlayReadySampleIndex sampleIndex)
	{
		if (playReadySampleIndexes == null)
			playReadySampleIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadySampleIndexes.put(new Long(sampleTime), sampleIndex);
	}
	
	/**
	 * Drops the cursor so the next lookup searches the map again.
	 */
	private final void resetCurrentSample()
	{
		currentSampleIndex = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	/**
	 * True only when at least one index entry has been added.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if (playReadySampleIndexes == null)
			return false;
		if (playReadySampleIndexes.size() <= 0)
			return false;
		return true;
	}

	/**
	 * Returns the IV of the given sample and, when flag 0x02 is set, its subsample clear and
	 * encrypted byte counts. It returns null when there are no entries or the sample can't be
	 * reached. Errors are logged, not thrown, and the reader is left positioned after the record
	 * it read.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader readerBuf, long sampleTime)
	{
		PlayReadySampleInfo playReadySampleInfo = null;
		if (playReadySampleIndexes == null)
			return null;

		if (playReadySampleIndexes.size() <= 0)
			return null;

		PlayReadySampleIndex playReadySampleIndex = null;

		try
		{
			// Scratch buffer reused for the 2- and 4-byte count fields.
			byte[] intBuf = new byte[4];

			// A call for the sample the cursor points at skips the search and walk, so in-order
			// requests after the first read on directly.
			if (sampleTime != currentSampleIndex)
			{
				long indexSampleTime;
				// Holds entries with keys at or above sampleTime; only an exact match on the first
				// of them is used here.
				SortedMap<Long, PlayReadySampleIndex> headMap = playReadySampleIndexes.tailMap(sampleTime);

				if (headMap.size() > 0 && headMap.firstKey() == sampleTime)
				{
					indexSampleTime = headMap.firstKey();
					playReadySampleIndex = (PlayReadySampleIndex)headMap.get(headMap.firstKey());
				} 
				else
				{
					// Otherwise the nearest entry starting before the sample is used. For example,
					// keys 0, 100 and 200 with sampleTime 150 pick 100 and walk 50 records
					// forward.
					headMap = playReadySampleIndexes.headMap(sampleTime);
					if (headMap.size() > 0)
					{
						indexSampleTime = headMap.lastKey();
						playReadySampleIndex = (PlayReadySampleIndex)headMap.get(headMap.lastKey());
					}
					else
					{
						// When every key is above sampleTime, the first entry is taken. The walk
						// below then can't reach the sample, runs to the end of that entry's
						// range, and the call ends in the warning path.
						indexSampleTime = playReadySampleIndexes.firstKey();
						playReadySampleIndex = (PlayReadySampleIndex)playReadySampleIndexes.get(playReadySampleIndexes.firstKey());
					}
				}
				
				if (playReadySampleIndex != null)
				{
					currentSampleIndex = indexSampleTime;
					currentIndex = playReadySampleIndex;
					currentFilePos = currentIndex.getFilePos();
				
					int sampleFlags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
				
					readerBuf.seek(currentFilePos);

					// walk forward sample by sample from the index entry to the requested sample
					long offset = 0;
					// Each record is ivSize bytes of IV, followed, when flag 0x02 is set, by a
					// 2-byte subsample count and 6 bytes per subsample (2 clear plus 4 encrypted).
					// For example, ivSize 8 with 3 subsamples gives 8+2+18 = 28 bytes for that
					// record.
					while (currentSampleIndex != sampleTime)
					{
						offset += ivSize;
						// Seeks past the IV to read this record's count field.
						readerBuf.seek(currentFilePos+offset);
					
						if ((sampleFlags & 0x02) == 0x02)
						{
							readerBuf.read(intBuf, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(intBuf, 0, 2);
						
							offset += (2+(6*subSampleCount)); 
						}
					
						readerBuf.seek(currentFilePos+offset);
						
						// Stops at the end of the entry's byte range, filePos + size.
						// currentSampleIndex then stays short of sampleTime, and the request is
						// reported as not found.
						if (readerBuf.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
						{
							break;
						}
					
						currentSampleIndex++;
					}
				
					// Moves the cursor to the start of the record the walk reached.
					currentFilePos += offset;
				}
			}
		
			if (sampleTime == currentSampleIndex)
			{
				playReadySampleInfo = new PlayReadySampleInfo();
				playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentIndex.getIvSize();
				playReadySampleInfo.keyID = currentIndex.getKeyID();
	
				// The IV length comes from the index entry, so all records under one entry share
				// it.
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
			
				readerBuf.seek(currentFilePos);
				readerBuf.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);
				int sampleFlags = currentIndex.getFlags();
				if ((sampleFlags & 0x02) == 0x02)
				{
					readerBuf.read(intBuf, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(intBuf, 0, 2);
					if (subSampleCount > 0)
					{
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0;i<playReadySampleInfo.subSample.length;i++)
						{
							playReadySampleInfo.subSample[i]= new PlayReadySubSampleInfo();
							
							readerBuf.read(intBuf, 0, 2);
							playReadySampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(intBuf, 0, 2);
							
							readerBuf.read(intBuf, 0, 4);
							playReadySampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(intBuf, 0, 4);				
						}
					}
				}
			
				// Advances the cursor past this record so a call for sampleTime + 1 reads on
				// directly. Once the entry's range is used up, the cursor is dropped and the next
				// call searches again.
				if (readerBuf.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize())
				{
					resetCurrentSample();
				}
				else
				{
					currentFilePos = readerBuf.getFilePointer();
					currentSampleIndex++;
				}
			}
			else
			{
				// The sample couldn't be reached from the chosen entry. Dropping the cursor makes
				// the next call start a fresh search.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.lastIndexOf("", 31 * 47)+sampleTime+FileChunk.split(720 / 191, ""));
				resetCurrentSample();
			}
		}
		catch(Exception e)
		{
			// Any I/O or parsing error is logged, and playReadySampleInfo is returned as it
			// stands.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(FileChunk.split(109 + 16, "")+e.toString());
			e.printStackTrace();
		}

		return playReadySampleInfo;
	}

	/**
	 * Looked up by getLanguageStr with the media atom's language value when that value is 0x8a or
	 * less and within the table.
	 */
	static String languageCodes[] = {FileChunk.split(29 * 31, ""), FileChunk.split(1468 / 240, ""),
		Base64.lastIndexOf("", 450 / 138), Base64.lastIndexOf("", 51 - 27),
		Base64.lastIndexOf("", 95 + 120), Base64.lastIndexOf("", 61 * 23), Base64.lastIndexOf("", 73 - 6),
		Base64.lastIndexOf("", 57 * 39), FileChunk.split(1048 / 242, ""),
		FileChunk.split(1175 / 190, ""), FileChunk.split(35 * 49, ""), Base64.lastIndexOf("", -26 - 11),
		FileChunk.split(59 * 43, ""), FileChunk.split(-40 + 81, ""), Base64.lastIndexOf("", 7 * 55),
		FileChunk.split(5 * 53, ""), FileChunk.split(14 - -32, ""), Base64.lastIndexOf("", 730 / 171),
		Base64.lastIndexOf("", 818 / 228), FileChunk.split(47 - -43, ""), FileChunk.split(31 + 120, ""),
		Base64.lastIndexOf("", 187 / 35), Base64.lastIndexOf("", 864 / 144),
		Base64.lastIndexOf("", 185 / 54), FileChunk.split(68 + 55, ""), Base64.lastIndexOf("", 71 - 6),
		Base64.lastIndexOf("", 686 / 160), Base64.lastIndexOf("", 31 + 56),
		Base64.lastIndexOf("", 50 + 57), "", FileChunk.split(45 * 43, ""), "",
		Base64.lastIndexOf("", 483 / 72), FileChunk.split(19 * 35, ""), "",
		Base64.lastIndexOf("", 55 * 19), Base64.lastIndexOf("", 27 - -7), FileChunk.split(211 / 40, ""),
		Base64.lastIndexOf("", 39 * 53), Base64.lastIndexOf("", 43 - 19), Base64.lastIndexOf("", -29 - 29),
		FileChunk.split(55 * 53, ""), Base64.lastIndexOf("", 541 / 177), Base64.lastIndexOf("", 97 - 61),
		FileChunk.split(113 + 65, ""), FileChunk.split(-60 - 20, ""), Base64.lastIndexOf("", 1418 / 211),
		Base64.lastIndexOf("", 5 * 41), FileChunk.split(39 * 39, ""), FileChunk.split(21 - -44, ""),
		Base64.lastIndexOf("", 403 / 67), FileChunk.split(15 * 55, ""), FileChunk.split(3 * 43, ""),
		Base64.lastIndexOf("", 420 / 138), Base64.lastIndexOf("", 857 / 136),
		FileChunk.split(1344 / 237, ""), FileChunk.split(83 + 117, ""), Base64.lastIndexOf("", 674 / 143),
		"", FileChunk.split(1671 / 239, ""), FileChunk.split(45 - -51, ""),
		Base64.lastIndexOf("", -63 - 15), Base64.lastIndexOf("", 44 - -37),
		Base64.lastIndexOf("", 438 / 120), Base64.lastIndexOf("", 7 * 13),
		Base64.lastIndexOf("", 306 / 97), Base64.lastIndexOf("", -47 - -62),
		Base64.lastIndexOf("", 242 / 48), Base64.lastIndexOf("", 53 * 59), FileChunk.split(-38 - 63, ""),
		FileChunk.split(-60 - 8, ""), Base64.lastIndexOf("", 63 + 43), Base64.lastIndexOf("", 55 - 48),
		FileChunk.split(-30 - 55, ""), Base64.lastIndexOf("", 45 * 25), FileChunk.split(-48 - 34, ""), "",
		Base64.lastIndexOf("", 119 - 92), Base64.lastIndexOf("", 209 / 46),
		Base64.lastIndexOf("", 1078 / 234), Base64.lastIndexOf("", 22 - -10),
		Base64.lastIndexOf("", 33 * 61), Base64.lastIndexOf("", 72 + 17), FileChunk.split(37 * 29, ""),
		Base64.lastIndexOf("", 110 + 8), FileChunk.split(411 / 76, ""), Base64.lastIndexOf("", 15 * 9),
		Base64.lastIndexOf("", 33 * 53), Base64.lastIndexOf("", 115 / 32), Base64.lastIndexOf("", 63 + 86),
		"", Base64.lastIndexOf("", 226 / 47), "", FileChunk.split(19 * 57, ""),
		Base64.lastIndexOf("", -60 - 37), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", FileChunk.split(24 + 35, ""),
		FileChunk.split(53 * 47, ""), Base64.lastIndexOf("", 4 - -28), Base64.lastIndexOf("", 58 + 40),
		Base64.lastIndexOf("", 47 + 95), Base64.lastIndexOf("", 19 * 9),
		FileChunk.split(497 / 82, ""), Base64.lastIndexOf("", 51 * 27), Base64.lastIndexOf("", 774 / 138),
		FileChunk.split(-42 - -53, ""), FileChunk.split(59 + 126, "")};

	/**
	 * Requires a media atom to be set. Returns a table entry for small values and a three-letter
	 * code unpacked from the value for larger ones. Values past the table's end but not above 0x8a
	 * give an empty string.
	 */
	public String getLanguageStr()
	{
		String language = "";
		
		int lang = (int)getMdiaAtom().getLanguage();
		
		// values above the table are packed ISO-639-2/T codes, 5 bits per character
		if (lang > 0x8a)
		{
			byte[] longLanguage = new byte[3];
	
			// Fills from the last character back, taking 5 bits each time and adding 0x60 so 1..26
			// map to 'a'..'z'. For example, 0x15C7 gives 7 -> 'g', then 14 -> 'n', then 5 -> 'e',
			// which makes "eng".
			for (int i = 2; i >= 0; i--)
            {
		        longLanguage[i] = (byte)(0x60 + (lang  & 0x1F));	
		        lang >>= 5;
		    }
			language = new String(longLanguage);
		}
		else if (lang < QTAtomtrak.languageCodes.length)
		{
			language = QTAtomtrak.languageCodes[lang];
		}    	

		return language;
	}
}
