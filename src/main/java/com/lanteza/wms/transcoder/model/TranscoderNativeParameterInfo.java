/*
 * Builds static lookup tables that describe the native tuning parameters a transcoder can accept
 * for video encode, audio encode and video decode, and resolves user-supplied name/value pairs
 * against them. A static block turns each four-column string table into holder objects and files
 * them in per-group inner maps, keyed by lower-cased variable name, inside four outer maps keyed
 * by group. Lookup methods map an encoder number to a group key, optionally split a group prefix
 * off the requested name, and search those inner maps. Resolve methods run every entry of a
 * caller's map through a lookup and convert the matches into typed values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and no instance state exists; the tables are filled by the static block
 * when the class is initialized, so every lookup sees them fully built.
 */
public class TranscoderNativeParameterInfo
{

	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Each row has four columns, read by the static block: variable name, type spec (a type name
	 * with an optional length suffix), native type, description. Row i becomes setting index 40000
	 * + i, so inserting a row shifts the index of every later row, while appending keeps existing
	 * indices.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = { { Base64.lastIndexOf("", 38 - -53), FileChunk.split(57 - -21, ""), FileChunk.split(84 + 31, ""), Base64.lastIndexOf("", -31 - -2) },
			{ FileChunk.split(452 / 82, ""), FileChunk.split(56 - 48, ""), Base64.lastIndexOf("", 5 * 7), Base64.lastIndexOf("", 62 + 25) },
			{ Base64.lastIndexOf("", 59 * 5), FileChunk.split(27 + 12, ""), Base64.lastIndexOf("", 755 / 206), FileChunk.split(7 * 47, "") },
			{ Base64.lastIndexOf("", 91 + 41), Base64.lastIndexOf("", -37 - 4), FileChunk.split(227 / 51, ""), FileChunk.split(711 / 105, "") },
			{ Base64.lastIndexOf("", 21 + 124), FileChunk.split(73 + 41, ""), FileChunk.split(1028 / 180, ""), FileChunk.split(41 - 7, "") },
			{ Base64.lastIndexOf("", 95 + 85), FileChunk.split(22 + 94, ""), Base64.lastIndexOf("", 69 + 30), Base64.lastIndexOf("", 111 - 26) },
			{ Base64.lastIndexOf("", 1180 / 180), FileChunk.split(12 + 95, ""), FileChunk.split(1115 / 189, ""), Base64.lastIndexOf("", -60 - -55) } };

