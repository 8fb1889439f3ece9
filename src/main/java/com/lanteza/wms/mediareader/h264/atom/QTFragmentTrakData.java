/*
 * Collects a track's per sample durations, sizes, sync samples and composition offsets, plus per
 * chunk sample counts and file offsets, as fragments are parsed. flush turns these into table
 * buffers on a QTAtomstbl. currentSample counts the samples seen so far. addChunk must come after
 * the addSampleSize calls for its samples, because it sums the last sampleCount sizes into
 * lastChunkSize, and QTAtommoof uses that value to place the next track's data. Chunk offsets are
 * added separately, so chunks and chunkOffsets must line up by index.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sample tables of one track collected from the track runs (trun) of all movie fragments. flush writes them into
 * the track's sample table (stbl) in the same layout as stts, stsz, stss, stsc, co64 and ctts.
 */
public class QTFragmentTrakData
{
	int trakId = 0;
	long currentSample = 0;
	List<Integer> durations = new ArrayList<Integer>();
	List<Integer> sizes = new ArrayList<Integer>();
	/**
	 * Stored as passed in; flush sorts them and writes each value plus 1.
	 */
	List<Long> syncSamples = new ArrayList<Long>();
	List<Integer> cttsOffsets = new ArrayList<Integer>();
	/**
	 * Each entry is {sample count, sample description index}.
	 */
	List<int[]> chunks = new ArrayList<int[]>();
	List<Long> chunkOffsets = new ArrayList<Long>();
	long lastChunkSize = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(new Integer(duration));
	}

	public void addSampleSize(int size)
	{
		sizes.add(new Integer(size));
	}

	public void addSyncSample(long sample)
	{
		syncSamples.add(new Long(sample));
	}

	public void addCTTS(int offset)
	{
		cttsOffsets.add(new Integer(offset));
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// A description index of 0 or below is stored as 1.
		chunks.add(new int[] {sampleCount, sampleDescriptionIndex <= 0 ? 1 : sampleDescriptionIndex});
		lastChunkSize = 0;
		// Sums the sizes of the last sampleCount samples added. With sizes 100, 200 and 300 and a
		// sampleCount of 2, the chunk is 500 bytes. A sampleCount larger than the number of sizes
		// is clamped so all sizes are summed.
		for (int i = Math.max(0, sizes.size() - sampleCount); i < sizes.size(); i++)
			lastChunkSize += sizes.get(i).intValue();
	}

	public void addChunkFileOffset(long offset)
	{
		chunkOffsets.add(new Long(offset));
	}

	public long getLastChunkSize()
	{
		return lastChunkSize;
	}

	/**
	 * Collapses runs of equal consecutive values into 8 byte (count, value) pairs, count first.
	 * The values 5, 5, 7 give the runs (2, 5) and (1, 7), which is 16 bytes. An empty list gives
	 * an empty array.
	 */
	private static byte[] runLength(List<Integer> values)
	{
		List<int[]> runs = new ArrayList<int[]>();
		for (Integer value : values)
		{
			int[] last = runs.size() > 0 ? runs.get(runs.size() - 1) : null;
			if (last != null && last[1] == value.intValue())
				last[0]++;
			else
				runs.add(new int[] {1, value.intValue()});
		}
		byte[] data = new byte[runs.size() * 8];
		for (int i = 0; i < runs.size(); i++)
		{
			BufferUtils.intToByteArray(runs.get(i)[0], data, i * 8, 4);
			BufferUtils.intToByteArray(runs.get(i)[1], data, i * 8 + 4, 4);
		}
		return data;
	}

	/**
	 * Wraps the bytes as a table whose entries are entrySize bytes long and made of 4 byte values.
	 */
	private static IFastIntBuffer intTable(byte[] data, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	/**
	 * The value size equals the entry size, so each entry holds a single long value.
	 */
	private static IFastLongBuffer longTable(byte[] data, int entrySize)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(entrySize);
		table.setData(data);
		return table;
	}

	public void flush(QTAtomstbl stbl)
	{
		// A track with no samples leaves the sample table untouched.
		if (sizes.size() <= 0)
			return;

		stbl.setTimeToSample(intTable(runLength(durations), 8));

		byte[] sizeData = new byte[sizes.size() * 4];
		for (int i = 0; i < sizes.size(); i++)
			BufferUtils.intToByteArray(sizes.get(i).intValue(), sizeData, i * 4, 4);
		// A sample size of 0 means sizes vary per sample and are read from the table set next.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(sizeData, 4));

		if (syncSamples.size() > 0)
		{
			// Sorting keeps the table ascending, because QTMediaCursor.findKeySample reads
			// neighbouring entries as the key frames before and after a sample.
			Collections.sort(syncSamples);
			byte[] syncData = new byte[syncSamples.size() * 4];
			for (int i = 0; i < syncSamples.size(); i++)
				BufferUtils.longToByteArray(syncSamples.get(i).longValue() + 1, syncData, i * 4, 4);
			stbl.setSyncSamples(longTable(syncData, 4));
		}

		// Builds stsc entries of {first chunk (1 based), samples per chunk, description index},
		// adding an entry only when a chunk differs from the previous entry. Chunks of 10, 10 and
		// 8 samples with the same description d give (1, 10, d) and (3, 8, d).
		List<int[]> stsc = new ArrayList<int[]>();
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			int[] last = stsc.size() > 0 ? stsc.get(stsc.size() - 1) : null;
			if (last == null || last[1] != chunk[0] || last[2] != chunk[1])
				stsc.add(new int[] {i + 1, chunk[0], chunk[1]});
		}
		byte[] stscData = new byte[stsc.size() * 12];
		for (int i = 0; i < stsc.size(); i++)
		{
			for (int j = 0; j < 3; j++)
				BufferUtils.intToByteArray(stsc.get(i)[j], stscData, i * 12 + j * 4, 4);
		}
		stbl.setSampleToChunk(intTable(stscData, 12));

		// Chunk offsets are written as 8 byte values, in the co64 layout.
		byte[] offsetData = new byte[chunkOffsets.size() * 8];
		for (int i = 0; i < chunkOffsets.size(); i++)
			BufferUtils.longToByteArray(chunkOffsets.get(i).longValue(), offsetData, i * 8, 8);
		stbl.setChunkOffsets(longTable(offsetData, 8));

		// ctts is set only when at least one offset is nonzero; if all offsets are zero, the table
		// keeps whatever it already held.
		boolean hasCtts = false;
		for (Integer offset : cttsOffsets)
			hasCtts |= offset.intValue() != 0;
		if (hasCtts)
			stbl.setCttsValues(intTable(runLength(cttsOffsets), 8));
	}
}
