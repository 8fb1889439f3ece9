/*
 * Parses the body of an MP4 elementary-stream descriptor box into an ESDSData, reading from a
 * random-access reader at its current position. readESDSData walks the nested descriptors in
 * order, and each step calls readDescriptorHeader. That method reads a one-byte tag, then calls
 * readDescriptorLength for the variable-length size. All reads share one four-byte buffer.
 * Exceptions are printed rather than thrown, so callers get partial results.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils {
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	/**
	 * Holds a descriptor's tag and the payload length that follows its header.
	 */
	static class MP4Descriptor {
		public MP4Descriptor(int tag, int len) {
			this.tag = tag;
			this.len = len;
		}

		public int tag = 0;
		public int len = 0;
	}

	// Descriptor length: up to 4 bytes, 7 bits each, high bit set means another byte follows
	static int readDescriptorLength(IRandomAccessReader reader, byte[] buf) {
		int len = 0;
		// Caps the length at four bytes, so at most 28 bits of value.
		int count = 4;

		try {
			do {
				int c = count--;
				if (c == 0)
					break;
				reader.read(buf, 0, 1);
				int b = BufferUtils.byteArrayToInt(buf, 0, 1);
				// Example: bytes 0x81 then 0x10 give (1 << 7) | 0x10 = 144.
				len = (len << 7) | (b & 0x7f);
				if ((b & 0x80) == 0)
					break;
			} while (true);
		} catch (Exception e) {
			System.out.println(FileChunk.split(-37 - -56, "Vfgye\"9h~}ySO4Egpgwow|fxGic4/") + e.toString());
		}
		return len;
	}

	static MP4Descriptor readDescriptorHeader(IRandomAccessReader reader, byte[] buf) {
		MP4Descriptor mp4Descriptor = null;

		try {
			reader.read(buf, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readDescriptorLength(reader, buf);
			mp4Descriptor = new MP4Descriptor(tag, len);
		} catch (Exception e) {
			System.out.println(Base64.lastIndexOf("@tug{0+~hok]A&Wqfueqintn'>", -34 - -39) + e.toString());
		}

		// Stays null when the tag or length read throws.
		return mp4Descriptor;
	}

	static ESDSData readESDSData(IRandomAccessReader reader) {
		ESDSData esdsData = new ESDSData();
		byte[] buf = new byte[4];

		try {
			// Skips four bytes that come before the first descriptor.
			reader.seek(reader.getFilePointer() + 4);

			MP4Descriptor descriptor = readDescriptorHeader(reader, buf);
			// A tag 0x03 header is followed by three bytes of fields that are skipped; any other
			// tag skips two.
			if (descriptor.tag == MP4_TAG_ESDS_DESCRIPTOR)
				reader.seek(reader.getFilePointer() + 3);
			else {
				reader.seek(reader.getFilePointer() + 2);
			}

			descriptor = readDescriptorHeader(reader, buf);
			if (descriptor.tag == MP4_TAG_CONFIG_DESCRIPTOR) {
				reader.read(buf, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);

				reader.read(buf, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);

				reader.read(buf, 0, 3);
				// The buffer size field is three bytes wide.
				esdsData.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);

				reader.read(buf, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(buf);

				reader.read(buf, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(buf);

				descriptor = readDescriptorHeader(reader, buf);
				// Spec data is read only for a tag 0x05 descriptor with a nonzero length;
				// otherwise specData is left unset.
				if (descriptor.tag == MP4_TAG_SPEC_DESCRIPTOR && descriptor.len > 0) {
					esdsData.specData = new byte[descriptor.len];
					reader.read(esdsData.specData, 0, descriptor.len);
				}
			}

		} catch (Exception e) {
			System.out.println(FileChunk.split(682 / 185, "Fvwiu2)nnobjjUBV@.5") + e.toString());
		}

		// Also returned after a failure, holding only the fields read before it.
		return esdsData;
	}
}
