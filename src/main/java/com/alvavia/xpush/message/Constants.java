/*
 * Protocol constants shared by the message classes: size limits and wait times, the UTF-8 charset,
 * single-byte column, row and terminator markers, the four-letter Action codes in string and byte
 * form, and response, result and version byte sequences. XPMessageHeader copies the action byte
 * arrays into the last four bytes of its ten-byte header and checks sizes against MESSAGE_MAX_SZ,
 * so the code names and the size limit fix the header layout. Every member is static and the class
 * is final. The byte arrays are shared mutable objects that callers must treat as read-only.
 */
package com.alvavia.xpush.message;

import java.nio.charset.Charset;

public final class Constants {

	/**
	 * One instance is created when the class loads and shared by every user of this constant;
	 * final fixes only the reference, not the object's state.
	 */
	static public final SocketProperties DEFAULT_SOCKET_PROPERTIES = new SocketProperties();

	/**
	 * This is the largest value a six-digit decimal size field can hold (999999).
	 * XPMessageHeader.setSize clamps to it, and its parseSize methods throw
	 * XPMessageFormatException above it.
	 */
	static public final int MESSAGE_MAX_SZ = 999999;
	static public final int DATA_MAX_SZ = 255;
	/**
	 * 8 * 1024 = 8192 bytes.
	 */
	static public final int BUF_SZ = 8 * 1024;
	static public final long READ_WAIT_TIME = 1 * 1000; // wait 1 sec to expect launching more message in socket in recv
	static public final long WRITE_WAIT_TIME = 100; // wait 100 ms to expect finishing write in socket in send

	/**
	 * Resolved once at class load. DEFAULT_CHARSET_NAME holds its canonical name, which
	 * XPMessageHeader passes to the String and getBytes overloads that take a charset name.
	 */
	static public final Charset DEFAULT_CHARSET = Charset.forName("utf-8");
	static public final String DEFAULT_CHARSET_NAME = DEFAULT_CHARSET.name();

	/**
	 * Both separator values are below 0x20, outside the printable ASCII range.
	 */
	static public final byte COLUMN_SEPARATOR = 0x11; // 17
	static public final byte ROW_SEPARATOR = 0x12; // 18
	static public final byte[] COLUMN_SEPARATOR_ARRAY = new byte[] { COLUMN_SEPARATOR };
	static public final byte[] ROW_SEPARATOR_ARRAY = new byte[] { ROW_SEPARATOR };

	/**
	 * The cast is required because the int literal 0xFF (255) is outside the byte range, so the
	 * stored byte is -1. The value 0xFF never occurs in well-formed UTF-8, so it cannot appear
	 * inside UTF-8 encoded text.
	 */
	static public final byte TERMINATOR = (byte) 0xFF; // 255
	static public final byte[] TERMINATOR_ARRAY = new byte[] { TERMINATOR };

	/**
	 * All 21 names are exactly four letters, matching the four-byte action slot that
	 * XPMessageHeader copies. A new constant needs a four-letter name, matching _STRING and byte[]
	 * constants below, and a case in XPMessageHeader.setHeader; without that case the switch falls
	 * to its default branch and prints an error.
	 */
	static public enum Action {
		AUTH, BYEC, KEEP, HEAD, PUSH, ADDF, DELF, DATA, TYPE, RELI, REQD, RECT, SNDG, SNDR, MONT, RGST, UNRG, ADUI, UNUI, MSGC, ACKN
	}

	/**
	 * These are derived from the enum names, so they always spell the same codes as Action.
	 */
	static public final String ACTION_AUTH_STRING = Action.AUTH.name();
	static public final String ACTION_BYEC_STRING = Action.BYEC.name();
	static public final String ACTION_KEEP_STRING = Action.KEEP.name();
	static public final String ACTION_HEAD_STRING = Action.HEAD.name();
	static public final String ACTION_PUSH_STRING = Action.PUSH.name();
	static public final String ACTION_ADDF_STRING = Action.ADDF.name();
	static public final String ACTION_DELF_STRING = Action.DELF.name();
	static public final String ACTION_DATA_STRING = Action.DATA.name();
	static public final String ACTION_TYPE_STRING = Action.TYPE.name();
	static public final String ACTION_RELI_STRING = Action.RELI.name();
	static public final String ACTION_REQD_STRING = Action.REQD.name();
	static public final String ACTION_RECT_STRING = Action.RECT.name();
	static public final String ACTION_ACKN_STRING = Action.ACKN.name();
	static public final String ACTION_SNDG_STRING = Action.SNDG.name();
	static public final String ACTION_SNDR_STRING = Action.SNDR.name();
	static public final String ACTION_MONT_STRING = Action.MONT.name();
	static public final String ACTION_RGST_STRING = Action.RGST.name();
	static public final String ACTION_UNRG_STRING = Action.UNRG.name();
	static public final String ACTION_ADUI_STRING = Action.ADUI.name();
	static public final String ACTION_UNUI_STRING = Action.UNUI.name();
	static public final String ACTION_MSGC_STRING = Action.MSGC.name();