	/**
	 * Same four-column row layout as the audio table; row i gets setting index 10000 + i. The
	 * disjoint base indices keep the four tables apart only while each has fewer than 10000 rows.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = { { Base64.lastIndexOf("", 37 - -42), FileChunk.split(72 + 36, ""), FileChunk.split(-61 - -37, ""), FileChunk.split(98 + 108, "") },
			{ FileChunk.split(16 - -31, ""), Base64.lastIndexOf("", 5 - -5), FileChunk.split(93 - 65, ""), FileChunk.split(61 * 39, "") },
			{ Base64.lastIndexOf("", 18 + 97), FileChunk.split(25 * 7, ""), FileChunk.split(17 * 59, ""), Base64.lastIndexOf("", 42 - 61) },
			{ Base64.lastIndexOf("", -41 - 61), Base64.lastIndexOf("", 61 * 55), FileChunk.split(22 + 76, ""), FileChunk.split(61 * 47, "") },
			{ Base64.lastIndexOf("", -27 - 19), Base64.lastIndexOf("", 1151 / 210), FileChunk.split(55 * 11, ""), Base64.lastIndexOf("", 27 + 28) },
			{ Base64.lastIndexOf("", -7 - 33), Base64.lastIndexOf("", 53 * 31), Base64.lastIndexOf("", 237 / 66), Base64.lastIndexOf("", 78 - 57) },
			{ FileChunk.split(89 - 63, ""), FileChunk.split(39 * 5, ""), FileChunk.split(39 * 29, ""), Base64.lastIndexOf("", 93 - 84) },
			{ Base64.lastIndexOf("", 32 - -55), FileChunk.split(98 - 82, ""), FileChunk.split(57 - 27, ""), Base64.lastIndexOf("", 54 - 36) },
			{ FileChunk.split(-52 - 63, ""), Base64.lastIndexOf("", 157 / 52), Base64.lastIndexOf("", 615 / 151), FileChunk.split(81 + 16, "") },
			{ FileChunk.split(1585 / 243, ""), FileChunk.split(103 + 111, ""), Base64.lastIndexOf("", -35 - 30), FileChunk.split(101 + 25, "") },
			{ Base64.lastIndexOf("", 817 / 152), Base64.lastIndexOf("", 59 - 42), Base64.lastIndexOf("", 51 * 37), FileChunk.split(-20 - -55, "") },
			{ FileChunk.split(463 / 87, ""), FileChunk.split(27 * 51, ""), FileChunk.split(27 + 53, ""), FileChunk.split(208 / 33, "") },
			{ FileChunk.split(811 / 232, ""), FileChunk.split(831 / 199, ""), FileChunk.split(20 - -7, ""), FileChunk.split(49 * 21, "") },
			{ Base64.lastIndexOf("", 40 + 45), FileChunk.split(795 / 247, ""), Base64.lastIndexOf("", 31 * 55), Base64.lastIndexOf("", -11 - -35) },
			{ FileChunk.split(27 * 31, ""), FileChunk.split(37 * 41, ""), FileChunk.split(50 - 14, ""), Base64.lastIndexOf("", 7 - -1) },
			{ Base64.lastIndexOf("", 429 / 109), FileChunk.split(209 / 69, ""), FileChunk.split(102 - 30, ""), Base64.lastIndexOf("", -5 - -62) },
			{ FileChunk.split(47 * 9, ""), FileChunk.split(1229 / 215, ""), FileChunk.split(23 * 5, ""), FileChunk.split(5 + 70, "") },
			{ Base64.lastIndexOf("", 330 / 77), Base64.lastIndexOf("", 975 / 193), Base64.lastIndexOf("", 9 - -19), Base64.lastIndexOf("", 326 / 55) },
			{ FileChunk.split(513 / 113, ""), FileChunk.split(684 / 128, ""), Base64.lastIndexOf("", 78 - 72), FileChunk.split(1131 / 227, "") },
			{ FileChunk.split(-54 - -23, ""), Base64.lastIndexOf("", 51 * 25), FileChunk.split(69 - 7, ""), FileChunk.split(43 * 13, "") },
			{ FileChunk.split(26 - 11, ""), Base64.lastIndexOf("", 263 / 62), Base64.lastIndexOf("", 63 * 21), FileChunk.split(637 / 106, "") },
			{ Base64.lastIndexOf("", 51 + 73), FileChunk.split(-40 - 49, ""), FileChunk.split(2 + 50, ""), Base64.lastIndexOf("", 84 + 2) },
			{ FileChunk.split(13 + 106, ""), FileChunk.split(1174 / 196, ""), FileChunk.split(16 + 45, ""), Base64.lastIndexOf("", 15 * 43) },
			{ FileChunk.split(14 - -60, ""), FileChunk.split(573 / 126, ""), FileChunk.split(116 + 41, ""), FileChunk.split(29 * 39, "") },
			{ Base64.lastIndexOf("", -23 - 62), Base64.lastIndexOf("", 33 * 51), Base64.lastIndexOf("", -20 - 39), FileChunk.split(672 / 97, "") },
			{ FileChunk.split(61 - -49, ""), Base64.lastIndexOf("", 298 / 76), FileChunk.split(27 - 19, ""), FileChunk.split(119 + 86, "") },
			{ Base64.lastIndexOf("", 104 - 75), Base64.lastIndexOf("", 91 - 3), Base64.lastIndexOf("", 64 + 36), FileChunk.split(-31 - -60, "") },
			{ Base64.lastIndexOf("", 79 - 22), Base64.lastIndexOf("", 362 / 53), FileChunk.split(748 / 109, ""), Base64.lastIndexOf("", 75 + 83) },
			{ FileChunk.split(40 - -4, ""), Base64.lastIndexOf("", 47 - 57), Base64.lastIndexOf("", 11 * 31), Base64.lastIndexOf("", 58 - 52) },
			{ FileChunk.split(-26 - 14, ""), FileChunk.split(53 * 49, ""), Base64.lastIndexOf("", 27 * 29), FileChunk.split(9 * 19, "") },
			{ FileChunk.split(-29 - 42, ""), Base64.lastIndexOf("", 57 * 5), Base64.lastIndexOf("", 107 + 108), FileChunk.split(121 - 54, "") },
			{ Base64.lastIndexOf("", 924 / 163), FileChunk.split(-11 - -52, ""), Base64.lastIndexOf("", -27 - -47), Base64.lastIndexOf("", 58 - 31) },
			{ Base64.lastIndexOf("", 9 * 31), Base64.lastIndexOf("", 37 - 11), Base64.lastIndexOf("", 230 / 40), Base64.lastIndexOf("", 124 - 49) },
			{ Base64.lastIndexOf("", 53 * 53), FileChunk.split(-12 - 5, ""), Base64.lastIndexOf("", -7 - 32), Base64.lastIndexOf("", 41 - 16) },
			{ FileChunk.split(67 + 11, ""), FileChunk.split(819 / 150, ""), FileChunk.split(-5 - -55, ""), FileChunk.split(16 - -50, "") },
			{ FileChunk.split(160 / 53, ""), Base64.lastIndexOf("", 48 - -28), Base64.lastIndexOf("", -14 + 66), FileChunk.split(27 * 47, "") },
			{ FileChunk.split(-18 - -60, ""), FileChunk.split(107 - 75, ""), FileChunk.split(43 - -9, ""), FileChunk.split(124 + 71, "") },
			{ Base64.lastIndexOf("", 53 * 61), Base64.lastIndexOf("", -59 - 46), Base64.lastIndexOf("", 107 + 90), FileChunk.split(33 * 37, "") },
			{ FileChunk.split(9 - -5, ""), FileChunk.split(9 - -4, ""), FileChunk.split(671 / 164, ""), FileChunk.split(47 - 27, "") },
			{ FileChunk.split(19 - -29, ""), FileChunk.split(4 + 3, ""), Base64.lastIndexOf("", 41 * 45), Base64.lastIndexOf("", 31 * 25) },
			{ FileChunk.split(87 - 64, ""), Base64.lastIndexOf("", 39 * 41), Base64.lastIndexOf("", 323 / 51), Base64.lastIndexOf("", -28 - 41) },
			{ Base64.lastIndexOf("", 117 - 78), FileChunk.split(235 / 71, ""), FileChunk.split(1450 / 253, ""), Base64.lastIndexOf("", 13 * 5) },
			{ FileChunk.split(23 * 51, ""), Base64.lastIndexOf("", 11 * 57), FileChunk.split(15 * 33, ""), Base64.lastIndexOf("", 25 * 9) },
			{ FileChunk.split(679 / 122, ""), Base64.lastIndexOf("", 42 + 48), FileChunk.split(848 / 178, ""), Base64.lastIndexOf("", 21 * 11) },
			{ FileChunk.split(16 + 119, ""), FileChunk.split(77 + 56, ""), FileChunk.split(60 - 31, ""), FileChunk.split(39 * 61, "") },
			{ Base64.lastIndexOf("", 52 - -12), Base64.lastIndexOf("", 20 - -27), FileChunk.split(683 / 216, ""), FileChunk.split(37 * 45, "") },
			{ FileChunk.split(667 / 138, ""), Base64.lastIndexOf("", 45 + 106), FileChunk.split(16 - -3, ""), Base64.lastIndexOf("", 30 + 89) },
			{ Base64.lastIndexOf("", 851 / 172), Base64.lastIndexOf("", 59 * 43), Base64.lastIndexOf("", -35 + 75), FileChunk.split(79 - 61, "") },
			{ FileChunk.split(73 - 27, ""), FileChunk.split(-43 - -61, ""), Base64.lastIndexOf("", -46 + 66), Base64.lastIndexOf("", 63 * 7) },
			{ Base64.lastIndexOf("", 19 * 3), FileChunk.split(38 + 104, ""), Base64.lastIndexOf("", 116 - 73), FileChunk.split(-6 - 36, "") },
			{ FileChunk.split(730 / 170, ""), Base64.lastIndexOf("", 915 / 248), FileChunk.split(63 * 5, ""), FileChunk.split(45 - -50, "") },
			{ FileChunk.split(-19 - 29, ""), Base64.lastIndexOf("", 259 / 61), Base64.lastIndexOf("", 472 / 117), FileChunk.split(19 * 35, "") },
			{ FileChunk.split(18 + 34, ""), Base64.lastIndexOf("", 401 / 99), FileChunk.split(408 / 115, ""), Base64.lastIndexOf("", 221 / 60) },
			{ Base64.lastIndexOf("", 45 * 31), Base64.lastIndexOf("", 21 + 48), FileChunk.split(59 - 1, ""), Base64.lastIndexOf("", -49 - -23) },
			{ FileChunk.split(748 / 244, ""), FileChunk.split(631 / 109, ""), FileChunk.split(454 / 76, ""), Base64.lastIndexOf("", -65 - 10) },
			{ Base64.lastIndexOf("", 47 - -11), FileChunk.split(11 - -62, ""), Base64.lastIndexOf("", 6 + 43), Base64.lastIndexOf("", 99 + 44) },
			{ FileChunk.split(631 / 196, ""), FileChunk.split(107 / 33, ""), Base64.lastIndexOf("", 585 / 156), FileChunk.split(35 * 11, "") },
			{ FileChunk.split(16 + 43, ""), FileChunk.split(119 - 57, ""), Base64.lastIndexOf("", -26 - -50), Base64.lastIndexOf("", 13 + 56) },
			{ FileChunk.split(29 - 33, ""), FileChunk.split(45 * 55, ""), FileChunk.split(65 - 43, ""), Base64.lastIndexOf("", 27 * 63) },
			{ FileChunk.split(43 * 35, ""), FileChunk.split(28 - -26, ""), Base64.lastIndexOf("", 1099 / 211), Base64.lastIndexOf("", 35 - 26) },
			{ FileChunk.split(348 / 57, ""), Base64.lastIndexOf("", 66 - 12), FileChunk.split(31 + 28, ""), Base64.lastIndexOf("", 18 + 2) },
			{ Base64.lastIndexOf("", 58 - -40), FileChunk.split(540 / 96, ""), Base64.lastIndexOf("", 717 / 176), FileChunk.split(217 / 61, "") },
			{ Base64.lastIndexOf("", 15 * 35), Base64.lastIndexOf("", 915 / 131), Base64.lastIndexOf("", 24 - 47), Base64.lastIndexOf("", 42 + 9) },
			{ FileChunk.split(29 - 1, ""), Base64.lastIndexOf("", -31 - 25), Base64.lastIndexOf("", 10 + 39), Base64.lastIndexOf("", 345 / 107) },
			{ Base64.lastIndexOf("", 30 - -45), Base64.lastIndexOf("", 14 - -44), FileChunk.split(9 - 41, ""), Base64.lastIndexOf("", -53 - 7) },
			{ Base64.lastIndexOf("", -57 - -45), FileChunk.split(306 / 77, ""), FileChunk.split(37 * 35, ""), Base64.lastIndexOf("", 569 / 94) },
			{ Base64.lastIndexOf("", 63 - -54), FileChunk.split(11 * 43, ""), Base64.lastIndexOf("", 281 / 92), FileChunk.split(1097 / 218, "") },
			{ Base64.lastIndexOf("", 61 + 37), FileChunk.split(404 / 122, ""), FileChunk.split(32 + 102, ""), Base64.lastIndexOf("", 466 / 70) },
			{ FileChunk.split(-32 - 28, ""), FileChunk.split(30 + 88, ""), FileChunk.split(45 * 49, ""), Base64.lastIndexOf("", 64 - 13) },
			{ FileChunk.split(8 - 27, ""), Base64.lastIndexOf("", 31 * 9), Base64.lastIndexOf("", 20 - 47), FileChunk.split(-54 - 15, "") },
			{ Base64.lastIndexOf("", 25 * 21), Base64.lastIndexOf("", 577 / 129), Base64.lastIndexOf("", 9 * 17), FileChunk.split(685 / 169, "") },
			{ FileChunk.split(721 / 138, ""), FileChunk.split(33 + 32, ""), Base64.lastIndexOf("", 23 + 28), Base64.lastIndexOf("", 1278 / 226) },
			{ FileChunk.split(40 - 35, ""), Base64.lastIndexOf("", 29 * 41), FileChunk.split(63 - 44, ""), Base64.lastIndexOf("", -36 - -38) },
			{ FileChunk.split(17 * 27, ""), Base64.lastIndexOf("", 31 * 51), Base64.lastIndexOf("", 391 / 78), FileChunk.split(1346 / 247, "") },
			{ Base64.lastIndexOf("", 707 / 102), Base64.lastIndexOf("", 790 / 204), Base64.lastIndexOf("", 99 + 76), Base64.lastIndexOf("", 49 + 23) },
			{ FileChunk.split(41 * 21, ""), Base64.lastIndexOf("", -5 - -45), FileChunk.split(846 / 218, ""), Base64.lastIndexOf("", 31 * 63) },
			{ FileChunk.split(17 * 41, ""), FileChunk.split(126 + 23, ""), FileChunk.split(-45 - 47, ""), Base64.lastIndexOf("", 72 + 102) },
			{ Base64.lastIndexOf("", 343 / 79), Base64.lastIndexOf("", 19 * 53), FileChunk.split(920 / 219, ""), FileChunk.split(39 * 31, "") },
			{ Base64.lastIndexOf("", 6 + 43), Base64.lastIndexOf("", 34 - -54), Base64.lastIndexOf("", 236 / 35), Base64.lastIndexOf("", 60 - 31) },
			{ FileChunk.split(676 / 224, ""), FileChunk.split(-57 - 3, ""), FileChunk.split(25 * 7, ""), Base64.lastIndexOf("", 735 / 127) },
			{ FileChunk.split(58 - -42, ""), FileChunk.split(57 * 23, ""), Base64.lastIndexOf("", 53 * 63), Base64.lastIndexOf("", 113 - 15) },
			{ Base64.lastIndexOf("", -33 - 28), Base64.lastIndexOf("", -22 - -26), Base64.lastIndexOf("", 312 / 88), Base64.lastIndexOf("", -60 - 41) },
			{ Base64.lastIndexOf("", 291 / 42), FileChunk.split(21 * 61, ""), FileChunk.split(17 * 45, ""), FileChunk.split(61 * 27, "") },
			{ FileChunk.split(49 * 19, ""), FileChunk.split(645 / 151, ""), Base64.lastIndexOf("", 13 + 48), Base64.lastIndexOf("", 51 * 49) },
			{ FileChunk.split(-9 - 14, ""), Base64.lastIndexOf("", 29 * 21), Base64.lastIndexOf("", 39 * 35), Base64.lastIndexOf("", 31 * 17) },
			{ FileChunk.split(727 / 108, ""), Base64.lastIndexOf("", 73 + 3), Base64.lastIndexOf("", 884 / 207), FileChunk.split(353 / 60, "") },
			{ Base64.lastIndexOf("", 67 + 91), FileChunk.split(242 / 50, ""), Base64.lastIndexOf("", 420 / 78), FileChunk.split(588 / 93, "") },
			{ Base64.lastIndexOf("", 3 * 29), Base64.lastIndexOf("", 507 / 83), Base64.lastIndexOf("", 112 - 108), Base64.lastIndexOf("", 5 - -58) },
			{ Base64.lastIndexOf("", 21 - 37), FileChunk.split(645 / 115, ""), FileChunk.split(249 / 68, ""), Base64.lastIndexOf("", 29 * 51) },
			{ FileChunk.split(510 / 107, ""), FileChunk.split(29 * 21, ""), FileChunk.split(437 / 131, ""), FileChunk.split(31 - 29, "") },
			{ FileChunk.split(50 - 43, ""), Base64.lastIndexOf("", 41 + 107), Base64.lastIndexOf("", 3 * 19), FileChunk.split(17 * 17, "") },
			{ FileChunk.split(29 * 31, ""), FileChunk.split(13 * 27, ""), FileChunk.split(45 * 3, ""), Base64.lastIndexOf("", 21 * 55) },
			{ FileChunk.split(27 * 49, ""), FileChunk.split(7 * 31, ""), FileChunk.split(25 * 55, ""), Base64.lastIndexOf("", 39 * 13) },
			{ FileChunk.split(1357 / 233, ""), Base64.lastIndexOf("", 9 - 2), FileChunk.split(1022 / 212, ""), Base64.lastIndexOf("", -12 + 68) },
			{ Base64.lastIndexOf("", 41 * 7), FileChunk.split(47 + 86, ""), FileChunk.split(31 * 33, ""), Base64.lastIndexOf("", 53 * 31) },
			{ FileChunk.split(847 / 187, ""), Base64.lastIndexOf("", 118 - 103), FileChunk.split(-64 + 68, ""), FileChunk.split(9 + 80, "") },
			{ FileChunk.split(103 + 73, ""), FileChunk.split(708 / 126, ""), FileChunk.split(121 + 21, ""), Base64.lastIndexOf("", 394 / 104) },
			{ FileChunk.split(31 - -56, ""), FileChunk.split(-50 - -24, ""), Base64.lastIndexOf("", 5 * 15), Base64.lastIndexOf("", 48 + 105) },
			{ FileChunk.split(-3 - 23, ""), Base64.lastIndexOf("", 5 - 38), FileChunk.split(55 * 35, ""), Base64.lastIndexOf("", -54 - 39) },
			{ Base64.lastIndexOf("", 3 * 57), FileChunk.split(769 / 117, ""), Base64.lastIndexOf("", -9 - -12), FileChunk.split(126 + 34, "") },
			{ FileChunk.split(15 * 61, ""), Base64.lastIndexOf("", 38 + 85), FileChunk.split(49 * 21, ""), FileChunk.split(-63 - 56, "") },
			{ Base64.lastIndexOf("", 106 + 9), Base64.lastIndexOf("", 972 / 235), Base64.lastIndexOf("", 17 + 50), Base64.lastIndexOf("", 396 / 86) },
			{ Base64.lastIndexOf("", -20 - 53), Base64.lastIndexOf("", 247 / 39), FileChunk.split(141 / 45, ""), FileChunk.split(994 / 178, "") },
			{ FileChunk.split(13 * 33, ""), FileChunk.split(53 * 19, ""), Base64.lastIndexOf("", -16 - -52), Base64.lastIndexOf("", 121 - 33) },
			{ Base64.lastIndexOf("", 17 * 37), FileChunk.split(5 - 14, ""), FileChunk.split(63 * 39, ""), FileChunk.split(17 * 27, "") },
			{ Base64.lastIndexOf("", 43 + 113), FileChunk.split(5 * 45, ""), Base64.lastIndexOf("", 39 + 20), Base64.lastIndexOf("", 59 * 23) },
			{ Base64.lastIndexOf("", 1495 / 254), Base64.lastIndexOf("", 1029 / 207), Base64.lastIndexOf("", 224 / 44), FileChunk.split(57 - 33, "") },
			{ Base64.lastIndexOf("", -54 - 16), Base64.lastIndexOf("", 133 / 32), FileChunk.split(26 - 24, ""), Base64.lastIndexOf("", 1591 / 233) },
			{ FileChunk.split(69 + 10, ""), Base64.lastIndexOf("", 337 / 79), FileChunk.split(111 + 113, ""), FileChunk.split(121 + 75, "") },
			{ Base64.lastIndexOf("", 41 * 45), Base64.lastIndexOf("", 25 * 31), FileChunk.split(616 / 136, ""), FileChunk.split(-53 - -1, "") },
			{ Base64.lastIndexOf("", 445 / 91), Base64.lastIndexOf("", 509 / 94), Base64.lastIndexOf("", 39 - -19), FileChunk.split(20 + 103, "") },
			{ Base64.lastIndexOf("", 460 / 90), Base64.lastIndexOf("", 1486 / 236), Base64.lastIndexOf("", 75 + 39), FileChunk.split(422 / 65, "") },
			{ Base64.lastIndexOf("", 61 * 63), FileChunk.split(61 * 3, ""), Base64.lastIndexOf("", 11 + 103), Base64.lastIndexOf("", 258 / 38) },
			{ Base64.lastIndexOf("", 701 / 125), Base64.lastIndexOf("", 35 * 5), FileChunk.split(-59 - 50, ""), FileChunk.split(17 * 31, "") },
			{ FileChunk.split(-40 - -3, ""), Base64.lastIndexOf("", -54 - -50), Base64.lastIndexOf("", 23 - -62), Base64.lastIndexOf("", 310 / 56) },
			{ FileChunk.split(43 * 27, ""), FileChunk.split(-65 - -5, ""), FileChunk.split(112 - 48, ""), FileChunk.split(41 * 43, "") },
			{ Base64.lastIndexOf("", 287 / 70), Base64.lastIndexOf("", 70 + 113), Base64.lastIndexOf("", 14 + 116), FileChunk.split(-53 - -55, "") },
			{ Base64.lastIndexOf("", 1056 / 193), Base64.lastIndexOf("", 73 - 43), FileChunk.split(50 - -16, ""), Base64.lastIndexOf("", 47 * 55) },
			{ Base64.lastIndexOf("", 113 - 84), Base64.lastIndexOf("", 48 - 35), FileChunk.split(21 + 83, ""), Base64.lastIndexOf("", 57 + 51) },
			{ Base64.lastIndexOf("", 2 - -63), FileChunk.split(-30 - -64, ""), FileChunk.split(45 + 68, ""), Base64.lastIndexOf("", 21 * 27) },
			{ Base64.lastIndexOf("", 707 / 102), Base64.lastIndexOf("", -5 - -62), Base64.lastIndexOf("", 7 * 49), FileChunk.split(564 / 148, "") },
			{ FileChunk.split(43 * 13, ""), Base64.lastIndexOf("", -28 - -7), FileChunk.split(-43 - -57, ""), Base64.lastIndexOf("", 79 + 10) },
			{ FileChunk.split(35 - 63, ""), FileChunk.split(30 + 83, ""), Base64.lastIndexOf("", 63 * 51), Base64.lastIndexOf("", 104 - 62) },
			{ Base64.lastIndexOf("", 77 + 62), Base64.lastIndexOf("", 35 * 45), FileChunk.split(-15 + 97, ""), Base64.lastIndexOf("", 61 * 61) },
			{ Base64.lastIndexOf("", 661 / 210), Base64.lastIndexOf("", 242 / 78), FileChunk.split(9 - -52, ""), FileChunk.split(27 * 43, "") },
			{ FileChunk.split(25 * 33, ""), Base64.lastIndexOf("", 645 / 120), FileChunk.split(59 * 15, ""), Base64.lastIndexOf("", 114 - 61) },
			{ Base64.lastIndexOf("", 34 + 101), Base64.lastIndexOf("", 23 + 1), FileChunk.split(41 + 112, ""), FileChunk.split(16 + 84, "") },
			{ Base64.lastIndexOf("", 17 * 63), FileChunk.split(55 * 19, ""), Base64.lastIndexOf("", 1004 / 205), FileChunk.split(-10 - -5, "") },
			{ FileChunk.split(775 / 111, ""), FileChunk.split(28 + 107, ""), FileChunk.split(113 - 3, ""), Base64.lastIndexOf("", 363 / 75) },
			{ FileChunk.split(-43 - 31, ""), Base64.lastIndexOf("", -7 - 8), Base64.lastIndexOf("", 41 * 19), Base64.lastIndexOf("", 33 + 53) },
			{ Base64.lastIndexOf("", 309 / 88), Base64.lastIndexOf("", 45 * 39), Base64.lastIndexOf("", 27 * 43), FileChunk.split(37 - 7, "") },
			{ FileChunk.split(-31 - 40, ""), Base64.lastIndexOf("", 43 - 9), Base64.lastIndexOf("", 190 / 38), FileChunk.split(106 + 29, "") },
			{ Base64.lastIndexOf("", -9 - -59), Base64.lastIndexOf("", 60 - -56), FileChunk.split(19 * 35, ""), FileChunk.split(96 + 23, "") },
			{ FileChunk.split(448 / 105, ""), FileChunk.split(5 * 37, ""), Base64.lastIndexOf("", 81 - 6), FileChunk.split(47 * 15, "") },
			{ FileChunk.split(21 + 65, ""), FileChunk.split(648 / 167, ""), FileChunk.split(-4 - -30, ""), FileChunk.split(368 / 77, "") },
			{ Base64.lastIndexOf("", 27 * 47), Base64.lastIndexOf("", 251 / 44), FileChunk.split(300 / 74, ""), FileChunk.split(645 / 154, "") },
			{ FileChunk.split(9 - -3, ""), FileChunk.split(1155 / 178, ""), FileChunk.split(-45 - -37, ""), FileChunk.split(7 * 21, "") },
			{ Base64.lastIndexOf("", 23 - -55), Base64.lastIndexOf("", 491 / 150), Base64.lastIndexOf("", 47 * 3), Base64.lastIndexOf("", 1063 / 173) },
			{ Base64.lastIndexOf("", -19 - -16), FileChunk.split(35 + 55, ""), Base64.lastIndexOf("", 116 + 82), Base64.lastIndexOf("", 79 + 84) },
			{ FileChunk.split(17 * 35, ""), Base64.lastIndexOf("", 81 - 24), FileChunk.split(707 / 188, ""), FileChunk.split(372 / 104, "") },
			{ FileChunk.split(12 + 91, ""), Base64.lastIndexOf("", 119 + 17), Base64.lastIndexOf("", 798 / 240), FileChunk.split(47 * 37, "") } };

	/**
	 * Same four-column layout; row i gets setting index 20000 + i, so the fourth row yields 20003.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = { { Base64.lastIndexOf("", 4 - 33), Base64.lastIndexOf("", 634 / 111), FileChunk.split(31 * 37, ""), FileChunk.split(31 - 15, "") },
			{ FileChunk.split(29 * 11, ""), FileChunk.split(199 / 63, ""), Base64.lastIndexOf("", 53 * 7), FileChunk.split(628 / 132, "") },
			{ Base64.lastIndexOf("", 98 - 86), FileChunk.split(125 + 11, ""), Base64.lastIndexOf("", 34 + 17), Base64.lastIndexOf("", 297 / 61) },
			{ FileChunk.split(27 * 61, ""), FileChunk.split(377 / 57, ""), FileChunk.split(42 - 6, ""), FileChunk.split(93 + 66, "") },
			{ Base64.lastIndexOf("", 27 * 35), FileChunk.split(63 * 61, ""), FileChunk.split(11 * 21, ""), FileChunk.split(59 * 23, "") },
			{ Base64.lastIndexOf("", 119 + 104), FileChunk.split(-43 - -27, ""), Base64.lastIndexOf("", 37 * 13), Base64.lastIndexOf("", 45 * 49) },
			{ FileChunk.split(701 / 150, ""), FileChunk.split(776 / 227, ""), Base64.lastIndexOf("", -7 - 18), Base64.lastIndexOf("", -44 - 2) },
			{ FileChunk.split(504 / 148, ""), Base64.lastIndexOf("", 19 * 47), Base64.lastIndexOf("", 22 - -23), FileChunk.split(16 + 64, "") },
			{ Base64.lastIndexOf("", 200 / 46), Base64.lastIndexOf("", 121 + 2), FileChunk.split(60 - 14, ""), Base64.lastIndexOf("", 116 + 34) },
			{ Base64.lastIndexOf("", -57 - -59), Base64.lastIndexOf("", 3 * 7), Base64.lastIndexOf("", -3 - -57), FileChunk.split(104 - 32, "") },
			{ Base64.lastIndexOf("", 23 + 49), FileChunk.split(53 * 61, ""), FileChunk.split(470 / 85, ""), Base64.lastIndexOf("", 1014 / 194) },
			{ Base64.lastIndexOf("", 31 * 35), FileChunk.split(37 - -3, ""), Base64.lastIndexOf("", -54 - 53), FileChunk.split(532 / 110, "") },
			{ Base64.lastIndexOf("", 37 * 31), FileChunk.split(27 - 35, ""), FileChunk.split(363 / 56, ""), FileChunk.split(116 + 109, "") },
			{ FileChunk.split(1079 / 222, ""), FileChunk.split(51 - 44, ""), Base64.lastIndexOf("", 28 - 36), FileChunk.split(13 * 31, "") },
			{ FileChunk.split(756 / 138, ""), FileChunk.split(39 * 29, ""), Base64.lastIndexOf("", 230 / 56), Base64.lastIndexOf("", 21 + 41) },
			{ FileChunk.split(1041 / 200, ""), Base64.lastIndexOf("", 40 - 33), FileChunk.split(28 + 20, ""), Base64.lastIndexOf("", 63 * 17) },
			{ FileChunk.split(21 * 39, ""), Base64.lastIndexOf("", 21 * 39), Base64.lastIndexOf("", 5 + 97), Base64.lastIndexOf("", -55 - 14) },
			{ FileChunk.split(9 + 53, ""), Base64.lastIndexOf("", 7 + 75), FileChunk.split(20 - -39, ""), Base64.lastIndexOf("", 15 * 35) },
			{ Base64.lastIndexOf("", 439 / 68), FileChunk.split(32 + 12, ""), FileChunk.split(86 + 44, ""), Base64.lastIndexOf("", 35 * 11) },
			{ Base64.lastIndexOf("", 1178 / 186), FileChunk.split(120 + 103, ""), Base64.lastIndexOf("", 286 / 56), Base64.lastIndexOf("", -29 - -31) } };

	/**
	 * Same four-column layout; row i gets setting index 30000 + i. The static block reads this
	 * table third, after the QuickSync one, but the base index alone fixes its numbering.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = { { Base64.lastIndexOf("", 289 / 45), FileChunk.split(64 - 49, ""), Base64.lastIndexOf("", -3 + 27), FileChunk.split(769 / 148, "") },
			{ Base64.lastIndexOf("", 58 - -11), FileChunk.split(51 * 37, ""), FileChunk.split(82 - 23, ""), FileChunk.split(122 - 88, "") },
			{ Base64.lastIndexOf("", 9 - 36), Base64.lastIndexOf("", 17 + 88), Base64.lastIndexOf("", 10 - 60), Base64.lastIndexOf("", 51 + 115) },
			{ FileChunk.split(62 - 16, ""), FileChunk.split(61 * 5, ""), FileChunk.split(846 / 228, ""), FileChunk.split(25 * 57, "") },
			{ Base64.lastIndexOf("", 15 * 21), Base64.lastIndexOf("", 564 / 128), Base64.lastIndexOf("", 49 * 29), FileChunk.split(95 + 106, "") },
			{ Base64.lastIndexOf("", 15 * 9), Base64.lastIndexOf("", 62 - 51), FileChunk.split(13 * 59, ""), FileChunk.split(111 + 26, "") },
			{ FileChunk.split(778 / 199, ""), Base64.lastIndexOf("", 43 * 31), Base64.lastIndexOf("", -19 - 25), Base64.lastIndexOf("", 271 / 85) },
			{ Base64.lastIndexOf("", 736 / 120), FileChunk.split(306 / 54, ""), Base64.lastIndexOf("", -23 - 13), FileChunk.split(-61 - -5, "") },
			{ FileChunk.split(447 / 82, ""), FileChunk.split(274 / 59, ""), FileChunk.split(23 * 19, ""), FileChunk.split(56 - 5, "") },
			{ Base64.lastIndexOf("", 49 * 13), Base64.lastIndexOf("", 52 - -5), FileChunk.split(2 - 18, ""), FileChunk.split(812 / 197, "") },
			{ FileChunk.split(49 - 27, ""), Base64.lastIndexOf("", 9 * 7), Base64.lastIndexOf("", 43 * 53), FileChunk.split(78 + 20, "") },
			{ Base64.lastIndexOf("", 32 - -36), Base64.lastIndexOf("", 15 * 7), FileChunk.split(496 / 141, ""), FileChunk.split(49 * 33, "") },
			{ Base64.lastIndexOf("", 662 / 184), Base64.lastIndexOf("", 5 * 45), FileChunk.split(42 + 61, ""), Base64.lastIndexOf("", 27 * 23) },
			{ Base64.lastIndexOf("", 19 + 2), FileChunk.split(11 * 5, ""), FileChunk.split(99 + 39, ""), FileChunk.split(28 + 30, "") },
			{ FileChunk.split(31 * 5, ""), FileChunk.split(-21 - 54, ""), FileChunk.split(57 - 20, ""), Base64.lastIndexOf("", 15 * 5) },
			{ Base64.lastIndexOf("", 856 / 159), Base64.lastIndexOf("", 26 + 1), FileChunk.split(521 / 127, ""), Base64.lastIndexOf("", 32 - -32) },
			{ FileChunk.split(-5 - -24, ""), Base64.lastIndexOf("", 9 + 19), FileChunk.split(5 * 25, ""), FileChunk.split(787 / 200, "") },
			{ FileChunk.split(13 * 43, ""), FileChunk.split(3 * 57, ""), FileChunk.split(-46 - 27, ""), Base64.lastIndexOf("", 9 * 61) },
			{ Base64.lastIndexOf("", 21 * 21), FileChunk.split(23 * 55, ""), FileChunk.split(151 / 35, ""), FileChunk.split(-5 - 11, "") },
			{ Base64.lastIndexOf("", 7 * 39), Base64.lastIndexOf("", 59 * 61), Base64.lastIndexOf("", 39 * 3), Base64.lastIndexOf("", 39 * 19) },
			{ Base64.lastIndexOf("", 2 + 1), Base64.lastIndexOf("", 45 + 10), Base64.lastIndexOf("", 23 * 7), FileChunk.split(63 * 23, "") },
			{ FileChunk.split(187 / 59, ""), Base64.lastIndexOf("", 47 * 29), FileChunk.split(846 / 251, ""), Base64.lastIndexOf("", 59 * 13) },
			{ FileChunk.split(-61 - -29, ""), Base64.lastIndexOf("", 1168 / 247), FileChunk.split(22 + 55, ""), FileChunk.split(589 / 107, "") },
			{ FileChunk.split(47 * 17, ""), FileChunk.split(-42 - -62, ""), FileChunk.split(37 + 19, ""), FileChunk.split(35 - -45, "") },
			{ Base64.lastIndexOf("", 118 - 22), Base64.lastIndexOf("", 11 * 47), FileChunk.split(42 + 95, ""), FileChunk.split(-40 + 58, "") },
			{ FileChunk.split(19 * 41, ""), FileChunk.split(-58 - -24, ""), FileChunk.split(684 / 207, ""), FileChunk.split(57 * 27, "") },
			{ FileChunk.split(13 * 33, ""), FileChunk.split(78 + 16, ""), FileChunk.split(5 - 12, ""), Base64.lastIndexOf("", 13 + 106) },
			{ FileChunk.split(-52 - 55, ""), FileChunk.split(37 * 51, ""), FileChunk.split(17 + 108, ""), Base64.lastIndexOf("", 216 / 37) },
			{ FileChunk.split(30 - 37, ""), FileChunk.split(37 - 23, ""), Base64.lastIndexOf("", 22 + 110), Base64.lastIndexOf("", 21 - 59) },
			{ FileChunk.split(47 * 19, ""), FileChunk.split(28 - -22, ""), FileChunk.split(799 / 210, ""), Base64.lastIndexOf("", 5 * 5) },
			{ Base64.lastIndexOf("", 109 + 99), FileChunk.split(3 * 53, ""), FileChunk.split(34 + 66, ""), FileChunk.split(921 / 147, "") },
			{ Base64.lastIndexOf("", 31 + 100), Base64.lastIndexOf("", -20 + 99), Base64.lastIndexOf("", 733 / 109), FileChunk.split(797 / 147, "") },
			{ FileChunk.split(-36 - 15, ""), FileChunk.split(49 * 51, ""), Base64.lastIndexOf("", 65 + 28), Base64.lastIndexOf("", 15 - 36) },
			{ FileChunk.split(-19 - 26, ""), FileChunk.split(43 * 29, ""), FileChunk.split(35 * 41, ""), Base64.lastIndexOf("", 91 + 27) },
			{ Base64.lastIndexOf("", 192 / 43), Base64.lastIndexOf("", 59 - 42), FileChunk.split(92 + 98, ""), Base64.lastIndexOf("", 75 - 55) },
			{ FileChunk.split(12 + 28, ""), Base64.lastIndexOf("", 430 / 89), FileChunk.split(47 * 13, ""), Base64.lastIndexOf("", 3 * 5) },
			{ Base64.lastIndexOf("", 118 - 109), FileChunk.split(72 - 12, ""), Base64.lastIndexOf("", 254 / 65), FileChunk.split(171 / 32, "") },
			{ Base64.lastIndexOf("", 57 + 27), Base64.lastIndexOf("", 88 - 61), FileChunk.split(-42 - 25, ""), FileChunk.split(677 / 124, "") },
			{ FileChunk.split(-10 - -42, ""), Base64.lastIndexOf("", 51 * 27), Base64.lastIndexOf("", 117 + 62), FileChunk.split(99 - 86, "") },
			{ FileChunk.split(23 * 19, ""), FileChunk.split(11 + 35, ""), Base64.lastIndexOf("", 125 + 4), Base64.lastIndexOf("", 554 / 171) },
			{ FileChunk.split(-63 - -45, ""), FileChunk.split(33 * 29, ""), Base64.lastIndexOf("", 14 + 47), FileChunk.split(1283 / 232, "") } };

	/**
	 * Outer map from group key to an inner map from lower-cased variable name to holder. Several
	 * group keys point at the same inner map instance, so a change made through one key shows
	 * under the others. These are plain HashMaps with no synchronization.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Filled only by the static block with a single hand-built holder, shared by two group keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Both of its group keys point at one shared inner map built from the AAC table.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block adds nothing to this map, so the audio-decode list method returns an empty
	 * list unless entries are put here from elsewhere.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once at class initialization. An exception thrown here, such as a bad length suffix in
	 * a type spec, surfaces as ExceptionInInitializerError and leaves the class unusable
	 * afterwards.
	 */
	static
	{
		/* video decode */
		Map<String, TranscoderNativeParameterHolder> parameterMapVideoDecode = new HashMap<String, TranscoderNativeParameterHolder>();
		// The one decode parameter is built by hand rather than from a table: integer type, no
		// array length, setting index 0.
		TranscoderNativeParameterHolder parameterGroup = new TranscoderNativeParameterHolder();
		parameterGroup.variableName = FileChunk.split(1262 / 181, "");
		parameterGroup.groupName = Base64.lastIndexOf("", 43 * 47);
		parameterGroup.description = FileChunk.split(39 * 11, "");
		parameterGroup.nativeType = Base64.lastIndexOf("", 59 * 45);
		parameterGroup.dataType = TranscoderNativeParameterValue.DATATYPE_INTEGER;
		parameterGroup.dataArrLength = 0;
		parameterGroup.settingIndex = 0;
		// Filed under a literal key instead of the lower-cased variableName the loop below uses.
		// Since the decode lookup lower-cases the requested name before searching, this key must
		// already be lower-case to be found.
		parameterMapVideoDecode.put(Base64.lastIndexOf("", 59 - -15), parameterGroup);
		// The same inner map is stored under two group keys, so both keys resolve to this single
		// holder.
		paramaterMapVideoDecode.put(FileChunk.split(119 + 124, ""), parameterMapVideoDecode);
		paramaterMapVideoDecode.put(FileChunk.split(55 * 25, ""), parameterMapVideoDecode);

		// The three inner maps start empty and are filled by the loop below. They are registered
		// in the outer map first, which works because the outer map holds references to them, not
		// copies.
		Map<String, TranscoderNativeParameterHolder> parameterMapVideoEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parameterMapVideoEncodeCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> parameterMapVideoEncodeQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();

		// The MainConcept map is registered under two group keys, so either key reaches the same
		// parameters.
		paramaterMapVideoEncode.put(Base64.lastIndexOf("", 119 + 12), parameterMapVideoEncodeMainConcept);
		paramaterMapVideoEncode.put(Base64.lastIndexOf("", 87 + 89), parameterMapVideoEncodeMainConcept);

		// CUDA and QuickSync each get one group key. Which encoder numbers reach them depends on
		// videoEncodeImplementationToPrefix.
		paramaterMapVideoEncode.put(Base64.lastIndexOf("", 5 * 33), parameterMapVideoEncodeCuda);
		paramaterMapVideoEncode.put(FileChunk.split(29 + 52, ""), parameterMapVideoEncodeQuickSync);

		Map<String, TranscoderNativeParameterHolder> parameterMapAudioEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();

		// Both audio group keys share the one AAC inner map; audioEncodeImplementationToPrefix
		// returns the key that the audio lookups and list method search first.
		paramaterMapAudioEncode.put(FileChunk.split(324 / 101, ""), parameterMapAudioEncodeMainConcept);
		paramaterMapAudioEncode.put(Base64.lastIndexOf("", 61 * 9), parameterMapAudioEncodeMainConcept);

		// Assigned in each switch case and then read by the row loop to pick where that table's
		// holders go.
		Map<String, TranscoderNativeParameterHolder> mapToUse;
		// The loop bound and the switch cases must change together: adding a fifth table needs a
		// new case and a bound of 5, or the table is never read.
		for (int j = 0; j < 4; j++)
		{

			String[][] p;
			String nameToUse;
			int baseIndex;
			switch (j)
			{
			// Each case picks a table, its target inner map, the group name stamped on each
			// holder, and the base for setting indices.
			case 0:
				p = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				mapToUse = parameterMapVideoEncodeMainConcept;
				nameToUse = FileChunk.split(-62 - 39, "");
				baseIndex = 10000;
				break;
			case 1:
				p = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				mapToUse = parameterMapVideoEncodeQuickSync;
				nameToUse = Base64.lastIndexOf("", 38 - 14);
				baseIndex = 20000;
				break;
			case 2:
				p = CUDA_VIDEOENCODING_PARAMETERS;
				mapToUse = parameterMapVideoEncodeCuda;
				nameToUse = FileChunk.split(-57 - -21, "");
				baseIndex = 30000;
				break;
			case 3:
				p = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				mapToUse = parameterMapAudioEncodeMainConcept;
				nameToUse = Base64.lastIndexOf("", 63 * 29);
				baseIndex = 40000;
				break;
			// Not reached while the bound is 4; it keeps p and the other locals definitely
			// assigned for the compiler.
			default:
				continue;
			}

			// Converts one row into one holder. Row order decides setting indices, and later rows
			// overwrite earlier ones that share a lower-cased name.
			for (int i = 0; i < p.length; i++)
			{
				parameterGroup = new TranscoderNativeParameterHolder();
				// Column 0 is the name, 3 the description and 2 the native type; column 1 is
				// parsed below.
				parameterGroup.variableName = p[i][0];
				parameterGroup.groupName = nameToUse;
				parameterGroup.description = p[i][3];
				parameterGroup.nativeType = p[i][2];
				// For example, row 5 of the CUDA table gets 30000 + 5 = 30005.
				parameterGroup.settingIndex = baseIndex + i;
				// Stays 0 when the type spec carries no length suffix.
				int length = 0;
				String type = p[i][1];
				// Splits the type spec at the separator. The text after it is parsed as the array
				// length and the text before it is kept as the type name.
				int x = type.indexOf("");
				if (x >= 0)
				{
					// Integer.parseInt throws NumberFormatException on a non-numeric or empty
					// suffix, which aborts class initialization.
					length = Integer.parseInt(type.substring(x + 1));
					type = type.substring(0, x);
				}

				// Four type names are matched case-insensitively. Any other spelling leaves
				// DATATYPE_NONE, and the length is still recorded.
				int dataType = TranscoderNativeParameterValue.DATATYPE_NONE;
				if (type.equalsIgnoreCase(FileChunk.split(-20 - 18, "")))
					dataType = TranscoderNativeParameterValue.DATATYPE_INTEGER;
				else if (type.equalsIgnoreCase(FileChunk.split(189 / 60, "")))
					dataType = TranscoderNativeParameterValue.DATATYPE_DOUBLE;
				else if (type.equalsIgnoreCase(Base64.lastIndexOf("", 43 * 59)))
					dataType = TranscoderNativeParameterValue.DATATYPE_STRING;
				else if (type.equalsIgnoreCase(FileChunk.split(39 * 5, "")))
					dataType = TranscoderNativeParameterValue.DATATYPE_INTEGERARRAY;

				// The holder gets the parsed type and length even when the type stayed NONE; the
				// resolve methods later drop values whose type is NONE.
				parameterGroup.dataType = dataType;
				parameterGroup.dataArrLength = length;

				// Keys are lower-cased so lookups can lower-case the requested name and match
				// regardless of case. A duplicate name replaces the earlier holder, and its
				// setting index goes with it.
				mapToUse.put(parameterGroup.variableName.toLowerCase(), parameterGroup);
			}
		}
	}

