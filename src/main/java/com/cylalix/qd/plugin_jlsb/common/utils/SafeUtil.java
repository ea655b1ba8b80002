/*
 * Encrypts and decrypts the ACTION_INFO payload exchanged with the business server, using 3DES in
 * ECB mode with PKCS5 padding and a fixed key, and wraps ciphertext as single-line Base64. It also
 * supplies the VER header value. Encryption throws on failure, while decryption and the version
 * lookup fall back to a default.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 应用与业务服务器之间报文（ACTION_INFO）的加解密。
 * 算法：3DES（DESede/ECB/PKCS5Padding），密钥为固定的24字节ASCII串；
 * 明文按UTF-8取字节，密文为标准Base64文本（不换行）。
 */
public class SafeUtil {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	/** 报文密钥（24字节） */
	private static final String DATA_KEY = "QdPluginJlsbRequestKey24";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private SafeUtil() {
	}

	/**
	 * 明文加密为Base64密文
	 */
	public static String encodeDataToCipherText(String data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		byte[] out = cipher.doFinal(data.getBytes(UTF8));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Base64密文解密为明文，无法解密时返回""
	 */
	public static String DecodeDataToText(String data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey());
			// Any failure, including null input, malformed Base64 or a bad padding block, ends in
			// the catch and yields an empty string.
			byte[] out = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
			return new String(out, UTF8);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 报文头VER：本应用的versionCode
	 */
	public static String getVersionCode(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			return String.valueOf(info.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to "0" when the package info can't be read.
			return "0";
		}
	}

	private static SecretKeySpec getKey() {
		// Built on every call from the constant's UTF-8 bytes, which DESede needs to come to 24
		// bytes.
		return new SecretKeySpec(DATA_KEY.getBytes(UTF8), ALGORITHM);
	}
}
