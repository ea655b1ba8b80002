/*
 * Sends fixed byte commands to a card reader through DovilaSDKInterface.transCommand and returns
 * its replies. The commands cover PSAM, contact and contactless card operations, device
 * information and transaction requests. Almost every public method follows the same path: copy the
 * caller's bytes into the payload of a static command template, send it with a 300-byte reply
 * buffer, and return the first ret bytes when ret is at least 2, otherwise null. The templates are
 * shared class state, so each call overwrites the bytes the previous call left there. String
 * amounts become six BCD bytes through getAmountBytes before the byte overloads run,
 * device-information getters parse the reply as TLV and return hex text, and stop restarts the
 * audio channel before sending one command with a short, then a longer timeout.
 */
package com.cylalix.pSamCardLib;

import cn.com.cylalix.DovilaSDKLib.DovilaSDKInterface;

import com.cylalix.dovila.sdk.DovilaApi;
import com.cylalix.utils.tlv.libs.TLV;
import com.cylalix.utils.tlv.libs.TLVParser;

/**
 * <p>
 * 此库主要用于空中交易
 * <p>
 * <pre>此库集成com.whty.dovila.libraryproject:libDovilaSDKLib.jar包
 *                    继承DovilaSDKLib功能
 *                     包括DovilaSDKInterface类
 *                        com.cylalix.dovila.sdk.DovilaApi类
 *<pre/>
 */
public class PSamCardApi {
	public static final String VERSION = "v1.00.00" + "." + "R2580";

	private static final byte PSAMNO_CMD[] = new byte[]{(byte) 0xf0, (byte)0xb0, 0x00, 0x00, 0x00};

