/*
 * Checks an MPEG-TS byte string packet by packet and collects what a test needs from it. The
 * constructor walks the 188-byte packets once. It asserts sync bytes and per-PID continuity, and
 * parses PAT and PMT sections where they start, which fills pmtPid, videoPid, audioPid and
 * streamTypes. For every other PID it buffers the payload from one payload-unit start to the next
 * into the pes lists. The accessors then read PTS values and payloads from those PES packets;
 * firstPts, lastPts and firstPesPayload need at least one PES for the PID.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an MPEG-TS byte string (ISO/IEC 13818-1): checks the 188-byte packets and their continuity counters,
 * reads PAT and PMT, and gathers the PES packets of each elementary stream.
 */
class TSReader
{
	int pmtPid = -1;
	int videoPid = -1;
	int audioPid = -1;
	Map<Integer, Integer> streamTypes = new HashMap<Integer, Integer>();
	Map<Integer, List<byte[]>> pes = new HashMap<Integer, List<byte[]>>();

	TSReader(byte[] ts)
	{
		assertEquals("whole TS packets", 0, ts.length % 188);
		Map<Integer, ByteArrayOutputStream> open = new HashMap<Integer, ByteArrayOutputStream>();
		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals("sync byte at " + pos, 0x47, ts[pos] & 0xFF);
			boolean start = (ts[pos + 1] & 0x40) != 0;
			int pid = ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
			int afc = (ts[pos + 3] >> 4) & 3;
			int cc = ts[pos + 3] & 0xF;
			int payload = pos + 4;
			// An adaptation field (afc bit 2) is skipped by its length plus the length byte
			// itself, e.g. a length of 7 moves the payload from pos + 4 to pos + 12.
			if ((afc & 2) != 0)
				payload += 1 + (ts[pos + 4] & 0xFF);
			// Packets without payload are skipped before the continuity check, since the counter
			// only advances on packets that carry payload.
			if ((afc & 1) == 0)
				continue;
			// put returns the previous counter, so the first packet of a PID goes unchecked; the
			// step wraps mod 16, so 15 must be followed by 0.
			Integer last = counters.put(pid, cc);
			if (last != null)
				assertEquals("continuity counter of pid " + pid, (last + 1) & 0xF, cc);
			// pmtPid is only known once the PAT has been read, so a PMT packet is recognised only
			// if the PAT came earlier in the stream.
			if (pid == 0 || pid == pmtPid)
			{
				if (start)
					readTable(ts, payload + 1 + (ts[payload] & 0xFF), pid);
				continue;
			}
			if (start)
			{
				// A new start closes the PES collected so far for this PID; payload seen before a
				// PID's first start has no buffer and is dropped.
				ByteArrayOutputStream done = open.remove(pid);
				if (done != null)
					addPes(pid, done.toByteArray());
				open.put(pid, new ByteArrayOutputStream());
			}
			ByteArrayOutputStream out = open.get(pid);
			if (out != null)
				out.write(ts, payload, pos + 188 - payload);
		}
		// PES packets still open at the end are kept too, added across PIDs in HashMap order.
		for (Map.Entry<Integer, ByteArrayOutputStream> entry : open.entrySet())
			addPes(entry.getKey(), entry.getValue().toByteArray());
	}

	private void addPes(int pid, byte[] data)
	{
		assertTrue("PES start code", data.length > 9 && data[0] == 0 && data[1] == 0 && data[2] == 1);
		List<byte[]> list = pes.get(pid);
		if (list == null)
			pes.put(pid, list = new ArrayList<byte[]>());
		list.add(data);
	}

	private void readTable(byte[] ts, int pos, int pid)
	{
		int tableId = ts[pos] & 0xFF;
		int sectionLength = ((ts[pos + 1] & 0x0F) << 8) | (ts[pos + 2] & 0xFF);
		// end is where the 4-byte CRC begins, because section_length counts from after its own
		// field: 13 gives end = pos + 12 and a CRC over 12 bytes.
		int end = pos + 3 + sectionLength - 4;
		assertEquals("CRC-32 of table " + tableId, crc32(ts, pos, 3 + sectionLength - 4), readInt(ts, end));
		if (tableId == 0)
		{
			// Only the PMT PID of the first program entry is kept; it sits after the 8 header
			// bytes and that entry's 2-byte program number.
			pmtPid = ((ts[pos + 10] & 0x1F) << 8) | (ts[pos + 11] & 0xFF);
			return;
		}
		assertEquals(2, tableId);
		int programInfoLength = ((ts[pos + 10] & 0x0F) << 8) | (ts[pos + 11] & 0xFF);
		for (int i = pos + 12 + programInfoLength; i < end; )
		{
			int type = ts[i] & 0xFF;
			int esPid = ((ts[i + 1] & 0x1F) << 8) | (ts[i + 2] & 0xFF);
			streamTypes.put(esPid, type);
			if (type == 0x1B)
				videoPid = esPid;
			else if (type == 0x0F || type == 0x03)
				audioPid = esPid;
			// Each entry is 5 bytes plus its 12-bit ES_info_length; a later entry of the same kind
			// overwrites videoPid or audioPid.
			i += 5 + (((ts[i + 3] & 0x0F) << 8) | (ts[i + 4] & 0xFF));
		}
	}

	int streamType(int pid)
	{
		Integer type = streamTypes.get(pid);
		return type == null ? -1 : type;
	}

	int pesCount(int pid)
	{
		List<byte[]> list = pes.get(pid);
		return list == null ? 0 : list.size();
	}

	static long pts(byte[] p)
	{
		assertTrue("PTS present", (p[7] & 0x80) != 0);
		// The 33-bit PTS is spread over five bytes with marker bits dropped: 3 bits from p[9],
		// then 15 bits each from p[10..11] and p[12..13].
		return (((long)(p[9] >> 1) & 0x07) << 30) | ((p[10] & 0xFFL) << 22) | (((p[11] & 0xFFL) >> 1) << 15) | ((p[12] & 0xFFL) << 7) | ((p[13] & 0xFFL) >> 1);
	}

	long firstPts(int pid)
	{
		return pts(pes.get(pid).get(0));
	}

	long lastPts(int pid)
	{
		List<byte[]> list = pes.get(pid);
		return pts(list.get(list.size() - 1));
	}

	byte[] firstPesPayload(int pid)
	{
		byte[] p = pes.get(pid).get(0);
		// The fixed PES header is 9 bytes, followed by header data whose length is in p[8].
		int start = 9 + (p[8] & 0xFF);
		byte[] ret = new byte[p.length - start];
		System.arraycopy(p, start, ret, 0, ret.length);
		return ret;
	}

	static int readInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	// CRC-32/MPEG-2
	static int crc32(byte[] b, int off, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (b[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}
}
