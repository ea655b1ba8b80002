/*
 * Encrypts messages and PIN blocks and computes MACs with DES through SecurityUtil. Each call
 * first derives a session key by encrypting timestamp + "80" under one of the static keys, then
 * applies that key to the hex data.
 */
package com.cylalix.qd.plugin_jlsb.equipment.newland;

import com.cylalix.qd.plugin_jlsb.common.utils.SecurityUtil;

public class CardPsam {
	private static String csn = "B3679B20519438260100";
	// 加密报文密钥
	private static String key13 = "YOUR_KEY13_HEX";
	// PIN密钥
	private static String key14 = "YOUR_KEY14_HEX";
	// MAC密钥
	private static String key15 = "YOUR_KEY15_HEX";
	private static String key16 = "YOUR_KEY16_HEX";
	private static String key17 = "YOUR_KEY17_HEX";

	private static String cardHolderInfo = "C20C1AE8348731922C588C2CB3BC1A1C73607DF2B71FDFF25A69AE06721480825A69AE06721480825A69AE06721480825A69AE06721480825A69AE0672148082";

	public static String enCryptMsg(String msg, String timestamp) {
		String s = SecurityUtil.bytesToHexString(msg.getBytes());

		int len = s.length();
		// Pads with '0' digits to a multiple of 16 hex digits, which is 8 bytes; for "abc" the 6
		// hex digits grow to 16.
		if (len % 16 != 0) {
			StringBuffer sbf = new StringBuffer(s);
			while (sbf.length() % 16 != 0) {
				sbf.append('0');
			}
			s = sbf.toString();
		}
		return encrypt(s, timestamp + "80", key13);
	}

	public static String enCryptPIN(String pin, String timestamp) {
		// With a 6-digit PIN the block is 2 + 6 + 8 = 16 hex digits, one DES block.
		String pinblock = "06" + pin + "ffffffff";
		return encrypt(pinblock, timestamp + "80", key14);
	}

	public static String clacMAC(String data, String timestamp) {
		String s = SecurityUtil.bytesToHexString(data.getBytes());
		// Appending "80" before padding means aligned data still gains a block, e.g. 16 hex digits
		// become 18 and then pad to 32.
		s = s + "80";
		int len = s.length();
		if (len % 16 != 0) {
			StringBuffer sbf = new StringBuffer(s);
			while (sbf.length() % 16 != 0) {
				sbf.append('0');
			}
			s = sbf.toString();
		}
		String PK = SecurityUtil.desecb(key15, timestamp + "80", 0x00);
		return SecurityUtil.clacMac(PK, s, "0000000000000000");
	}

	/**
	 * 使用key加密msg
	 */
	private static String encrypt(String msg, String timestamp, String key) {
		String PK = SecurityUtil.desecb(key, timestamp, 0x00);
		String result = SecurityUtil.desecb(PK, msg, 0x00);
		return result;
	}

	public static String getCsn() {
		return csn;
	}

	public static void setCsn(String csn) {
		CardPsam.csn = csn;
	}
}