	/**
	 * Command templates share one layout: four header bytes, then a length byte equal to the
	 * number of payload bytes that follow. Here that is 0x08 and eight zero bytes, which
	 * Return_PSAMPIN fills with the random bytes.
	 */
	private static final byte PSAMPIN_CMD[] = new byte[]{
			(byte) 0xf0,(byte)0xb3, 0x00, 0x00, 0x08,
			0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Length byte 0x0e = 14: eight random bytes at indices 5 to 12, then six amount bytes at 13 to
	 * 18.
	 */
	private static final byte PSAMPIN_CMD_WITH_AMOUNT[] = new byte[]{
			(byte)0xf0, (byte)0xb3, 0x00, 0x00, 0x0e,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0};

	/**
	 * Same payload layout as PSAMPIN_CMD_WITH_AMOUNT, with random bytes at 5 to 12 and amount at
	 * 13 to 18; only its contents are ever rewritten.
	 */
	private static byte[] PSAMTrack_CMD = new byte[]{
			(byte) 0xf0, (byte)0xd0, 0x00, 0x02,
			0x0e,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00};

	private static final byte PAN_CMD[] = new byte[]{
			(byte)0xf0, (byte)0xd0, 0x00, 0x03,
			0x08,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00};


	/**
	 * Length 0x0F = 15: the eight random bytes and six amount bytes as above, plus one extra byte
	 * at index 19 taken from the ninth byte of randoms.
	 */
	private static byte[] PSAMTrack_CMD_TIMEOUT = new byte[]{
			(byte) 0xf0, (byte)0xd0, 0x00, 0x04,

			0x0F,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00
	};

	/**
	 * Length 0x09: eight random bytes plus one more at index 13, filled by Return_PAN_WithTimeOut
	 * from a nine-byte argument.
	 */
	private static final byte PAN_CMD_TIMEOUT[] = new byte[]{
			(byte)0xf0, (byte)0xd0, 0x00, 0x05,

			0x09,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00
	};

	/**
	 * Reset, open and close templates carry no payload and differ only in the fourth byte: 0x01 in
	 * the PSAM ones, 0x02 in the TOUCH ones, 0x03 in the UNTOUCH ones, and 0x00 in CARD_CLOSE_CMD.
	 */
	private static final byte PSAM_RESET_CMD[] = new byte[]{
			(byte)0xf0, (byte)0xc2, 0x00, 0x01, 0x00};

	private static final byte UNTOUCH_RESET_CMD[] = new byte[]{(byte)0xf0, (byte)0xc2, 0x00, 0x03,0x00};

	private static final byte TOUCH_RESET_CMD[] = new byte[]{
			(byte) 0xf0, (byte)0xc2, 0x00, 0x02, 0x00};

	private static final byte PSAM_OPEN_CMD[] = new byte[]{
			(byte) 0xf0, (byte)0xb1, 0x00, 0x01,0x00};

	private static final byte UNTOUCH_OPEN_CMD[] = new byte[]{
			(byte)0xf0, (byte)0xb1, 0x00, 0x03, 0x00};

	private static final byte TOUCH_OPEN_CMD[] = new byte[]{
			(byte) 0xf0, (byte)0xb1, 0x00, 0x02, 0x00};

	private static final byte CARD_CLOSE_CMD[] = new byte[]{
			(byte) 0xf0, (byte)0xb2, 0x00, 0x00, 0x00};

	private static final byte PSAM_CARD_CLOSE_CMD[] = new byte[]{
			(byte) 0xf0, (byte)0xb2, 0x00, 0x01, 0x00};

	private static final byte TOUCHED_CARD_CLOSE_CMD[] = new byte[]{
			(byte)0xf0, (byte)0xb2, 0x00, 0x02,0x00};

	private static final byte UNTOUCHED_CARD_CLOSE_CMD[] = new byte[]{
			(byte) 0xf0, (byte)0xb2, 0x00, 0x03, 0x00};

	/**
	 * Length 0x0d = 13, filled from the 13-byte argument of TOUCHED_TRADE_REQ at indices 5 to 17.
	 */
	private static final byte TOUCHED_CARD_TRACE_REQ_CMD[] = new byte[]{
			(byte) 0xf0, (byte) 0xb4, 0x00, 0x00, 0x0d,
			0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00,
			0x00,0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Length 0x16 = 22, filled by COMBIN_TRADE_REQ at indices 5 to 26.
	 */
	private static final byte PBOC_OR_CI_CARD_CMD[] = new byte[]{
			(byte) 0xf0, (byte)0xb5, 0x00, 0x00, 0x16,
			0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00,
			0x00,0x00, 0x00, 0x00, 0x00,0x00, 0x00,
			0x00,0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00
	};

	/**
	 * Length 0x0e = 14, filled by BANK_RESPONSE at indices 5 to 18.
	 */
	private static final byte PBOC_RESPONSE_CMD[] = new byte[]{
			(byte)0xf0, (byte)0xb6, 0x00, 0x00,  0x0e,
			0x00, 0x00, 0x00, 0x00,0x00,0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	static {
		// Runs once when the class is first loaded, so it comes before every command this class
		// sends.
		DovilaSDKInterface.setLog(false);
	}

	public static byte[] Return_PSAMNo() {
		byte[] res = new byte[300];

		// 接口调用发送指令
		int ret = DovilaSDKInterface.transCommand(PSAMNO_CMD, PSAMNO_CMD.length, res);
		// The return value doubles as the status: anything below 2, including a negative value,
		// gives null; otherwise the result holds exactly ret bytes of the reply.
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	public static byte[] Return_PSAMPIN(byte[] randoms) {
		// Checked before any template byte is written, so a wrong-length array leaves the template
		// as it was; a null array throws NullPointerException here.
		if (randoms.length != 8)
			return null;
		
		byte[] res = new byte[300];
		// Writes in place into the shared static template; these bytes stay there after the call
		// returns.
		PSAMPIN_CMD[5] = randoms[0];
        PSAMPIN_CMD[6] = randoms[1];
        PSAMPIN_CMD[7] = randoms[2];
        PSAMPIN_CMD[8] = randoms[3];
        PSAMPIN_CMD[9] = randoms[4];
        PSAMPIN_CMD[10] = randoms[5];
        PSAMPIN_CMD[11] = randoms[6];
        PSAMPIN_CMD[12] = randoms[7];

		int ret = DovilaSDKInterface.transCommand(PSAMPIN_CMD, PSAMPIN_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	public static byte[] Return_PSAMPIN(byte[] amount, byte[] randoms) {
		if (randoms.length != 8)
			return null;
		
		byte[] res = new byte[300];
		PSAMPIN_CMD_WITH_AMOUNT[5] = randoms[0];
		PSAMPIN_CMD_WITH_AMOUNT[6] = randoms[1];
		PSAMPIN_CMD_WITH_AMOUNT[7] = randoms[2];
		PSAMPIN_CMD_WITH_AMOUNT[8] = randoms[3];
		PSAMPIN_CMD_WITH_AMOUNT[9] = randoms[4];
		PSAMPIN_CMD_WITH_AMOUNT[10] = randoms[5];
		PSAMPIN_CMD_WITH_AMOUNT[11] = randoms[6];
		PSAMPIN_CMD_WITH_AMOUNT[12] = randoms[7];
		// Takes exactly the first six bytes of amount, so a null or shorter array throws after the
		// random bytes were already written, and a longer one is cut to six bytes.
		System.arraycopy(amount, 0, PSAMPIN_CMD_WITH_AMOUNT, 13, 6);

		int ret = DovilaSDKInterface.transCommand(PSAMPIN_CMD_WITH_AMOUNT, PSAMPIN_CMD_WITH_AMOUNT.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	public static byte[] Return_PSAMPIN(String amount, byte[] randoms) {
		// A null amount yields null here, and the byte overload then throws when it copies it,
		// unless randoms was rejected first. The string "100" becomes the bytes 00 00 00 00 01 00.
		byte[] amountBytes = getAmountBytes(amount);

		return Return_PSAMPIN(amountBytes, randoms);
	}
	
	public static byte[] Return_PSAMTrack(byte[] amount, byte[] randoms) {
		byte[] res = new byte[300];

		if (randoms.length != 8)
			return null;

		PSAMTrack_CMD[5] = randoms[0];
		PSAMTrack_CMD[6] = randoms[1];
		PSAMTrack_CMD[7] = randoms[2];
		PSAMTrack_CMD[8] = randoms[3];
		PSAMTrack_CMD[9] = randoms[4];
		PSAMTrack_CMD[10] = randoms[5];
		PSAMTrack_CMD[11] = randoms[6];
		PSAMTrack_CMD[12] = randoms[7];
		// Same six-byte amount rule as the PIN overload: amount must hold at least six bytes.
		System.arraycopy(amount, 0, PSAMTrack_CMD, 13, 6);
		int ret = DovilaSDKInterface.transCommand(PSAMTrack_CMD, PSAMTrack_CMD.length, res);

		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	public static byte[] Return_PSAMTrack_WithTimeOut(byte[] amount, byte[] randoms) {
		byte[] res = new byte[300];

		// Nine bytes are expected here, not eight: the first eight go to indices 5 to 12 and the
		// ninth goes after the amount, at index 19.
		if (randoms.length != 9)
			return null;
		PSAMTrack_CMD_TIMEOUT[5] = randoms[0];
		PSAMTrack_CMD_TIMEOUT[6] = randoms[1];
		PSAMTrack_CMD_TIMEOUT[7] = randoms[2];
		PSAMTrack_CMD_TIMEOUT[8] = randoms[3];
		PSAMTrack_CMD_TIMEOUT[9] = randoms[4];
		PSAMTrack_CMD_TIMEOUT[10] = randoms[5];
		PSAMTrack_CMD_TIMEOUT[11] = randoms[6];
		PSAMTrack_CMD_TIMEOUT[12] = randoms[7];
		System.arraycopy(amount, 0, PSAMTrack_CMD_TIMEOUT, 13, 6);
		PSAMTrack_CMD_TIMEOUT[19] = randoms[8];
		int ret = DovilaSDKInterface.transCommand(PSAMTrack_CMD_TIMEOUT, PSAMTrack_CMD_TIMEOUT.length, res);

		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	public static byte[] Return_PAN(byte[] randoms) {
		byte[] res = new byte[300];

		if (randoms.length != 8)
			return null;
		
		PAN_CMD[5] = randoms[0];
		PAN_CMD[6] = randoms[1];
		PAN_CMD[7] = randoms[2];
		PAN_CMD[8] = randoms[3];
		PAN_CMD[9] = randoms[4];
		PAN_CMD[10] = randoms[5];
		PAN_CMD[11] = randoms[6];
		PAN_CMD[12] = randoms[7];

		int ret = DovilaSDKInterface.transCommand(PAN_CMD, PAN_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	public static byte[] Return_PAN_WithTimeOut(byte[] randoms) {
		byte[] res = new byte[300];

		// Nine bytes: the first eight fill indices 5 to 12 and the ninth fills index 13.
		if (randoms.length != 9)
			return null;

		PAN_CMD_TIMEOUT[5] = randoms[0];
		PAN_CMD_TIMEOUT[6] = randoms[1];
		PAN_CMD_TIMEOUT[7] = randoms[2];
		PAN_CMD_TIMEOUT[8] = randoms[3];
		PAN_CMD_TIMEOUT[9] = randoms[4];
		PAN_CMD_TIMEOUT[10] = randoms[5];
		PAN_CMD_TIMEOUT[11] = randoms[6];
		PAN_CMD_TIMEOUT[12] = randoms[7];
		PAN_CMD_TIMEOUT[13] = randoms[8];
		int ret = DovilaSDKInterface.transCommand(PAN_CMD_TIMEOUT, PAN_CMD_TIMEOUT.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	/**
	 * Behaves like Arrays.copyOfRange: it returns end - start bytes and throws if start is greater
	 * than end or start lies outside the source. For example, a 300-byte reply buffer with start 0
	 * and end 5 gives its first five bytes.
	 */
	private static byte[] ArraysCopyOfRange(byte[] original, int start, int end) {
		if (start > end) {
			throw new IllegalArgumentException();
		}
		int originalLength = original.length;
		if (start < 0 || start > originalLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int resultLength = end - start;
		// Clamps the copy, so an end past original.length leaves zeros in the tail instead of
		// reading beyond the source.
		int copyLength = Math.min(resultLength, originalLength - start);
		byte[] result = new byte[resultLength];
		System.arraycopy(original, start, result, 0, copyLength);
		return result;
	}
	
	/**
	 * The amount string goes through the same 12-digit BCD conversion as Return_PSAMPIN(String,
	 * byte[]).
	 */
	public static byte[] Return_PSAMTrack(String amount, byte[] randoms) {
		byte[] amountBytes = getAmountBytes(amount);

		return Return_PSAMTrack(amountBytes, randoms);
	}
	
	public static byte[] Return_PSAMTrack_WithTimeOut(String amount, byte[] randoms) {
		byte[] amountBytes = getAmountBytes(amount);

		return Return_PSAMTrack_WithTimeOut(amountBytes, randoms);
	}

	/**
	 * 停止指令
	 */
	public static boolean stop() {
		// Restarts the audio link and pauses 300 ms after each step before the first attempt.
		try {
			DovilaSDKInterface.uninitAudio();
			Thread.sleep(300);
			DovilaSDKInterface.initAudio();
			Thread.sleep(300);

			// Uses a short timeout for the first attempt; the finally block puts back 3000 on
			// every exit path.
			DovilaApi.setTimeOut(400);

			byte[] res = new byte[300];
			final byte rversal_cmd[] = new byte[]{
					(byte) 0xf0, (byte) 0xbf, 0x00, 0x00, 0x00};

			// Runs exactly once because i starts at 1, so this is a single attempt with the short
			// timeout.
			for (int i = 1; i > 0; i--) {
				int ret = DovilaSDKInterface.transCommand(rversal_cmd, rversal_cmd.length, res);
				if (ret >= 2) {
					return true;
				}
			}

			// 短超时未响应时，以默认超时再发送一次
			DovilaApi.setTimeOut(3000);

			int ret = DovilaSDKInterface.transCommand(rversal_cmd, rversal_cmd.length, res);
			if (ret >= 2) {
				return true;
			}
		} catch (Exception ex) {
			// Any exception, including an interrupted sleep, is printed, and the method falls
			// through to return false.
			ex.printStackTrace();
		} finally {
			DovilaApi.setTimeOut(3000);
		}

		return false;
	}

	private static byte[] getAmountBytes(String amount) {
		// A null string passes through as null; otherwise the digits are left-padded and packed
		// two per byte.
		return amount != null ? str2Bcd(paddingLeft(amount)) : null;
	}

	private static byte[] str2Bcd(String asc) {
		int len = asc.length();
		// An odd length gets one leading 0, so the 11-character output of paddingLeft becomes 12
		// digits and then six bytes.
		int mod = len % 2;

		if (mod != 0) {
			asc = "0" + asc;
			len = asc.length();
		}

		byte abt[] = new byte[len];
		if (len >= 2) {
			// With the even length of a non-empty input, len becomes the number of output bytes,
			// which is half the digit count.
			len /= 2;
		}

		byte bbt[] = new byte[len];
		abt = asc.getBytes();
		int j, k;

		// Each pair of characters forms one byte, with the first character in the high nibble:
		// "01" gives 0x01 and "9f" gives 0x9F. Letters count as hex digits from a or A = 10, and
		// characters outside 0-9 and a-z go through the uppercase branch.
		for (int p = 0; p < asc.length() / 2; p++) {
			if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
				j = abt[2 * p] - '0';
			} else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
				j = abt[2 * p] - 'a' + 0x0a;
			} else {
				j = abt[2 * p] - 'A' + 0x0a;
			}

			if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
				k = abt[2 * p + 1] - '0';
			} else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
				k = abt[2 * p + 1] - 'a' + 0x0a;
			} else {
				k = abt[2 * p + 1] - 'A' + 0x0a;
			}

			int a = (j << 4) + k;
			byte b = (byte) a;
			bbt[p] = b;
		}

		return bbt;
	}

	private static String paddingLeft(String data) {
		// Pads to one character short of the next multiple of 12, because the loop adds padlen - 1
		// zeros and the odd-length step in str2Bcd supplies the last one. For example, "100" gives
		// padlen 9, eight zeros and "00000000100" (11 characters). A length that is already a
		// multiple of 12 is left unchanged.
		int padlen = 12 - data.length() % 12;

		if (padlen != 12) {
			String padstr = "";
			for (int i = 1; i < padlen; i++) {
				padstr += "0";
			}
			data = padstr + data;
		}

		return data;
	}
	
	//psam复位
	public static byte[] RESET_PSAM() {
		byte[] res = new byte[300];
		int ret = DovilaSDKInterface.transCommand(PSAM_RESET_CMD, PSAM_RESET_CMD.length, res);

		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//发卡识别
	public static byte[] RESET_UNTOUCHED() {
		byte[] res = new byte[300];
		int ret = DovilaSDKInterface.transCommand(UNTOUCH_RESET_CMD, UNTOUCH_RESET_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//发卡复位
	public static byte[] RESET_TOUCHED() {
		byte[] res = new byte[300];
		int ret = DovilaSDKInterface.transCommand(TOUCH_RESET_CMD, TOUCH_RESET_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//psam上电
	public static byte[] OPEN_PSAM() {
		byte[] res = new byte[300];

		int ret = DovilaSDKInterface.transCommand(PSAM_OPEN_CMD, PSAM_OPEN_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//非接触卡寻卡
	public static byte[] OPEN_UNTOUCHED() {
		byte[] res = new byte[300];
		int ret = DovilaSDKInterface.transCommand(UNTOUCH_OPEN_CMD, UNTOUCH_OPEN_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//接触式寻卡
	public static byte[] OPEN_TOUCHED() {
		byte[] res = new byte[300];
		int ret = DovilaSDKInterface.transCommand(TOUCH_OPEN_CMD, TOUCH_OPEN_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//关卡
	public static byte[] CLOSE_CARD() {
		byte[] res = new byte[300];

		int ret = DovilaSDKInterface.transCommand(CARD_CLOSE_CMD, CARD_CLOSE_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//psam断电
	public static byte[] CLOSE_PSAM_CARD() {
		byte[] res = new byte[300];

		int ret = DovilaSDKInterface.transCommand(PSAM_CARD_CLOSE_CMD, PSAM_CARD_CLOSE_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//接触卡断电
	public static byte[] CLOSE_TOUCHED_CARD() {
		byte[] res = new byte[300];
		int ret = DovilaSDKInterface.transCommand(TOUCHED_CARD_CLOSE_CMD, TOUCHED_CARD_CLOSE_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//非接触卡断电
	public static byte[] CLOSE_UNTOUCHED_CARD() {
		byte[] res = new byte[300];	
		int ret = DovilaSDKInterface.transCommand(UNTOUCHED_CARD_CLOSE_CMD, UNTOUCHED_CARD_CLOSE_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}
	
	//透传指令
	public static byte[] TRANSCOMMAND(byte[] cmd) {
		byte[] res = new byte[300];
		// Sends the caller's array unchanged, header included; a null cmd throws
		// NullPointerException on cmd.length.
		int ret = DovilaSDKInterface.transCommand(cmd, cmd.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	/**
	 * 获取设备软件版本号
	 */
	public static String GET_DEVICE_SVERSION() {
		// The device-information commands differ only in their fourth byte. All of them go through
		// getDeviceInfoByCmd and come back as hex strings or null.
		byte[] cmd = { (byte) 0xfe, 0x01, 0x01, 0x04, 0x00 };
		return getDeviceInfoByCmd(cmd);
	}

	/**
	 * 获取设备硬件版本号
	 */
	public static String GET_DEVICE_HVERSION() {
		byte[] cmd = { (byte) 0xfe, 0x01, 0x01, 0x05, 0x00 };
		return getDeviceInfoByCmd(cmd);
	}

	/**
	 * 获取设备PN 编号
	 */
	public static String GET_DEVICE_PN() {
		byte[] cmd = { (byte) 0xfe, 0x01, 0x01, 0x03, 0x00 };
		return getDeviceInfoByCmd(cmd);
	}

	/**
	 * 获取设备 ID 编号
	 */
	public static String GET_DEVICE_ID() {
		byte[] cmd = { (byte) 0xfe, 0x01, 0x01, 0x07, 0x00 };
		return getDeviceInfoByCmd(cmd);
	}

	/**
	 * 获取设备电池电量
	 */
	public static byte[] GET_DEVICE_POWER() {
		byte[] cmd = { (byte) 0xf0, (byte) 0xa0, 0x00, 0x00, 0x00 };
		byte[] res = new byte[300];

		int ret = DovilaSDKInterface.transCommand(cmd, cmd.length, res);
		// Unlike the other commands, this one drops the last two reply bytes without inspecting
		// them, so a 2-byte reply yields an empty array.
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret - 2);

		return null;
	}

	/**
	 * 获取设备序列号
	 */
	public static String GET_DEVICE_SN() {
		byte[] cmd = { (byte) 0xfe, 0x01, 0x01, 0x06, 0x00 };
		String sn = getDeviceInfoByCmd(cmd);
		if (sn != null) {
			// Keeps at most the last 16 hex characters: a 20-character result loses its first
			// four, and a shorter one is returned whole.
			int len = Math.min(sn.length(), 16);
			sn = sn.substring(sn.length() - len, sn.length());
		}
		return sn;
	}


	public static byte[] TOUCHED_TRADE_REQ(byte[] data) {
		byte[] res = new byte[300];
		// Exactly 13 bytes are copied to indices 5 to 17; any other length returns null before the
		// template changes.
		if (data.length != 13)
			return null;

		TOUCHED_CARD_TRACE_REQ_CMD[5] = data[0];
		TOUCHED_CARD_TRACE_REQ_CMD[6] = data[1];
		TOUCHED_CARD_TRACE_REQ_CMD[7] = data[2];
		TOUCHED_CARD_TRACE_REQ_CMD[8] = data[3];
		TOUCHED_CARD_TRACE_REQ_CMD[9] = data[4];
		TOUCHED_CARD_TRACE_REQ_CMD[10] = data[5];
		TOUCHED_CARD_TRACE_REQ_CMD[11] = data[6];
		TOUCHED_CARD_TRACE_REQ_CMD[12] = data[7];
		TOUCHED_CARD_TRACE_REQ_CMD[13] = data[8];
		TOUCHED_CARD_TRACE_REQ_CMD[14] = data[9];
		TOUCHED_CARD_TRACE_REQ_CMD[15] = data[10];
		TOUCHED_CARD_TRACE_REQ_CMD[16] = data[11];
		TOUCHED_CARD_TRACE_REQ_CMD[17] = data[12];

		int ret = DovilaSDKInterface.transCommand(TOUCHED_CARD_TRACE_REQ_CMD, TOUCHED_CARD_TRACE_REQ_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	public static byte[] COMBIN_TRADE_REQ(byte[] data) {
		byte[] res = new byte[300];
		// Exactly 22 bytes are copied to indices 5 to 26; any other length returns null untouched.
		if (data.length != 22)
			return null;

		PBOC_OR_CI_CARD_CMD[5] = data[0];
		PBOC_OR_CI_CARD_CMD[6] = data[1];
		PBOC_OR_CI_CARD_CMD[7] = data[2];
		PBOC_OR_CI_CARD_CMD[8] = data[3];
		PBOC_OR_CI_CARD_CMD[9] = data[4];
		PBOC_OR_CI_CARD_CMD[10] = data[5];
		PBOC_OR_CI_CARD_CMD[11] = data[6];
		PBOC_OR_CI_CARD_CMD[12] = data[7];
		PBOC_OR_CI_CARD_CMD[13] = data[8];
		PBOC_OR_CI_CARD_CMD[14] = data[9];
		PBOC_OR_CI_CARD_CMD[15] = data[10];
		PBOC_OR_CI_CARD_CMD[16] = data[11];
		PBOC_OR_CI_CARD_CMD[17] = data[12];
		PBOC_OR_CI_CARD_CMD[18] = data[13];
		PBOC_OR_CI_CARD_CMD[19] = data[14];
		PBOC_OR_CI_CARD_CMD[20] = data[15];
		PBOC_OR_CI_CARD_CMD[21] = data[16];
		PBOC_OR_CI_CARD_CMD[22] = data[17];
		PBOC_OR_CI_CARD_CMD[23] = data[18];
		PBOC_OR_CI_CARD_CMD[24] = data[19];
		PBOC_OR_CI_CARD_CMD[25] = data[20];
		PBOC_OR_CI_CARD_CMD[26] = data[21];

		int ret = DovilaSDKInterface.transCommand(PBOC_OR_CI_CARD_CMD, PBOC_OR_CI_CARD_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	public static byte[] BANK_RESPONSE(byte[] data) {
		byte[] res = new byte[300];
		// Exactly 14 bytes are copied to indices 5 to 18; any other length returns null untouched.
		if (data.length != 14)
			return null;

		PBOC_RESPONSE_CMD[5] = data[0];
		PBOC_RESPONSE_CMD[6] = data[1];
		PBOC_RESPONSE_CMD[7] = data[2];
		PBOC_RESPONSE_CMD[8] = data[3];
		PBOC_RESPONSE_CMD[9] = data[4];
		PBOC_RESPONSE_CMD[10] = data[5];
		PBOC_RESPONSE_CMD[11] = data[6];
		PBOC_RESPONSE_CMD[12] = data[7];
		PBOC_RESPONSE_CMD[13] = data[8];
		PBOC_RESPONSE_CMD[14] = data[9];
		PBOC_RESPONSE_CMD[15] = data[10];
		PBOC_RESPONSE_CMD[16] = data[11];
		PBOC_RESPONSE_CMD[17] = data[12];
		PBOC_RESPONSE_CMD[18] = data[13];

		int ret = DovilaSDKInterface.transCommand(PBOC_RESPONSE_CMD, PBOC_RESPONSE_CMD.length, res);
		if (ret >= 2)
			return ArraysCopyOfRange(res, 0, ret);

		return null;
	}

	public static void main(String[] args) {

	}


	private static String getDeviceInfoByCmd(byte[] cmd) {
		// The parser gets a fixed list of tag bytes, the reply is parsed with it, and only the
		// first TLV's data is used.
		TLVParser parser = new TLVParser(new byte[] { 0x01, 0x02, 0x03, 0x04,
				0x05, 0x06, 0x07, 0x08, (byte) 0x86 });
		byte[] resBuf = new byte[300];
		int r = DovilaSDKInterface.transCommand(cmd, cmd.length, resBuf);
		// Requires more than two bytes ending in 0x90 0x00. Those two bytes are cut off before
		// parsing, so a reply of only those two bytes, or any other ending, gives null.
		if (r > 2 && resBuf[r - 2] == (byte) 0x90 && resBuf[r - 1] == (byte) 0x00) {
			byte[] byteDeviceHardVersion = new byte[r - 2];
			System.arraycopy(resBuf, 0, byteDeviceHardVersion, 0, r - 2);
			TLV[] tlvs = parser.getTLVs(byteDeviceHardVersion);
			if (tlvs != null && tlvs.length > 0) {
				// Returns hex text of the first TLV's data; if getData returns null, the result is
				// an empty string.
				return bytesToHexString(tlvs[0].getData());
			}
		}
		return null;
	}

	/**
	 * byte to HexString
	 */
	private static String bytesToHexString(byte[] bytes) {
		if (bytes != null) {
			StringBuffer buff = new StringBuffer();
			for (int j = 0, len = bytes.length; j < len; j++) {
				// Pads values below 0x10 so each byte gives two lowercase characters: {0x0A, 0xFF}
				// becomes "0aff".
				if ((bytes[j] & 0xff) < 0x10) {
					buff.append('0');
				}
				buff.append(Integer.toHexString(bytes[j] & 0xff));
			}
			return buff.toString();
		}
		return "";
	}
}