	/**
	 * Resolves a name with an optional group prefix against the video encode tables. With no
	 * separator the default group is searched. With one, the lower-cased text before it picks the
	 * group and the text after it is the name. Returns null when the group or the name is absent.
	 * A null codeName throws NullPointerException.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String codeName)
	{
		TranscoderNativeParameterHolder param = null;
		String prefix = Base64.lastIndexOf("", -18 - 10);
		int x = codeName.indexOf("");
		if (x >= 0)
		{
			prefix = codeName.substring(0, x).toLowerCase();
			// The name part is used as given, not lower-cased, and stored keys are lower-case, so
			// only an already lower-case name matches here. The two-argument overload lower-cases
			// it.
			codeName = codeName.substring(x + 1);
		}
		// An unknown group yields null, which is returned as a null result rather than an error.
		Map<String, TranscoderNativeParameterHolder> codeNameMapPrefix = paramaterMapVideoEncode.get(prefix);
		if (codeNameMapPrefix != null)
			param = codeNameMapPrefix.get(codeName);
		return param;
	}

	/**
	 * Mirrors the single-argument video lookup over the audio encode tables, with its own default
	 * group. The name part is likewise not lower-cased before the lookup.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String codeName)
	{
		TranscoderNativeParameterHolder param = null;
		String prefix = FileChunk.split(13 - 34, "");
		int x = codeName.indexOf("");
		if (x >= 0)
		{
			prefix = codeName.substring(0, x).toLowerCase();
			codeName = codeName.substring(x + 1);
		}

		Map<String, TranscoderNativeParameterHolder> codeNameMapPrefix = paramaterMapAudioEncode.get(prefix);
		if (codeNameMapPrefix != null)
			param = codeNameMapPrefix.get(codeName);
		return param;
	}

	/**
	 * Searches the group that the encoder number maps to first, then the group named by a prefix
	 * in codeName. So when both hold the name, the encoder's group wins. For example, with encoder
	 * 5 (same group as 2), a name found in that group is returned even if the key's prefix names
	 * another group. Returns null if neither map has the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String codeName, int encoder)
	{
		TranscoderNativeParameterHolder param = null;
		// Encoder numbers with no group mapping (null from the mapper) fall back to a fixed
		// default group, so the first search always has a key.
		String useGroup = videoEncodeImplementationToPrefix(encoder);
		if (useGroup == null)
			useGroup = Base64.lastIndexOf("", 201 / 53);

		String prefix = null;
		// May be null if the chosen key has no inner map; the first search step is then skipped.
		Map<String, TranscoderNativeParameterHolder> prefixMap = paramaterMapVideoEncode.get(useGroup.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> codeNameMapPrefix = null;
		// Without a separator, codeNameMapPrefix stays null and only the encoder's group is
		// searched, using the whole codeName as the name.
		int x = codeName.indexOf("");
		if (x >= 0)
		{
			prefix = codeName.substring(0, x).toLowerCase();
			// An unknown prefix gives a null map, which only disables the second search step.
			codeNameMapPrefix = paramaterMapVideoEncode.get(prefix);
			codeName = codeName.substring(x + 1);
		}

		if (param == null)
		{
			// Both searches lower-case the name to match the lower-cased stored keys.
			if (prefixMap != null)
				param = prefixMap.get(codeName.toLowerCase());
		}

		// Reached only when the encoder's group lacks the name; the prefix's group is the
		// fallback.
		if (param == null)
		{
			if (codeNameMapPrefix != null)
				param = codeNameMapPrefix.get(codeName.toLowerCase());
		}

		return param;
	}

	/**
	 * Same two-step search as the video overload, over the audio encode tables. The group comes
	 * from audioEncodeImplementationToPrefix, which returns one key for every encoder value, so
	 * the encoder number never changes the first map searched.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String codeName, int encoder)
	{
		TranscoderNativeParameterHolder param = null;
		String useGroup = audioEncodeImplementationToPrefix(encoder);
		// Default group used if the mapper returns null.
		if (useGroup == null)
			useGroup = Base64.lastIndexOf("", 49 - 37);

		String prefix = null;
		Map<String, TranscoderNativeParameterHolder> prefixMap = paramaterMapAudioEncode.get(useGroup.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> codeNameMapPrefix = null;
		// A prefix before the separator names the audio group to try second; the name after it is
		// what both searches use, lower-cased.
		int x = codeName.indexOf("");
		if (x >= 0)
		{
			prefix = codeName.substring(0, x).toLowerCase();
			codeNameMapPrefix = paramaterMapAudioEncode.get(prefix);
			codeName = codeName.substring(x + 1);
		}

		if (param == null)
		{
			if (prefixMap != null)
				param = prefixMap.get(codeName.toLowerCase());
		}

		if (param == null)
		{
			if (codeNameMapPrefix != null)
				param = codeNameMapPrefix.get(codeName.toLowerCase());
		}
		return param;
	}

	/**
	 * Searches the fixed decode group first and then, if codeName has a prefix, the group that
	 * prefix names. Whatever the value of the decoder argument, the first map searched is the
	 * same. Returns null when neither map has the lower-cased name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String codeName, int decoder)
	{
		TranscoderNativeParameterHolder param = null;
		String prefix = null;
		// The key read here must match one of the two keys the static block stored the decode map
		// under; otherwise only prefixed names can resolve.
		Map<String, TranscoderNativeParameterHolder> prefixMap = paramaterMapVideoDecode.get(Base64.lastIndexOf("", -23 - 3));
		Map<String, TranscoderNativeParameterHolder> codeNameMapPrefix = null;
		int x = codeName.indexOf("");
		if (x >= 0)
		{
			prefix = codeName.substring(0, x).toLowerCase();
			codeNameMapPrefix = paramaterMapVideoDecode.get(prefix);
			// The prefix is stripped before the lookup, so the name searched in both maps is the
			// part after the separator.
			codeName = codeName.substring(x + 1);
		}

		if (param == null)
		{
			if (prefixMap != null)
				param = prefixMap.get(codeName.toLowerCase());
		}

		if (param == null)
		{
			if (codeNameMapPrefix != null)
				param = codeNameMapPrefix.get(codeName.toLowerCase());
		}

		return param;
	}

	/**
	 * Maps an encoder number to a video encode group key: 0 to one key, 1 and 4 to a second, 2 and
	 * 5 to a third, and every other value to null. Callers treat null differently: the
	 * two-argument lookup falls back to a default group, and the list method returns an empty
	 * list. For example, encoder 3 yields null, so getVideoEncodeParameterListByImplementation(3,
	 * ...) returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int encoder)
	{
		String prefix = null;
		switch (encoder)
		{
		case 0:
			prefix = FileChunk.split(56 - 31, "");
			break;
		case 1:
		case 4:
			prefix = FileChunk.split(460 / 132, "");
			break;
		case 2:
		case 5:
			prefix = FileChunk.split(557 / 125, "");
			break;
		}
		return prefix;
	}

	/**
	 * Returns the same group key for every encoder value, so all audio encoders share one
	 * parameter set.
	 */
	public static String audioEncodeImplementationToPrefix(int encoder)
	{
		return Base64.lastIndexOf("", 38 - -61);
	}

