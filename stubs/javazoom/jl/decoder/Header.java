/*
 * Shadows javazoom.jl.decoder.Header of JLayer 1.0.1 with only the members the server calls, from a modified
 * JLayer build (samples_per_frame, getSyncHeader(byte[])): one MPEG audio frame header and the VBR (Xing/VBRI)
 * frame count read from the first frame.
 */
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	MP3HeaderData data = new MP3HeaderData();
	int syncHeader = 0;
	public int framesize = 0;
	boolean vbr = false;
	int vbrFrames = 0;

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	/**
	 * Bits per second.
	 */
	public int bitrate()
	{
		// Always the rate of this one frame here; for a VBR stream JLayer's bitrate() gives the
		// average worked out from the Xing or VBRI byte and frame counts.
		return MP3BufferedDecoder.bitrate(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public boolean vbr()
	{
		return vbr;
	}

	public int max_number_of_frames(int streamsize)
	{
		if (vbr)
			return vbrFrames;
		int frameLength = framesize + 4 - data.h_padding_bit;
		return frameLength <= 0 ? 0 : streamsize / frameLength;
	}

	/**
	 * Writes the 4 byte frame header into buf.
	 */
	public void getSyncHeader(byte[] buf)
	{
		buf[0] = (byte)(syncHeader >> 24);
		buf[1] = (byte)(syncHeader >> 16);
		buf[2] = (byte)(syncHeader >> 8);
		buf[3] = (byte)syncHeader;
	}
}
