/*
 * Plain holder of one track's values within one fragment, filled while the fragment is parsed and
 * read back by QTAtommoof.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * State of one track within one movie fragment (moof): the track fragment header (tfhd) defaults and the position
 * of the fragment's samples in the track.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public long base_data_offset = 0;
	/**
	 * Starts at 1, the first sample description.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	/**
	 * Set while this track's runs still need a file offset; QTAtommoof.setMdatFileOffset assigns
	 * the offset and clears the flag.
	 */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
