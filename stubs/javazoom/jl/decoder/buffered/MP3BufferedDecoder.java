/*
 * Stands in for javazoom.jl.decoder.buffered.MP3BufferedDecoder, a class of a modified JLayer build that is not
 * published: MPEG audio frame header sync and decoding over a byte buffer (ISO/IEC 11172-3, 13818-3).
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final int[][] FREQUENCIES = {{22050, 24000, 16000}, {44100, 48000, 32000}, {11025, 12000, 8000}};

	// kbit/s by [version == MPEG-1 ? 0 : 1][layer - 1][bitrate index]
	public static final int[][][] BITRATES = {
		{{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		 {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		 {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}},
		{{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		 {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}};

	/**
	 * The four bytes at the start of buf as a header word when they are a valid frame header, 0 otherwise. With
	 * syncmode 1 the version, layer and sample rate must also match the header last synced into hd.
	 */
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData hd)
	{
		return syncHeader(syncmode, buf, 0, hd);
	}

	public static int syncHeader(byte syncmode, byte[] buf, int offset, MP3HeaderData hd)
	{
		if (buf == null || buf.length - offset < 4)
			return 0;
		int header = ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
		if ((header & 0xFFE00000) != 0xFFE00000)
			return 0;
		int version = (header >> 19) & 0x03;
		int layer = (header >> 17) & 0x03;
		int bitrateIndex = (header >> 12) & 0x0F;
		int frequency = (header >> 10) & 0x03;
		if (version == 1 || layer == 0 || bitrateIndex == 15 || frequency == 3)
			return 0;
		if (syncmode == 1 && hd.h_syncword != 0 && (header & 0xFFFE0C00) != (hd.h_syncword & 0xFFFE0C00))
			return 0;
		hd.h_syncword = header;
		return header;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData hd)
	{
		int version = (header >> 19) & 0x03;
		hd.h_version = (version == 3) ? 1 : (version == 2 ? 0 : 2);
		hd.h_layer = 4 - ((header >> 17) & 0x03);
		hd.h_protection_bit = (header >> 16) & 0x01;
		hd.h_bitrate_index = (header >> 12) & 0x0F;
		hd.h_sample_frequency = (header >> 10) & 0x03;
		hd.h_padding_bit = (header >> 9) & 0x01;
		hd.h_mode = (header >> 6) & 0x03;
		hd.h_mode_extension = (header >> 4) & 0x03;
		hd.h_copyright = (header >> 3) & 0x01;
		hd.h_original = (header >> 2) & 0x01;
	}

	public static int frequency(MP3HeaderData hd)
	{
		return FREQUENCIES[hd.h_version][hd.h_sample_frequency];
	}

	/**
	 * Bit rate in bits per second.
	 */
	public static int bitrate(MP3HeaderData hd)
	{
		return BITRATES[hd.h_version == 1 ? 0 : 1][hd.h_layer - 1][hd.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData hd)
	{
		if (hd.h_layer == 1)
			return 384;
		if (hd.h_layer == 2 || hd.h_version == 1)
			return 1152;
		return 576;
	}

	/**
	 * Bytes of the frame after its 4 byte header (the CRC included).
	 */
	public static int calculateFrameSize(MP3HeaderData hd)
	{
		int frequency = frequency(hd);
		int bitrate = bitrate(hd);
		int size;
		if (hd.h_layer == 1)
			size = ((12 * bitrate) / frequency + hd.h_padding_bit) * 4;
		else
			size = (samples_per_frame(hd) / 8 * bitrate) / frequency + hd.h_padding_bit;
		return size - 4;
	}
}