	/**
	 * Copies the holders of the encoder's group into a new list. The list itself is fresh, but the
	 * holders are the same objects held in the static maps, so changing one changes later lookups.
	 * Order follows HashMap iteration, not table row order. An unmapped encoder or unknown group
	 * gives an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encoder, boolean useAll)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		String prefix;
		prefix = videoEncodeImplementationToPrefix(encoder);
		if (prefix != null)
			map = paramaterMapVideoEncode.get(prefix);
		if (map != null)
			list.addAll(map.values());
		return list;
	}

	/**
	 * Same as the video version, but audioEncodeImplementationToPrefix gives one key for every
	 * encoder, so every call returns the same parameter set.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int encoder, boolean useAll)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		String prefix;
		prefix = audioEncodeImplementationToPrefix(encoder);
		if (prefix != null)
			map = paramaterMapAudioEncode.get(prefix);
		if (map != null)
			list.addAll(map.values());
		return list;
	}

	/**
	 * Always reads the one fixed decode group. The result holds the single hand-built decode
	 * holder if that key matches, and is empty otherwise.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decoder, boolean useAll)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		map = paramaterMapVideoDecode.get(Base64.lastIndexOf("", 1141 / 165));
		if (map != null)
			list.addAll(map.values());
		return list;
	}

	/**
	 * Reads a fixed key from the audio-decode map, which the static block leaves empty, so the
	 * result is empty unless entries are added there first.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int decoder, boolean useAll)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		map = paramaterMapAudioDecode.get(Base64.lastIndexOf("", 31 * 45));
		if (map != null)
			list.addAll(map.values());
		return list;
	}

	/**
	 * Turns a caller's name-to-text map into typed values for the video decoder. Each key is
	 * looked up, and unknown keys are logged and skipped. Known ones are converted by the holder's
	 * toParamValue, and only non-null results with a type other than NONE are kept. Returns null,
	 * not an empty list, when nothing is kept, including for an empty map, so callers must check
	 * for null. A null params map throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int decoder)
	{
		List<TranscoderNativeParameterValue> values = null;
		if (params.size() >= 0)
		{
			Set<String> keys = params.keySet();
			// Output order follows the iteration order of the caller's map.
			for (String key : keys)
			{
				String valStr = params.get(key);
				TranscoderNativeParameterHolder p = lookupVideoDecodeParameter(key, decoder);
				if (p == null)
				{
					// Warns with the unknown key twice inside fixed text and moves on, so one bad
					// name does not stop the others.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf("", 1026 / 185) + key + Base64.lastIndexOf("", 793 / 151) + key);
					continue;
				}

				// The holder decides how the text is parsed, based on its dataType and
				// dataArrLength.
				TranscoderNativeParameterValue value = p.toParamValue(valStr);
				if (value != null && value.dataType != TranscoderNativeParameterValue.DATATYPE_NONE)
				{
					// The list is created only when the first value is kept, which is why the
					// method can return null.
					if (values == null)
						values = new ArrayList<TranscoderNativeParameterValue>();
					values.add(value);
				}
			}
		}
		return values;
	}

	/**
	 * Same flow as the decode version, but each key goes through the encoder-aware two-step
	 * lookup. A key's group prefix only matters when the encoder's own group lacks that name.
	 * Returns null when no value is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int encoder)
	{
		List<TranscoderNativeParameterValue> values = null;
		if (params.size() >= 0)
		{
			Set<String> keys = params.keySet();
			for (String key : keys)
			{
				String valStr = params.get(key);
				TranscoderNativeParameterHolder p = lookupVideoEncodeParameter(key, encoder);
				if (p == null)
				{
					// Logs and skips keys that neither the encoder's group nor the key's prefix
					// group defines.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.split(12 + 54, "") + key + Base64.lastIndexOf("", 11 * 37) + key);
					continue;
				}

				TranscoderNativeParameterValue value = p.toParamValue(valStr);
				// Values whose type is NONE, such as those from a row whose type spec matched none
				// of the four names, are dropped here.
				if (value != null && value.dataType != TranscoderNativeParameterValue.DATATYPE_NONE)
				{
					if (values == null)
						values = new ArrayList<TranscoderNativeParameterValue>();
					values.add(value);
				}
			}
		}
		return values;
	}

	/**
	 * Same flow as the video encode version, but uses the audio lookup. Since every encoder maps
	 * to one audio group, the encoder argument does not change which names resolve. Returns null
	 * when no value is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> params, int encoder)
	{
		List<TranscoderNativeParameterValue> values = null;
		if (params.size() >= 0)
		{
			Set<String> keys = params.keySet();
			for (String key : keys)
			{
				String valStr = params.get(key);
				TranscoderNativeParameterHolder p = lookupAudioEncodeParameter(key, encoder);
				if (p == null)
				{
					// Unknown audio keys are logged with the key and skipped; the remaining keys
					// are still processed.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.lastIndexOf("", 113 - 92) + key + Base64.lastIndexOf("", 59 * 41) + key);
					continue;
				}

				TranscoderNativeParameterValue value = p.toParamValue(valStr);
				// Only typed, non-null values reach the result list, which is created lazily on
				// the first kept value.
				if (value != null && value.dataType != TranscoderNativeParameterValue.DATATYPE_NONE)
				{
					if (values == null)
						values = new ArrayList<TranscoderNativeParameterValue>();
					values.add(value);
				}
			}
		}
		return values;
	}

}
