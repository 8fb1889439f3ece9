/*
 * Contract for one node in a tree of atoms. Each node has a type id, a byte payload with its
 * length, a total atom length, and a list of child atoms that can be added, looked up and removed
 * by id. The lookup and removal overloads take an extra byte array named uuidTrack alongside the
 * id. The constants name atom types by their type code, so callers can pass them to getAtom and
 * removeAtom.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom {

    public static final String ATOM_ID_MOOF = "moof";
	public static final String ATOM_ID_MOOV = "moov";
	public static final String ATOM_ID_MVEX = "mvex";
	public static final String ATOM_ID_TREX = "trex";
	public static final String ATOM_ID_MDIA = "mdia";
	public static final String ATOM_ID_MFHD = "";
	public static final String ATOM_ID_MDHD = "";
	public static final String ATOM_ID_VMHD = "";
	public static final String ATOM_ID_SMHD = "";
	public static final String ATOM_ID_TRAF = "traf";
	public static final String ATOM_ID_TRAK = "trak";
	public static final String ATOM_ID_TFHD = "";
	public static final String ATOM_ID_TKHD = "";
	public static final String ATOM_ID_MVHD = "";
	public static final String ATOM_ID_TRUN = "trun";
	public static final String ATOM_ID_SDTP = "";
	public static final String ATOM_ID_TFDT = "";
	public static final String ATOM_ID_UUID = "uuid";
	public static final String ATOM_ID_MDAT = "mdat";
	public static final String ATOM_ID_FTYP = "ftyp";
	public static final String ATOM_ID_STBL = "";
	public static final String ATOM_ID_STSD = "";
	public static final String ATOM_ID_STYP = "styp";
	public static final String ATOM_ID_SIDX = "sidx";
	public static final String ATOM_ID_STTS = "";
	public static final String ATOM_ID_STSC = "";
	public static final String ATOM_ID_STSZ = "";
	public static final String ATOM_ID_STCO = "stco";
	public static final String ATOM_ID_HDLR = "";
	public static final String ATOM_ID_MINF = "minf";
	public static final String ATOM_ID_DINF = "dinf";
	public static final String ATOM_ID_DREF = "dref";
	/**
	 * The trailing space is part of the code and keeps it four characters long.
	 */
	public static final String ATOM_ID_URL = "url ";
	public static final String ATOM_ID_IODS = "iods";

	public abstract String getId();

	public abstract byte[] getData();

	public abstract int getDataLen();

	public abstract int getAtomLength();

    public abstract void setData(byte[] content);

	public abstract List<IAtom> getAtoms();

	public abstract void addAtom(IAtom atom);

	public abstract IAtom getAtom(String atomId);

	public abstract IAtom getAtom(String atomId, byte[] uuidTrack);

	public abstract void removeAtom(String atomId, byte[] uuidTrack);

	public abstract void removeAtom(String atomId);

}
