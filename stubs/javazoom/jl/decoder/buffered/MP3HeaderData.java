/*
 * Stands in for javazoom.jl.decoder.buffered.MP3HeaderData, a class of a modified JLayer build that is not
 * published: the decoded fields of an MPEG audio frame header (ISO/IEC 11172-3, 13818-3).
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public int h_syncword = 0;
	public int h_version = 0;				// 1 MPEG-1, 0 MPEG-2 LSF, 2 MPEG-2.5
	public int h_layer = 0;					// 1, 2 or 3
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;		// index into the frequency table
	public int h_padding_bit = 0;
	public int h_mode = 0;					// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;

	/**
	 * Bit rate of this frame in bits per second.
	 */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
