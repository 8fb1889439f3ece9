package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 video (ISO/IEC 14496-2) helpers: visual object sequence / video object layer headers and VOP types.
 */
public class MPEG4Utils
{
	public static final int START_VOS = 0xB0;
	public static final int START_VO = 0xB5;
	public static final int START_VOP = 0xB6;

	private static final int[][] PAR_TABLE = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Decodes the profile and level (VOS) and the video object layer header (6.2.3).
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		int end = offset + len;
		MPEG4CodecConfigInfo info = null;
		int pli = 0;
		int pos = MPEG2Utils.findStartCode(data, offset, end);
		while (pos >= 0)
		{
			int code = data[pos + 3] & 0xFF;
			int next = MPEG2Utils.findStartCode(data, pos + 4, end);
			int bodyEnd = next < 0 ? end : next;
			BitReader br = new BitReader(data, pos + 4, bodyEnd - (pos + 4));
			if (code == START_VOS && bodyEnd > pos + 4)
				pli = br.getInt(8);
			else if (code >= 0x20 && code <= 0x2F)
			{
				info = new MPEG4CodecConfigInfo();
				info.profile_and_level_indication = pli;
				info.profile = (pli >> 4) & 0x0F;
				info.level = pli & 0x0F;
				br.skip(1);
				info.vo_type = br.getInt(8);
				info.vo_ver_id = 1;
				if (br.getInt(1) == 1)
				{
					info.vo_ver_id = br.getInt(4);
					br.skip(3);
				}
				info.aspect_ratio_info = br.getInt(4);
				if (info.aspect_ratio_info == 0x0F)
				{
					info.aspect_ratio_info_num = br.getInt(8);
					info.aspect_ratio_info_den = br.getInt(8);
				}
				else if (info.aspect_ratio_info < PAR_TABLE.length)
				{
					info.aspect_ratio_info_num = PAR_TABLE[info.aspect_ratio_info][0];
					info.aspect_ratio_info_den = PAR_TABLE[info.aspect_ratio_info][1];
				}
				info.vol_control_parameters = br.getInt(1);
				if (info.vol_control_parameters == 1)
				{
					br.skip(3);
					if (br.getInt(1) == 1)
						br.skip(79);
				}
				info.shape = br.getInt(2);
				if (info.shape == 3 && info.vo_ver_id != 1)
					br.skip(4);
				br.skip(1);
				info.time_base_den = br.getInt(16);
				br.skip(1);
				info.fixed_vop_rate = br.getInt(1);
				if (info.fixed_vop_rate == 1)
				{
					int bits = 1;
					while ((1 << bits) < info.time_base_den)
						bits++;
					info.time_base_num = br.getInt(bits);
				}
				if (info.shape == 0)
				{
					br.skip(1);
					info.frameWidth = br.getInt(13);
					br.skip(1);
					info.frameHeight = br.getInt(13);
				}
				if (info.fixed_vop_rate == 1 && info.time_base_num > 0)
					info.frameRate = (double)info.time_base_den / info.time_base_num;
				info.displayWidth = info.frameWidth;
				info.displayHeight = info.frameHeight;
				if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0 && info.aspect_ratio_info_num != info.aspect_ratio_info_den)
					info.displayWidth = (int)Math.round((double)info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den);
				break;
			}
			pos = next;
		}
		return info;
	}

	/**
	 * The headers before the first VOP when they hold a video object layer, null otherwise.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] data = MPEG2Utils.packetBytes(packet);
		if (data == null)
			return null;
		int start = -1;
		boolean hasVOL = false;
		int pos = MPEG2Utils.findStartCode(data, 0, data.length);
		while (pos >= 0)
		{
			int code = data[pos + 3] & 0xFF;
			if (code == START_VOP)
				break;
			if (start < 0)
				start = pos;
			hasVOL |= code >= 0x20 && code <= 0x2F;
			pos = MPEG2Utils.findStartCode(data, pos + 4, data.length);
		}
		if (start < 0 || !hasVOL)
			return null;
		int end = pos < 0 ? data.length : pos;
		byte[] config = new byte[end - start];
		System.arraycopy(data, start, config, 0, config.length);
		return config;
	}

	/**
	 * Sets the frame type (1 I, 2 P, 3 B or S) from the first VOP; false when the packet holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		byte[] data = MPEG2Utils.packetBytes(packet);
		if (data == null)
			return false;
		int pos = MPEG2Utils.findStartCode(data, 0, data.length);
		while (pos >= 0)
		{
			if ((data[pos + 3] & 0xFF) == START_VOP && pos + 4 < data.length)
			{
				int codingType = ((data[pos + 4] & 0xFF) >> 6) & 0x03;
				packet.setFrameType(codingType == 0 ? 1 : (codingType == 1 ? 2 : 3));
				return true;
			}
			pos = MPEG2Utils.findStartCode(data, pos + 4, data.length);
		}
		return false;
	}
}
