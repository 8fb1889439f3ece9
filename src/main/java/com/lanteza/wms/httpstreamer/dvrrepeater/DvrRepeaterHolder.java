/*
 * Packs DVR repeater messages into byte frames and unpacks them. serialize writes a type byte, the
 * timecode, the sequence, the stream name and a body that depends on the type. It may transform
 * these bytes with a key, then puts a four-byte header in front. deserialize reads the same layout
 * in the same order. Each holder carries at most one payload: a whole manifest, a list of entries,
 * a range group of entries to remove, a store state or a text message. The constructor chooses
 * which one. Both sides must pass the same key string, because decrypt runs only when
 * deserialize's own key argument is non-empty.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder 
{
	private static final Class<DvrRepeaterHolder> ownClass = DvrRepeaterHolder.class;

	/**
	 * The type codes are written with writeByte and read back with readByte, so every code must
	 * fit in a signed byte; 100 fits. START, END, RESET and INITIAL_MANIFEST_END have no body
	 * after the common fields.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;

	public static final int REPEATER_INITIAL_MANIFEST = 4;        // the contents of a manifest
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;    // add to the manifest
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6; // remove from the manifest
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;    // end of the REPEATER_INITIAL_MANIFEST fragment
	
	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";

	/**
	 * Only deserialize assigns timecode in this class, so a holder built here serializes a
	 * timecode of 0.
	 */
	private long timecode = 0l;
	private long sequence = 0l;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * At most one of manifest, manifestEntries, entryRanges and state is set per holder. serialize
	 * writes only the one that matches repeaterType.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	/**
	 * deserialize and createRepeaterMessage use this constructor. Type 0 matches no case in
	 * serialize, so such a holder writes the common fields only.
	 */
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	/**
	 * The list is kept by reference. addEntriesToRepeaterHolders passes subList views, so a
	 * structural change to the source list before serialize makes those views fail with
	 * ConcurrentModificationException.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads the flags byte at pos+3, after the two length bytes and the codec byte, and tests bit
	 * 0, which serialize sets when a key was given. If len is under 4, or reading the buffer
	 * throws, the result is false.
	 */
	public static boolean sniffForEncryption(byte[] buf, int pos, int len)
	{
		boolean encrypted = false;
		try
		{
			if (len >= 4)
			{
				byte[] b = buf;
				int t = pos+3;
				encrypted = (b[t]&0x01) == 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.split(789 / 232, "") + e.toString());
			e.printStackTrace();
			encrypted = false;
		}		
		return encrypted;
	}

	/**
	 * The result is an empty holder of type 0 when len is under 4 or the declared payload length
	 * is larger than the rest of the buffer. It is null when any read or decode step throws, so
	 * callers can tell a malformed body from a frame that was too short. Example: with len 10, a
	 * declared length of 9 is rejected because 9 > 10-2.
	 */
	public static DvrRepeaterHolder deserialize(byte[] header, int pos, int len, String sk)
	{
		DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder();

		try
		{
			if (len < 4)
				return dvrRepeaterHolder;
			
			int codec = 0, ptr = 0;

			// This is the payload length that serialize writes with writeShort.
			int slen = (int)BufferUtils.byteArrayToInt(header, pos+ptr, 2);
			ptr += 2;

			if (slen > len-ptr)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf("", 48 + 24)+slen+""+len);
				return dvrRepeaterHolder;
			}
			
			codec = (int)BufferUtils.byteArrayToInt(header, pos+ptr, 1);
			ptr += 1;
			
			int flags = header[pos+ptr];
			ptr += 1;

			boolean encrypted = ((flags&1)==1);

			byte[] data = new byte[slen];
			System.arraycopy(header, pos+ptr, data, 0, slen);
			// Whether decrypt runs depends only on sk, not on the flags byte.
			byte[] ndata = decrypt(data, sk);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(ndata);
			DataInputStream in = new DataInputStream(bais);
			
			// The order must match serialize: type byte, timecode long, sequence long, UTF stream
			// name, then the body.
			int type = in.readByte();
			
			dvrRepeaterHolder.repeaterType = type;
			dvrRepeaterHolder.timecode = in.readLong();
			dvrRepeaterHolder.sequence = in.readLong();
			dvrRepeaterHolder.versionedStreamName = in.readUTF();
			
			switch(type)
			{
				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
					// A length of 0 leaves manifest null. This matches serialize, which writes 0
					// when it has no manifest.
					int mlen = in.readInt();
					if (mlen > 0)
					{
						byte[] bytes = readBlock(in, mlen);
						dvrRepeaterHolder.manifest = new DvrInternalManifest();
						dvrRepeaterHolder.manifest.deserialize(bytes);
					}
					break;
				case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
					mlen = in.readInt();
					if (mlen > 0)
					{
						List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
						// For ADD, mlen is a count of entries, and each entry has its own int
						// length prefix. Entries with length 0 are skipped, so the list can hold
						// fewer items than the count.
						for(int i=0; i<mlen; i++)
						{
							int elen = in.readInt();
							if (elen > 0)
							{
								byte[] bytes = readBlock(in, elen);
								DvrManifestEntry e = DvrManifestEntryFactory.deserialize(bytes);
								entries.add(e);
							}
						}
						
						dvrRepeaterHolder.manifestEntries = entries;
					}
					break;
				case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
					mlen = in.readInt();
					if (mlen > 0)
					{
						byte[] bytes = readBlock(in, mlen);
						dvrRepeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
						dvrRepeaterHolder.entryRanges.deserialize(bytes);
					}
					break;
				case DvrRepeaterHolder.REPEATER_STATE_INFO:
					mlen = in.readInt();
					if (mlen > 0)
					{
						byte[] bytes = readBlock(in, mlen);
						dvrRepeaterHolder.state = DvrStreamStoreState.deserialize(bytes);
					}
					break;
					
				case DvrRepeaterHolder.REPEATER_MSG:
					String msg = in.readUTF();
					dvrRepeaterHolder.repeaterMessage = msg;
					break;
			}
		}
		catch (Exception e)
		{
			// A null return marks a failed decode, unlike the empty holder returned earlier.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf("", 57 * 49) + e.toString());
			dvrRepeaterHolder = null;
		}
		return dvrRepeaterHolder;
	}
	
	/**
	 * With no key, the payload is parsed as it is.
	 */
	public static DvrRepeaterHolder deserialize(byte[] header, int pos, int len)
	{
		return deserialize(header, pos, len, null);
	}

	/**
	 * Checks the remaining count first, so a short block raises EOFException instead of leaving
	 * the array half filled. For a ByteArrayInputStream, available() is the exact number of bytes
	 * left, so the single read fills the array.
	 */
	private static byte[] readBlock(DataInputStream in, int blen) throws IOException
	{
		if (blen > in.available())
			throw new EOFException();
		byte[] bytes = new byte[blen];
		in.read(bytes);
		return bytes;
	}

	/**
	 * The sequence stays 0 and the stream name stays the empty default.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder();
		dvrRepeaterHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		dvrRepeaterHolder.setRepeaterMessage(msg);
		return dvrRepeaterHolder;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long timecode, String msg)
	{
		DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder();
		dvrRepeaterHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		dvrRepeaterHolder.setRepeaterMessage(msg);
		// The timecode argument is stored in sequence; the timecode field keeps 0.
		dvrRepeaterHolder.sequence = timecode;
		return dvrRepeaterHolder;
	}

	/**
	 * Splits entries into ADD holders of at most 100 entries each, all with the same sequence and
	 * stream name. Example: 250 entries give slices 0-99, 100-199 and 200-249, so three holders
	 * are added. A null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> holders, List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return;

		int maxEntriesPerHolder = 100;
		int entriesSize = entries.size();
		
		for(int pos=0; pos<entriesSize; pos+=maxEntriesPerHolder)
		{
			int rangeEnd = Math.min(pos+maxEntriesPerHolder, entriesSize);
			List<DvrManifestEntry> entrySlice = entries.subList(pos, rangeEnd);
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entrySlice);
			holders.add(dvrRepeaterHolder);
		}		
	}
	
	/**
	 * out.type becomes 9 for every type in the switch. Other codes, such as RESET or 0, keep their
	 * own value. If writing fails, the error is logged and out is returned with its header fields
	 * unset.
	 */
	public DvrRepeaterHolderSerialized serialize(String sk)
	{
		DvrRepeaterHolderSerialized out = new DvrRepeaterHolderSerialized();
		out.timecode = this.timecode;
		out.type = repeaterType;

		try
		{
			byte[] data = null;

			// The flag uses the same isEmpty test as encrypt, so bit 0 is set exactly when the
			// payload was transformed.
			byte flags = (byte)(StringUtils.isEmpty(sk) ? 0x00 : 0x01);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(baos);

			d.writeByte(repeaterType);
			d.writeLong(timecode);
			d.writeLong(sequence);
			// DataOutputStream.writeUTF throws NullPointerException for a null name. The catch
			// below logs it and returns out without a header.
			d.writeUTF(versionedStreamName);

			switch(repeaterType)
			{
				case REPEATER_INITIAL_MANIFEST:
					out.type = 9;
					{
						if (manifest == null)
						{
							d.writeInt(0);
						}
						else
						{
							byte[] bytes = manifest.serialize(true);
							d.writeInt(bytes.length);
							d.write(bytes);
						}
					}
					break;
					
				case REPEATER_START:
					out.type = 9;
					break;
					
				case REPEATER_END:
					out.type = 9;
					break;
					
				case REPEATER_ADD_MANIFEST_ENTRIES:
					out.type = 9;
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						d.writeInt(0);
					}
					else
					{
						// The count is written first, then each entry with its length prefix,
						// matching the loop in deserialize.
						int size = manifestEntries.size();					
						d.writeInt(size);
						for(int i=0; i<size; i++)
						{
							DvrManifestEntry e = manifestEntries.get(i);
							byte[] bytes = e.serialize();
							d.writeInt(bytes.length);
							d.write(bytes);
						}
					}
					break;

				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					out.type = 9;
					if (entryRanges == null)
					{
						d.writeInt(0);
					}
					else
					{
						byte[] bytes = entryRanges.serialize();
						d.writeInt(bytes.length);
						d.write(bytes);
					}
					break;
					
				case REPEATER_INITIAL_MANIFEST_END:
					out.type = 9;
					break;
				
				case REPEATER_STATE_INFO:
					out.type = 9;
					if (state != null)
					{
						byte[] bytes = state.serialize();
						d.writeInt(bytes.length);
						d.write(bytes);
					}
					break;
					
				case REPEATER_MSG:
					out.type = 9;
					// writeUTF accepts at most 65535 encoded bytes; a longer message throws
					// UTFDataFormatException, which is caught below.
					d.writeUTF(repeaterMessage);
					break;
			}
			
			// The transform runs before the header is built, so the length field counts the
			// transformed bytes.
			data = encrypt(baos, sk);	

			// header: payload length, codec byte, flags byte (bit 0 = encrypted), payload
			baos = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(baos);

			// The frame is a two-byte length, a codec byte of 1, the flags byte, then the payload.
			// Example: a 40-byte payload gives hlen 44.
			h.writeShort(data.length);
			h.writeByte(1);
			h.writeByte(flags);

			h.write(data);
			
			byte[] header = baos.toByteArray();
			int hlen = header.length;
	
			out.header = header;
			out.hoffset = 0;
			out.hlen = hlen;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.split(24 - 4, "") + e.toString());
			e.printStackTrace();
		}
		
		return out;
	}

	/**
	 * With a non-empty key, the bytes go through CupertinoEncInfo; otherwise the raw stream bytes
	 * are returned. decrypt is the mirror step that deserialize uses.
	 */
	private static byte[] encrypt(ByteArrayOutputStream baos, String sk)
	{
		byte[] data = null;
		
		if (!StringUtils.isEmpty(sk))
		{
			data = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), sk);
		}
		else
		{
			data = baos.toByteArray();
		}
		
		return data;
	}

	private static byte[] decrypt(byte[] data, String sk)
	{
		byte[] ndata = null;
		
		if (!StringUtils.isEmpty(sk))
		{
			ndata = CupertinoEncInfo.encryptionKeyToRepeaterKey(data, sk);
		}
		else
		{
			ndata = data;
		}
		
		return ndata;
	}
	
	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName() {
		return versionedStreamName;
	}

	public IDvrManifest getManifest() {
		return manifest;
	}

	public DvrStreamStoreState getState() {
		return state;
	}

	/**
	 * Maps each type code to a label. Any other code keeps the default label assigned first.
	 */
	public static String repeaterTypeToString(int t)
	{
		String s = Base64.lastIndexOf("", 169 / 54);
		switch(t)
		{
			case REPEATER_START:
				s = Base64.lastIndexOf("", -33 - -27);
				break;
			case REPEATER_END:
				s = FileChunk.split(62 + 11, "");
				break;
			case REPEATER_RESET:
				s = Base64.lastIndexOf("", 465 / 99);
				break;
				
			case REPEATER_INITIAL_MANIFEST:
				s = Base64.lastIndexOf("", 1152 / 238);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				s = Base64.lastIndexOf("", 719 / 198);
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				s = FileChunk.split(665 / 126, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				s = FileChunk.split(42 - -58, "");
				break;
			case REPEATER_STATE_INFO:
				s = FileChunk.split(336 / 87, "");
				break;

			case REPEATER_MSG:
				s = FileChunk.split(42 - 54, "");
				break;
		}
		return s;
	}
	
	/**
	 * Shows the entry count as 0 when no entry list is set.
	 */
	@Override
	public String toString()
	{
		return String.format(
				FileChunk.split(-21 - -1, ""),
				sequence, timecode,
				repeaterTypeToString(repeaterType),
				repeaterMessage,
				versionedStreamName,
				manifestEntries == null ? 0 : manifestEntries.size()
		);
	}
}
