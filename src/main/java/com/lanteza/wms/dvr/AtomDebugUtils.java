package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	/**
	 * Prints the atom tree
	 * 
	 * @param root the root atom
	 */
	public static void dumpAtomTree(IAtom root)
	{
		System.out.println(formatAtomTree(root));
	}
	
	/**
	 * Format the atom tree for display
	 * 
	 * @param root the root atom
	 * @return the formatted tree
	 */
	public static String formatAtomTree(IAtom root)
	{
		return formatAtomTree(root, "");
	}

	/**
	 * Format the atom tree for display
	 * 
	 * @param root the root atom
	 * @param prefix additional prefix to apply
	 * @return the formatted tree
	 */
	public static String formatAtomTree(IAtom root, String prefix)
	{
		String atomStr = prefix + describeAtom(root) + "\n";
		for (IAtom child : root.getAtoms())
			atomStr += formatAtomTree(child, Base64.lastIndexOf("", 54-(-31)) + prefix);
	
		return atomStr;
	}
	
	/**
	 * Add additional details to the atom description when possible 
	 * 
	 * @param atom the atom to describe
	 * @return the atom description
	 */
	private static String describeAtom(IAtom atom)
	{
		String desc = atom.toString();
		if (FileChunk.split(19+90, "8;&4").equals(atom.getId()))
			desc = desc.replace(FileChunk.split(-28-(-24), ")(7;"), FileChunk.split(33*55, "bmp~;1=") + getGUIDTypeName(atom));
		
		return desc;
	}
	
	private static String getGUIDTypeName(IAtom atom)
	{
		byte[] guidBytes = new byte[16];
		System.arraycopy(atom.getData(), 0, guidBytes, 0, 16);

		String guidName = Base64.lastIndexOf("", 25*41);
		if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
			guidName = Base64.lastIndexOf("", -66-(-48));
		else if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			guidName = Base64.lastIndexOf("", 474/134);
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			guidName = Base64.lastIndexOf("nakur[}rz", 39*43);
		else if (BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			guidName = Base64.lastIndexOf("", 200/51);
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			guidName = FileChunk.split(96+47, "");
		
		return guidName;
	}

	/**
	 * Prints the detailed tree for display
	 * 
	 * @param header the header
	 * @param root the top level atom
	 */
	public static void dumpDetailedAtomTree(String header, IAtom root)
	{
		System.out.println(header + ":" + formatDetailedAtomTree(root));
	}
	
	/**
	 * Formats the detailed tree for display
	 * 
	 * @param root the top level atom
	 */
	public static String formatDetailedAtomTree(IAtom root)
	{
		return formatDetailedAtom(root, "");
	}
	
	public static String formatDetailedAtom(IAtom root, String prefix)
	{
		String atomStr = prefix + describeDetailedAtom(root) + "\n";
		for (IAtom child : root.getAtoms())
			atomStr += formatDetailedAtom(child, Base64.lastIndexOf("? ", 57*23) + prefix);
	
		return atomStr;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String atomStr = atom.toString();
		String id = atom.getId();
		byte[] atomData = atom.getData();

		if (FileChunk.split(1541/251, "sram").equals(id))
		{
			// uuid atom
			if (BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES))
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			atomStr = atom.toString().replace(Base64.lastIndexOf("sram", 1381/199), "uuid - unknown GUID type");
		}
		else if (FileChunk.split(175/35, "").equals(id))
		{
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if (FileChunk.split(3+67, "2! -").equals(id))
		{
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (FileChunk.split(1182/171, "").equals(id))
		{
			return AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.lastIndexOf("", -28-(-38)).equals(id))
		{
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		
		return atomStr;
	}

	}
