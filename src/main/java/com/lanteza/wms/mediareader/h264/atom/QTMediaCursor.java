/*
 * Keeps a position inside one track's sample table and derives the current sample's decoding time,
 * size, file offset, composition offset and description from it. moveToSample rebuilds the stts,
 * stsc and ctts run positions by scanning from the start. moveNext advances them step by step, so
 * walking forward stays cheap, while movePrev goes through moveToSample. Time conversions use the
 * media timescale. The cursor is placed on sample 0 when it is built.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample table (ISO/IEC 14496-12): decoding time from stts, size from
 * stsz, chunk and sample description from stsc, file location from stco/co64, composition offset from ctts and
 * sync samples from stss. Sample numbers are 0 based.
 */
public class QTMediaCursor
{
	QTAtomtrak trak = null;
	/**
	 * Ticks per second used by the time conversions; stays 1000 when the media timescale is 0 or
	 * less.
	 */
	long timescale = 1000;
	IFastIntBuffer stts = null;
	IFastIntBuffer stsz = null;
	IFastIntBuffer stsc = null;
	IFastIntBuffer ctts = null;
	IFastLongBuffer stss = null;
	IFastLongBuffer stco = null;
	/**
	 * A nonzero value means every sample has this size and stsz is not read.
	 */
	long fixedSampleSize = 0;
	long sampleCount = 0;

	long sample = 0;
	boolean atEnd = false;

	/**
	 * Index of the stts run that holds the current sample, with the number and decoding time of
	 * that run's first sample.
	 */
	int sttsIndex = 0;
	long sttsFirstSample = 0;
	long sttsFirstTimecode = 0;

	/**
	 * stsc entry of the current chunk and the sample number where that entry's chunks begin; chunk
	 * is 0 based, unlike stsc first chunk numbers.
	 */
	int stscIndex = 0;
	long stscFirstSample = 0;
	long chunk = 0;
	int sampleInChunk = 0;
	/**
	 * File offset of the current sample: the chunk offset plus the sizes of the earlier samples in
	 * that chunk.
	 */
	long fileLoc = 0;

	int cttsIndex = 0;
	long cttsFirstSample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();
		stts = stbl.getTimeToSample();
		stsz = stbl.getSampleSizes();
		stsc = stbl.getSampleToChunk();
		ctts = stbl.getCttsValues();
		stss = stbl.getSyncSamples();
		stco = stbl.getChunkOffsets();
		fixedSampleSize = stbl.getSampleSize();