	/**
	 * getBytes() without an argument uses the platform default charset. For these ASCII letters,
	 * any ASCII-compatible default yields exactly four bytes each.
	 */
	static public final byte[] ACTION_AUTH = ACTION_AUTH_STRING.getBytes();
	static public final byte[] ACTION_BYEC = ACTION_BYEC_STRING.getBytes();
	static public final byte[] ACTION_KEEP = ACTION_KEEP_STRING.getBytes();
	static public final byte[] ACTION_HEAD = ACTION_HEAD_STRING.getBytes();
	static public final byte[] ACTION_PUSH = ACTION_PUSH_STRING.getBytes();
	static public final byte[] ACTION_ADDF = ACTION_ADDF_STRING.getBytes();
	static public final byte[] ACTION_DELF = ACTION_DELF_STRING.getBytes();
	static public final byte[] ACTION_DATA = ACTION_DATA_STRING.getBytes();
	static public final byte[] ACTION_TYPE = ACTION_TYPE_STRING.getBytes();
	static public final byte[] ACTION_RELI = ACTION_RELI_STRING.getBytes();
	static public final byte[] ACTION_REQD = ACTION_REQD_STRING.getBytes();
	static public final byte[] ACTION_RECT = ACTION_RECT_STRING.getBytes();
	static public final byte[] ACTION_ACKN = ACTION_ACKN_STRING.getBytes();
	static public final byte[] ACTION_SNDG = ACTION_SNDG_STRING.getBytes();
	static public final byte[] ACTION_SNDR = ACTION_SNDR_STRING.getBytes();
	static public final byte[] ACTION_MONT = ACTION_MONT_STRING.getBytes();
	static public final byte[] ACTION_RGST = ACTION_RGST_STRING.getBytes();
	static public final byte[] ACTION_UNRG = ACTION_UNRG_STRING.getBytes();
	static public final byte[] ACTION_ADUI = ACTION_ADUI_STRING.getBytes();
	static public final byte[] ACTION_UNUI = ACTION_UNUI_STRING.getBytes();
	static public final byte[] ACTION_MSGC = ACTION_MSGC_STRING.getBytes();

	/**
	 * new String makes distinct instances, so comparing one against an equal literal with ==
	 * yields false; compare with equals.
	 */
	static public final String RESPONSE_ILLEGAL_DATA_STRING = new String("ILLEGAL_DATA");
	static public final String RESPONSE_NO_SESSION_STRING = new String("NO_SESSION");
	static public final String RESPONSE_NO_AUTH_STRING = new String("NO_AUTH");
	static public final String RESPONSE_NO_ENTRY_STRING = new String("NO_ENTRY");
	/**
	 * This is an alias of the same String object, so a connection-limit response cannot be told
	 * apart from a no-entry response.
	 */
	static public final String RESPONSE_CONNECTION_LIMITED_STRING = RESPONSE_NO_ENTRY_STRING;

	static public final String RESPONSE_ILLEGAL_HEADER_STRING = new String("ILLEGAL_HEADER");
	static public final String RESPONSE_AUTH_FAIL_STRING = new String("AUTH_FAIL");
	static public final String RESPONSE_RELI_FAIL_STRING = new String("RELI_FAIL");
	static public final String RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE = new String("TOO_LARGE_MESSAGE");
	static public final String RESPONSE_AUTH_SYSTEM_ERROR_STRING = new String("AUTH_SYSTEM_ERROR");
	static public final String RESPONSE_PROTOCOL_VERSION_ERROR_STRING = new String("PROTOCOL_VERSION_ERROR");
	static public final String RESPONSE_RECT_FAIL_STRING = new String("RECT_FAIL");
	static public final String RESPONSE_ACKN_FAIL_STRING = new String("ACKN_FAIL");
	static public final String RESPONSE_REQD_FAIL_STRING = new String("REQD_FAIL");
	static public final String RESPONSE_RGST_FAIL_STRING = new String("RGST_FAIL");
	static public final String RESPONSE_RGST_ALREADY_FAIL_STRING = new String("RGST_ALREADY_FAIL");
	static public final String RESPONSE_UNRG_FAIL_STRING = new String("UNRG_FAIL");
	static public final String RESPONSE_QUEUE_OFFER_FAIL_STRING = new String("QUEUE_OFFER_FAIL");

	static public final byte[] RESPONSE_ILLEGAL_DATA = { 0x49, 0x4C, 0x4C, 0x45, 0x47, 0x41, 0x4C, 0x5F, 0x44, 0x41, 0x54, 0x41 };
	static public final byte[] RESPONSE_NO_SESSION = { 0x4E, 0x4F, 0x5F, 0x53, 0x45, 0x53, 0x53, 0x49, 0x4F, 0x4E };
	static public final byte[] RESPONSE_NO_AUTH = { 0x4E, 0x4F, 0x5F, 0x41, 0x55, 0x54, 0x48 };
	static public final byte[] RESPONSE_NO_ENTRY = { 0x4E, 0x4F, 0x5F, 0x45, 0x4E, 0x54, 0x52, 0x59 };
	/**
	 * This is the same array object as RESPONSE_NO_ENTRY, so both are sent as identical bytes.
	 */
	static public final byte[] RESPONSE_CONNECTION_LIMITED = RESPONSE_NO_ENTRY;

