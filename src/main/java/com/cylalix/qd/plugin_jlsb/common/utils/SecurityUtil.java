/*
 * Low-level helpers for the payment protocol: hex text conversion and padding, XOR of hex strings,
 * raw DES/3DES ECB blocks, ANSI X9.9/X9.19 CBC MACs and decryption of payment-server replies. The
 * public methods take and return hex text and funnel through the private des() helper, which picks
 * single DES or 3DES from the key length. padHex first right-pads data with zero digits to whole
 * 8-byte blocks. Errors are caught and reported as null, or in decode as the unchanged input.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 十六进制转换、DES/3DES运算、MAC及支付服务器回包解密。
 */
public class SecurityUtil {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private SecurityUtil() {
	}

	/*************************** 十六进制 ***************************/

	/**
	 * 字节转小写十六进制，null返回""
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Pads values below 0x10 because toHexString drops the leading zero, so 0x0A becomes
			// "0a" rather than "a".
			if ((bytes[i] & 0xff) < 0x10) {
				buff.append('0');
			}
			buff.append(Integer.toHexString(bytes[i] & 0xff));
		}
		return buff.toString();
	}

	/**
	 * 十六进制转字节，null、空或奇数长度返回null
	 */
	public static byte[] str2bytes(String src) {
		// Unlike hexDecode, empty or odd-length input gives null here rather than an empty array
		// or an exception. Non-hex digits still throw NumberFormatException.
		if (src == null || src.length() == 0 || src.length() % 2 != 0) {
			return null;
		}
		byte[] result = new byte[src.length() / 2];
		for (int i = 0; i < src.length() - 1; i += 2) {
			result[i / 2] = (byte) Integer.parseInt(src.substring(i, i + 2), 16);
		}
		return result;
	}

	/**
	 * 十六进制转字节，null返回null，空串返回空数组
	 */
	public static byte[] hexDecode(String hex) {
		if (hex == null) {
			return null;
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * 整数转大写十六进制，左补0到len位，超长时取低len位，例如(300, 2)→"2C"
	 */
	public static String Int2HexStr(int val, int len) {
		// Negative values come out in two's complement, so (-1, 4) gives "FFFF".
		String result = Integer.toHexString(val).toUpperCase(Locale.US);
		int rLen = result.length();
		if (rLen > len) {
			result = result.substring(rLen - len, rLen);
		} else if (rLen != len) {
			StringBuffer buff = new StringBuffer(result);
			for (int i = 0; i < len - rLen; i++) {
				buff.insert(0, '0');
			}
			result = buff.toString();
		}
		return result;
	}

	/**
	 * 两个十六进制串按位异或（按较短的长度），结果为大写十六进制
	 */
	public static String doXOR(String hex1, String hex2) {
		// Works one hex digit at a time: doXOR("0F", "F0A") uses two digits, 0^F and F^0, giving
		// "FF".
		int len = Math.min(hex1.length(), hex2.length());
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < len; i++) {
			int v = Character.digit(hex1.charAt(i), 16) ^ Character.digit(hex2.charAt(i), 16);
			buff.append(Integer.toHexString(v));
		}
		return buff.toString().toUpperCase(Locale.US);
	}

	/*************************** DES ***************************/

	/**
	 * DES/3DES ECB运算（无填充）。key为十六进制：16位单DES，32位双倍长3DES(K1K2K1)，48位三倍长3DES；
	 * data为十六进制，不足8字节整数倍时右补0；mode 0加密，1解密。返回大写十六进制，出错返回null
	 */
	public static String desecb(String key, String data, int mode) {
		try {
			// Data "1122" is padded to "1122000000000000", one block. An unsupported key length or
			// non-hex text throws inside the try and gives null.
			byte[] out = des(hexDecode(key), hexDecode(padHex(data)), mode == 0);
			return bytesToHexString(out).toUpperCase(Locale.US);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * CBC MAC（十六进制数据，不足8字节整数倍时右补0）：
	 * 8字节密钥按ANSI X9.9（单DES CBC），16/24字节密钥按ANSI X9.19（左半密钥单DES CBC，
	 * 最后一块再用右半密钥解密、左半密钥加密）。返回8字节MAC的大写十六进制，出错返回null
	 */
	public static String clacMac(String key, String data, String iv) {
		try {
			byte[] k = hexDecode(key);
			byte[] d = hexDecode(padHex(data));
			// Without an IV the chain starts from eight zero bytes.
			byte[] block = iv == null || iv.length() == 0 ? new byte[8] : hexDecode(iv);
			byte[] kl = new byte[8];
			System.arraycopy(k, 0, kl, 0, 8);
			// Standard CBC: each data block is XORed into the running block, which is then
			// encrypted with the left key.
			for (int i = 0; i < d.length; i += 8) {
				for (int j = 0; j < 8; j++) {
					block[j] ^= d[i + j];
				}
				block = des(kl, block, true);
			}
			// Only bytes 8 to 15 serve as the right key, so with a 24-byte key the last eight
			// bytes are unused here.
			if (k.length >= 16) {
				byte[] kr = new byte[8];
				System.arraycopy(k, 8, kr, 0, 8);
				block = des(kr, block, false);
				block = des(kl, block, true);
			}
			return bytesToHexString(block).toUpperCase(Locale.US);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] des(byte[] key, byte[] data, boolean encrypt) throws Exception {
		Cipher cipher;
		SecretKeySpec spec;
		// An 8-byte key uses single DES, and a 16-byte key becomes K1K2K1 by appending its first
		// eight bytes. Any other length copies 24 bytes, so shorter keys throw.
		if (key.length == 8) {
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			spec = new SecretKeySpec(key, "DES");
		} else {
			byte[] k24 = new byte[24];
			if (key.length == 16) {
				System.arraycopy(key, 0, k24, 0, 16);
				System.arraycopy(key, 0, k24, 16, 8);
			} else {
				System.arraycopy(key, 0, k24, 0, 24);
			}
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			spec = new SecretKeySpec(k24, "DESede");
		}
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
		return cipher.doFinal(data);
	}

	private static String padHex(String hex) {
		StringBuffer buff = new StringBuffer(hex);
		// Pads to a multiple of 16 hex characters, which is 8 bytes: "ABCDEF" becomes
		// "ABCDEF0000000000".
		while (buff.length() % 16 != 0) {
			buff.append('0');
		}
		return buff.toString();
	}

	/*************************** 回包解密 ***************************/

	/**
	 * 支付服务器回包ACTION_INFO解密：3DES（DESede/ECB/PKCS5Padding），密钥为key文本UTF-8字节的MD5
	 * （16字节，按K1K2K1扩展为24字节）；密文为Base64文本，明文按UTF-8。
	 * 内容本身是JSON明文（以{或[开头）或无法解密时原样返回，null返回""
	 */
	public static String decode(String key, String cipherText) {
		if (cipherText == null) {
			return "";
		}
		String text = cipherText.trim();
		// Blank or JSON-looking text is returned as the untrimmed original.
		if (text.length() == 0 || text.startsWith("{") || text.startsWith("[")) {
			return cipherText;
		}
		try {
			// String.valueOf turns a null key into the text "null" before hashing.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(
					String.valueOf(key).getBytes(UTF8));
			byte[] k24 = new byte[24];
			System.arraycopy(md5, 0, k24, 0, 16);
			// Repeats the first eight digest bytes as K3, giving the 24-byte K1K2K1 key that
			// DESede expects.
			System.arraycopy(md5, 0, k24, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
			byte[] out = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
			return new String(out, UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return cipherText;
		}
	}
}