		// The sample count comes from stsz when sizes vary, otherwise from the sum of the stts run
		// counts, read as unsigned through the 0xffffffffL mask.
		if (fixedSampleSize == 0 && stsz != null)
			sampleCount = stsz.getEntryCount();
		else if (stts != null)
		{
			for (int i = 0; i < stts.getEntryCount(); i++)
				sampleCount += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
		}
		// Without chunk offsets or a sample to chunk table no sample can be located, so the track
		// counts as empty and the cursor starts at end.
		if (stco == null || stsc == null)
			sampleCount = 0;
		moveToSample(0);
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return atEnd;
	}

	public void setAtEnd(boolean atEnd)
	{
		this.atEnd = atEnd;
	}

	public boolean isSampleValid(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < sampleCount;
	}

	private long sttsCount(int index)
	{
		return stts.get(index, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xffffffffL;
	}

	private long stscFirstChunk(int index)
	{
		// Past the last entry, the first chunk is one beyond the chunk count, so the final entry
		// spans up to the last chunk; with 12 chunks this returns 13.
		if (index >= stsc.getEntryCount())
			return stco.getEntryCount() + 1;
		return stsc.get(index, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) & 0xffffffffL;
	}

	private long stscSamplesPerChunk(int index)
	{
		return stsc.get(index, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK) & 0xffffffffL;
	}

	public long getSampleSize(long sampleNum)
	{
		if (fixedSampleSize != 0)
			return fixedSampleSize;
		return stsz.get((int)sampleNum, 0) & 0xffffffffL;
	}

	/**
	 * Positions the cursor on sampleNum; false (and at end) when there is no such sample.
	 */
	public boolean moveToSample(long sampleNum)
	{
		if (!isSampleValid(sampleNum))
		{
			sample = Math.max(0, sampleNum);
			atEnd = true;
			return false;
		}
		sample = sampleNum;
		atEnd = false;

		// Walks the stts runs until it reaches the one holding sampleNum. The last run is never
		// left. With runs (10 × 512) and (5 × 1024), sample 12 falls in run 1, whose first sample
		// is 10 and first timecode 5120.
		sttsIndex = 0;
		sttsFirstSample = 0;
		sttsFirstTimecode = 0;
		while (sttsIndex < stts.getEntryCount() - 1 && sttsFirstSample + sttsCount(sttsIndex) <= sampleNum)
		{
			sttsFirstTimecode += sttsCount(sttsIndex) * stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
			sttsFirstSample += sttsCount(sttsIndex);
			sttsIndex++;
		}

		stscIndex = 0;
		stscFirstSample = 0;
		while (stscIndex < stsc.getEntryCount() - 1)
		{
			long entrySamples = (stscFirstChunk(stscIndex + 1) - stscFirstChunk(stscIndex)) * stscSamplesPerChunk(stscIndex);
			if (stscFirstSample + entrySamples > sampleNum)
				break;
			stscFirstSample += entrySamples;
			stscIndex++;
		}
		// Samples per chunk is taken as at least 1, so an entry of 0 does not divide by zero.
		long spc = Math.max(1, stscSamplesPerChunk(stscIndex));
		// With an entry starting at chunk 3, 4 samples per chunk and stscFirstSample 8, sample 13
		// is 5 samples in: chunk 3 - 1 + 5 / 4 = 3 (0 based), and sample 1 within that chunk.
		chunk = stscFirstChunk(stscIndex) - 1 + (sampleNum - stscFirstSample) / spc;
		sampleInChunk = (int)((sampleNum - stscFirstSample) % spc);
		fileLoc = stco.get((int)chunk);
		for (long i = sampleNum - sampleInChunk; i < sampleNum; i++)
			fileLoc += getSampleSize(i);

		cttsIndex = 0;
		cttsFirstSample = 0;
		if (ctts != null)
		{
			while (cttsIndex < ctts.getEntryCount() - 1 && cttsFirstSample + (ctts.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL) <= sampleNum)
			{
				cttsFirstSample += ctts.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
				cttsIndex++;
			}
		}
		return true;
	}

	/**
	 * Moves to the next sample; false (and at end) after the last one.
	 */
	public boolean moveNext()
	{
		if (atEnd)
			return false;
		long next = sample + 1;
		// Stepping past the last sample leaves sample at sampleCount, one past the end.
		if (!isSampleValid(next))
		{
			sample = next;
			atEnd = true;
			return false;
		}

		if (sttsIndex < stts.getEntryCount() - 1 && next >= sttsFirstSample + sttsCount(sttsIndex))
		{
			sttsFirstTimecode += sttsCount(sttsIndex) * stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
			sttsFirstSample += sttsCount(sttsIndex);
			sttsIndex++;
		}

		// Within the same chunk the offset grows by the current sample's size; otherwise the next
		// chunk starts at its own stco offset.
		if (sampleInChunk + 1 < stscSamplesPerChunk(stscIndex))
		{
			fileLoc += getSampleSize(sample);
			sampleInChunk++;
		}
		else
		{
			chunk++;
			sampleInChunk = 0;
			// chunk is 0 based and stsc first chunks are 1 based, hence chunk + 1. Reaching the
			// next entry's first chunk moves stscIndex on and adds the finished entry's samples to
			// stscFirstSample.
			if (stscIndex < stsc.getEntryCount() - 1 && chunk + 1 >= stscFirstChunk(stscIndex + 1))
			{
				stscFirstSample += (stscFirstChunk(stscIndex + 1) - stscFirstChunk(stscIndex)) * stscSamplesPerChunk(stscIndex);
				stscIndex++;
			}
			fileLoc = stco.get((int)chunk);
		}

		if (ctts != null && cttsIndex < ctts.getEntryCount() - 1 && next >= cttsFirstSample + (ctts.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL))
		{
			cttsFirstSample += ctts.get(cttsIndex, QTAtomstbl.CTTS_COUNT) & 0xffffffffL;
			cttsIndex++;
		}

		sample = next;
		return true;
	}

	/**
	 * Going back from sample 0 marks the cursor at end and returns false; any other step back
	 * repositions from scratch.
	 */
	public boolean movePrev()
	{
		if (sample <= 0)
		{
			atEnd = true;
			return false;
		}
		return moveToSample(sample - 1);
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		// Returns 0 at end, so a read past the last sample gets no bytes.
		return atEnd ? 0 : getSampleSize(sample);
	}

	public long getTimecode()
	{
		// The run's start time plus the offset within the run times the run's duration. With a run
		// starting at sample 10 and timecode 5120 and a duration of 1024, sample 12 is at 7168.
		return sttsFirstTimecode + (sample - sttsFirstSample) * stts.get(sttsIndex, QTAtomstbl.TIMETOSAMPLE_DURATION);
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	public long getCTTS()
	{
		if (ctts == null || ctts.getEntryCount() <= 0)
			return 0;
		return ctts.get(cttsIndex, QTAtomstbl.CTTS_DURATION);
	}

	public long getSampleDesc()
	{
		long sdi = stsc.get(stscIndex, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) & 0xffffffffL;
		// Turns the 1 based description index into a 0 based one, and maps 0 to 0.
		return sdi > 0 ? sdi - 1 : 0;
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(sample);
	}

	public boolean isKeyFrame(long sampleNum)
	{
		if (stss == null)
			return true;
		int index = stss.search(sampleNum + 1);
		return index >= 0 && stss.get(index) == sampleNum + 1;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Integer arithmetic truncates: 1500 ms at timescale 90000 gives 135000, and
		// timecodeToTimeMillis(1) at that timescale gives 0.
		return (timeMillis * timescale) / 1000;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		return (timecode * 1000) / timescale;
	}

	public long sampleToTimecode(long sampleNum)
	{
		long first = 0;
		long timecode = 0;
		for (int i = 0; i < stts.getEntryCount(); i++)
		{
			long count = sttsCount(i);
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			// The last run reaches past its count, so sample numbers beyond the table are
			// extrapolated with its duration.
			if (sampleNum < first + count || i == stts.getEntryCount() - 1)
				return timecode + (sampleNum - first) * duration;
			first += count;
			timecode += count * duration;
		}
		return 0;
	}

	/**
	 * The last sample that starts at or before timecode.
	 */
	public long timecodeToSample(long timecode)
	{
		if (sampleCount <= 0)
			return -1;
		long first = 0;
		long start = 0;
		for (int i = 0; i < stts.getEntryCount(); i++)
		{
			long count = sttsCount(i);
			long duration = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
			// Within the matching run the sample is (timecode - run start) / duration, clamped to
			// the last sample. With runs (10 × 512) and (5 × 1024), timecode 6000 gives 10 + 880 /
			// 1024 = 10. A run duration of 0 gives the run's first sample.
			if (timecode < start + count * duration || i == stts.getEntryCount() - 1)
			{
				long sampleNum = first + (duration > 0 ? Math.max(0, timecode - start) / duration : 0);
				return Math.min(sampleNum, sampleCount - 1);
			}
			first += count;
			start += count * duration;
		}
		return sampleCount - 1;
	}

	public int getKeyFrameCount()
	{
		return stss == null ? (int)sampleCount : stss.getEntryCount();
	}

	public long getKeyFrameSample(int index)
	{
		return stss == null ? index : stss.get(index) - 1;
	}

	/**
	 * Key frame near sampleNum: 1 the one at or before, 2 the one at or after, 3 the nearest.
	 */
	public long findKeySample(long sampleNum, int style)
	{
		if (!isSampleValid(sampleNum))
			return -1;
		if (stss == null)
			return sampleNum;
		int index = stss.search(sampleNum + 1);
		long before = index >= 0 ? stss.get(index) - 1 : -1;
		long after = (index + 1 < stss.getEntryCount()) ? stss.get(index + 1) - 1 : -1;
		if (before == sampleNum)
			return before;
		switch (style)
		{
		case 1:
			return before >= 0 ? before : after;
		case 2:
			return after >= 0 ? after : before;
		default:
			if (before < 0)
				return after;
			if (after < 0)
				return before;
			// Ties go to the earlier key frame: with key frames at 10 and 20, sampleNum 15 gives
			// 10.
			return (sampleNum - before <= after - sampleNum) ? before : after;
		}
	}

	public long getTotalTrackSize()
	{
		if (fixedSampleSize != 0)
			return fixedSampleSize * sampleCount;
		long total = 0;
		for (long i = 0; i < sampleCount; i++)
			total += getSampleSize(i);
		return total;
	}
}