	static public final byte[] RESPONSE_ILLEGAL_HEADER = { 0x49, 0x4C, 0x4C, 0x45, 0x47, 0x41, 0x4C, 0x5F, 0x48, 0x45, 0x41, 0x44, 0x45, 0x52 };
	static public final byte[] RESPONSE_AUTH_FAIL = { 0x41, 0x55, 0x54, 0x48, 0x5F, 0x46, 0x41, 0x49, 0x4C };
	static public final byte[] RESPONSE_AUTH_SYSTEM_ERROR = { 0x41, 0x55, 0x54, 0x48, 0x5F, 0x53, 0x59, 0x53, 0x54, 0x45, 0x4D, 0x5F, 0x45, 0x52,
			0x52, 0x4F, 0x52 };
	static public final byte[] RESPONSE_PROTOCOL_VERSION_ERROR = { 0x50, 0x52, 0x4F, 0x54, 0x4F, 0x43, 0x4F, 0x4C, 0x5F, 0x56, 0x45, 0x52, 0x53, 0x49,
			0x4F, 0x4E, 0x5F, 0x45, 0x52, 0x52, 0x4F, 0x52 };
	static public final byte[] RESPONSE_RECT_FAIL = { 0x52, 0x45, 0x43, 0x54, 0x5F, 0x46, 0x41, 0x49, 0x4C };
	static public final byte[] RESPONSE_ACKN_FAIL = { 0x41, 0x43, 0x4B, 0x4E, 0x5F, 0x46, 0x41, 0x49, 0x4C };
	static public final byte[] RESPONSE_REQD_FAIL = { 0x52, 0x45, 0x51, 0x44, 0x5F, 0x46, 0x41, 0x49, 0x4C };

	/**
	 * Each result code is two characters; as above, these are distinct instances and need equals
	 * rather than ==.
	 */
	static public final String RESULT_OK_STRING = new String("OK");
	static public final String RESULT_NG_STRING = new String("NG");
	static public final String RESULT_00_STRING = new String("00");
	static public final String RESULT_01_STRING = new String("01");
	static public final String RESULT_B1_STRING = new String("B1");
	static public final String RESULT_C3_STRING = new String("C3");
	static public final String RESULT_F0_STRING = new String("F0");
	static public final String RESULT_F1_STRING = new String("F1");
	static public final String RESULT_G4_STRING = new String("G4");
	static public final String RESULT_H0_STRING = new String("H0");
	static public final String RESULT_H1_STRING = new String("H1");
	static public final String RESULT_I3_STRING = new String("I3");
	static public final String RESULT_L2_STRING = new String("L2");

	/**
	 * Each result array is exactly two bytes long.
	 */
	static public final byte[] RESULT_OK = { 0x4F, 0x4B };
	static public final byte[] RESULT_NG = { 0x4E, 0x47 };
	static public final byte[] RESULT_00 = { 0x30, 0x30 };
	static public final byte[] RESULT_01 = { 0x30, 0x31 };
	static public final byte[] RESULT_B1 = { 0x42, 0x31 };
	static public final byte[] RESULT_C3 = { 0x43, 0x33 };
	static public final byte[] RESULT_F0 = { 0x46, 0x30 };
	static public final byte[] RESULT_F1 = { 0x46, 0x31 };
	static public final byte[] RESULT_G4 = { 0x47, 0x34 };
	static public final byte[] RESULT_H0 = { 0x48, 0x30 };
	static public final byte[] RESULT_H1 = { 0x48, 0x31 };
	static public final byte[] RESULT_I3 = { 0x49, 0x33 };
	static public final byte[] RESULT_L2 = { 0x4C, 0x32 };

	/**
	 * In both arrays the six leading digits count the bytes that follow them: 1 for the lone
	 * terminator, and 5 for the four action bytes plus terminator. XPMessageHeader treats a size
	 * of 1 as keep-alive and writes only the six size bytes.
	 */
	static public final byte[] MESSAGE_KEEP = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, TERMINATOR }; // "000001" + TERMINATOR
	static public final byte[] MESSAGE_BYEC = { 0x30, 0x30, 0x30, 0x30, 0x30, 0x35, 0x42, 0x59, 0x45, 0x43, TERMINATOR }; // "000005BYEC" + TERMINATOR

	/**
	 * setSizeVersion2 writes these two bytes into header positions 0 and 1, where the first two
	 * size digits sit in the plain format, followed by a four-byte big-endian size.
	 */
	static public final byte[] VERSION2 = { 0x00, 0x02 }; // 0x00, 0x02
}
