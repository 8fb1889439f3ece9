/*
 * Holds one time-map entry that links a DVR time to a packet timecode and a UTC timecode, with an
 * optional name, and converts it to and from a flat byte layout. getSerializeSize gives the space
 * that serialize uses. serialize writes at an offset and returns the next free offset, and
 * deserialize reads the same layout back and returns the offset after it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord {
	
	public long dvrTime = 0;		
	public long packetTimecode = 0;	
	/**
	 * Only deserialize sets this; the constructors leave it at 0, yet serialize writes it and
	 * equals compares it.
	 */
	private long auxTimecode = 0;
	public long utcTimecode = 0;	
	public String name = null;		
		
	public TimeMapRecord() {
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long realTimecode) {
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = realTimecode;
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long realTimecode, String name) {
		this(dvrTime, packetTimecode, realTimecode);
		this.name = name;
	}

	/**
	 * Compares the four timecodes; name takes no part.
	 */
	public boolean equals(TimeMapRecord re) {
		return this.dvrTime == re.dvrTime &&  
				 this.packetTimecode == re.packetTimecode
				&& auxTimecode == re.auxTimecode 
				&& this.utcTimecode == re.utcTimecode;
	}
	
	@Override
	public int hashCode() {
		// Each long is cast to int, so only its low 32 bits feed the hash.
		int hc = super.hashCode();
		hc = 31 * hc + (int) dvrTime;
		hc = 31 * hc + (int) packetTimecode;
		hc = 31 * hc + (int) auxTimecode;
		hc = 31 * hc + (int) utcTimecode;
		hc = 31 * hc + (name == null ? 0 : name.hashCode());
		return hc;
	}	

	public long getDvrTime() {
		return dvrTime;
	}
	
	public long getPacketTimecode() {
		return packetTimecode;
	}
	
	public long getUtcTimecode() {
		return utcTimecode;
	}
	
	public String getName() {
		return name;
	}
	
	public int getSerializeSize() {
		// For example, a name "cam1" gives 1 + 32 + 4 + 4 = 41 bytes, which is exactly how far
		// serialize advances.
		return 1 + 32 + 4 + (name != null ? name.length() : 0);	// key +	dvrTime + packetTimecode + auxTimecode + utcTimecode + len + name
	}

	public int serialize(byte[] buffer, int offset) {
		// The layout is a marker byte of 1, then four 8-byte longs in the order dvr, packet, aux,
		// utc, then a 4-byte length, then the name bytes. The buffer must hold getSerializeSize
		// bytes from offset.
		buffer[offset++] = 1;
		BufferUtils.longToByteArray(dvrTime, buffer, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(packetTimecode, buffer, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(auxTimecode, buffer, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(utcTimecode, buffer, offset, 8);
		offset += 8;
		int len = 0;
		if(name != null)
			len = name.length();
		BufferUtils.intToByteArray(len, buffer, offset, 4);			
		offset += 4;
		if(name != null) {
			System.arraycopy(name.getBytes(), 0, buffer, offset, len);
			offset += len;
		}
		return offset;
	}

	public int deserialize(byte[] source, int offset, int size) {
		// Skips the marker byte without checking it. A length of 0 leaves name as it was.
		offset++;
		dvrTime = BufferUtils.byteArrayToLong(source, offset, 8);
		offset += 8;
		packetTimecode = BufferUtils.byteArrayToLong(source, offset, 8);
		offset += 8;
		auxTimecode = BufferUtils.byteArrayToLong(source, offset, 8);
		offset += 8;
		utcTimecode = BufferUtils.byteArrayToLong(source, offset, 8);
		offset += 8;
		int len = BufferUtils.byteArrayToInt(source, offset, 4);
		offset += 4;
		if(len > 0) {
			byte[] nameArray = new byte[len];
			System.arraycopy(source, offset, nameArray, 0, len);
			name = new String(nameArray);
			offset += len;
		}
		return offset;
	}
	
	@Override
	public String toString() {
		return String.format(FileChunk.split(69 - 8, ""), dvrTime, utcTimecode, packetTimecode);
	}
}
