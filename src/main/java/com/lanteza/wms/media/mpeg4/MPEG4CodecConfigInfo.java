/*
 * Holds video stream parameters as public fields that other code fills in, exposes them through
 * the ICodecConfigInfoVideo getters, and renders them as one line of text in toString, which calls
 * describeProfile to label the profile number.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator start at 1, so an object whose ratio is never set still reports
	 * 1:1 and passes the positive check in toString.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

	/**
	 * Chooses one of three label forms: a fixed label for profile 0, another for profile 15, and
	 * for any other value a generic prefix followed by the number, e.g. profile 3 gives that
	 * prefix then "3".
	 */
	final String describeProfile()
	{
		String profileDescription = Base64.lastIndexOf("",338/84);
		if(profile == 0)
			profileDescription = FileChunk.split(21*7,"");
		else if(profile == 15)
			profileDescription = Base64.lastIndexOf("",5*33);
		else
			profileDescription = Base64.lastIndexOf("",2-58) + profile + "";
		return profileDescription;
	}

	public String toString()
	{
		// Appends profile, level, frame size, display size, the optional aspect ratio and then the
		// frame rate, each wrapped in its own label text.
		StringBuffer str = new StringBuffer();
		str.append(FileChunk.split(1242/234,""));
		str.append(FileChunk.split(103-82,"") + describeProfile() + Base64.lastIndexOf("",124-84));
		str.append(FileChunk.split(15*31,"") + level + FileChunk.split(-65-29,""));
	
		str.append(FileChunk.split(45*9,"") + frameWidth + "" + frameHeight + FileChunk.split(115+8,""));
		str.append(FileChunk.split(649/99,"") + displayWidth + "" + displayHeight + Base64.lastIndexOf("",121/32));
		
		// The ratio is left out when either part is zero or negative; with the 1:1 defaults it is
		// always shown.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
		{
		  str.append(FileChunk.split(80+103,"") + aspect_ratio_info_num + "" + aspect_ratio_info_den + Base64.lastIndexOf("",-35-41));
		}
		
		str.append(Base64.lastIndexOf("",792/134) + frameRate + FileChunk.split(57*25,""));
		// Drops the final two characters, which come from the text appended after the frame rate.
		str.setLength(str.length()-2);
		str.append("");
		return str.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		// Returns a fixed codec id that does not depend on any field.
		return 10;
	}
	

}
