/*
 * Shadows javazoom.jl.decoder.Bitstream of JLayer 1.0.1 with only the members the server calls, from a modified
 * JLayer build: frames are read from an IRandomAccessReader at its current position (so the reader can be
 * repositioned between frames), public framesize/frame_bytes, rewind and tail_size.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

public final class Bitstream
{
	public int framesize = 0;
	public byte[] frame_bytes = new byte[1732];

	private IRandomAccessReader reader = null;
	private int headerPos = 0;
	private int tailSize = -1;
	private boolean firstFrame = true;
	private byte[] headerBuf = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long start = reader.getFilePointer();
		byte[] id3 = new byte[10];
		if (reader.read(id3, 0, 10) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
		{
			int size = ((id3[6] & 0x7F) << 21) | ((id3[7] & 0x7F) << 14) | ((id3[8] & 0x7F) << 7) | (id3[9] & 0x7F);
			headerPos = (int)start + 10 + size + (((id3[5] & 0x10) != 0) ? 10 : 0);
		}
		else
			headerPos = (int)start;
		reader.seek(headerPos);
	}

	/**
	 * Size of the ID3v2 tag before the first frame.
	 */
	public int header_pos()
	{
		// In this stub this is the reader position where frames start, so the reader's start
		// offset and a 10 byte ID3v2 footer are counted in; JLayer's header_pos gives the tag size
		// with its 10 byte header only, counted from the start of the stream.
		return headerPos;
	}

	/**
	 * Size of the ID3v1 tag at the end of the file (0 when there is none).
	 */
	public int tail_size()
	{
		if (tailSize < 0)
		{
			tailSize = 0;
			long length = reader.length();
			if (length >= 128)
			{
				long pos = reader.getFilePointer();
				byte[] tag = new byte[3];
				reader.seek(length - 128);
				if (reader.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
					tailSize = 128;
				reader.seek(pos);
			}
		}
		return tailSize;
	}

	public void rewind()
	{
		reader.seek(headerPos);
		firstFrame = true;
	}

	/**
	 * Reads the next frame (searching forward for a valid header): its header is returned and its bytes after
	 * the header are in frame_bytes[0..framesize). null at the end of the audio.
	 */
	public Header readFrame()
	{
		long end = reader.length() - tail_size();
		while (true)
		{
			long pos = reader.getFilePointer();
			if (pos + 4 > end)
				return null;
			if (reader.read(headerBuf, 0, 4) < 4)
				return null;
			Header header = new Header();
			int word = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, header.data);
			if (word == 0)
			{
				reader.seek(pos + 1);
				continue;
			}
			MP3BufferedDecoder.decodeHeader(word, 0, header.data);
			header.syncHeader = word;
			header.framesize = MP3BufferedDecoder.calculateFrameSize(header.data);
			if (header.framesize <= 0 || pos + 4 + header.framesize > end)
			{
				reader.seek(pos + 1);
				continue;
			}
			if (frame_bytes.length < header.framesize)
				frame_bytes = new byte[header.framesize];
			framesize = reader.read(frame_bytes, 0, header.framesize);
			if (firstFrame)
				parseVBR(header);
			firstFrame = false;
			return header;
		}
	}

	/**
	 * Xing or VBRI header in the first frame: its frame count.
	 */
	private void parseVBR(Header header)
	{
		int sideInfo = (header.data.h_version == 1) ? (header.data.h_mode == Header.SINGLE_CHANNEL ? 17 : 32) : (header.data.h_mode == Header.SINGLE_CHANNEL ? 9 : 17);
		int offset = sideInfo;
		if (framesize >= offset + 12 && frame_bytes[offset] == 'X' && frame_bytes[offset + 1] == 'i' && frame_bytes[offset + 2] == 'n' && frame_bytes[offset + 3] == 'g')
		{
			int flags = readInt(offset + 4);
			if ((flags & 0x01) != 0)
			{
				header.vbr = true;
				header.vbrFrames = readInt(offset + 8);
			}
		}
		else if (framesize >= 32 + 18 && frame_bytes[32] == 'V' && frame_bytes[33] == 'B' && frame_bytes[34] == 'R' && frame_bytes[35] == 'I')
		{
			header.vbr = true;
			header.vbrFrames = readInt(32 + 14);
		}
	}

	private int readInt(int offset)
	{
		return ((frame_bytes[offset] & 0xFF) << 24) | ((frame_bytes[offset + 1] & 0xFF) << 16) | ((frame_bytes[offset + 2] & 0xFF) << 8) | (frame_bytes[offset + 3] & 0xFF);
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	/**
	 * Empty in this stub, so the reader stays open, whereas JLayer's Bitstream.close closes its
	 * source stream.
	 */
	public void close()
	{
	}
}
