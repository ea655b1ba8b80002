/*
 * Static helpers used across screens, plus some shared state: the card-reader plug listener,
 * public static waybill, equipment and transaction fields, and launch flags kept in
 * SharedPreferences. The money helpers all parse through toDecimal and round half up with
 * BigDecimal, so bad text becomes zero instead of raising an exception. The date helpers only
 * reformat digit strings by position and never validate the values. getTLV walks BER-TLV hex
 * recursively through constructed tags.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.TransactionInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.upay.business.FileTools;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 公共工具：金额、时间、校验、卡片数据及应用级的状态与退出。
 */
public class AppUtils {

	/** 工具（业务目录）入口带入的运单信息 */
	public static WayBillInfo waybillInfo;
	/** 工具（业务目录）入口带入的设备信息 */
	public static EquipmentInfo equipmentInfo;
	/** 订单支付的交易信息 */
	public static TransactionInfo transactionInfo;
	public static String appId;
	public static boolean TRADEHISTORY = false;

	/** 刷卡器插拔监听，只保留最后设置的一个 */
	private static DeviceChangeListener deviceChangeListener;

	/** 业务图标“新”标记的存储文件 */
	private static final String LAUNCHED_PREFS = "launched_flags";

	private static final String NETWORK_ERROR = "网络异常，请检查网络后重试";

	private AppUtils() {
	}

	/**
	 * 刷卡器插拔监听
	 */
	public interface DeviceChangeListener {
		void onDeviceChanged(boolean hasDevice);
	}

	public static void setDeviceChangeListener(DeviceChangeListener listener) {
		deviceChangeListener = listener;
	}

	/**
	 * 耳机口设备插拔：记录状态并通知当前监听
	 */
	public static void onDeviceChanged(boolean hasDevice) {
		// The state is stored in AppData before the callback, and the listener is copied to a
		// local, so a clear from another thread between the check and the call cannot produce a
		// null call.
		AppData.hasDevice = hasDevice;
		DeviceChangeListener l = deviceChangeListener;
		if (l != null) {
			l.onDeviceChanged(hasDevice);
		}
	}

	/**
	 * 取正则第一个分组的第一个匹配，无匹配或text为null时返回""
	 */
	public static String getValueKey(String regex, String text) {
		if (regex == null || text == null) {
			return "";
		}
		// DOTALL lets . match line breaks, so a pattern such as <a>(.*?)</a> captures text spread
		// over several lines. A regex with no group, or an optional group that did not match,
		// yields "".
		Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if (matcher.find() && matcher.groupCount() >= 1) {
			String value = matcher.group(1);
			return value == null ? "" : value;
		}
		return "";
	}

	/*************************** 金额 ***************************/

	/**
	 * 元转分，例如"12.34"→"1234"；空或非数字返回"0"
	 */
	public static String yuanToFen(String yuan) {
		// Trace: "￥1,234.567" strips to 1234.567, moves to 123456.7, and rounds half up to
		// "123457".
		BigDecimal value = toDecimal(yuan);
		return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP)
				.toPlainString();
	}

	/**
	 * 分转元，例如"1234"→"12.34"；空或非数字返回"0.00"
	 */
	public static String parseToYuan(String fen) {
		BigDecimal value = toDecimal(fen);
		// Trace: "1234.5" becomes 12.345 and rounds half up to "12.35"; "5" gives "0.05".
		return value.movePointLeft(2).setScale(2, RoundingMode.HALF_UP)
				.toPlainString();
	}

	/**
	 * 保留两位小数，例如"12.3"→"12.30"；空或非数字返回"0.00"
	 */
	public static String toDigitNumber(String number) {
		// HALF_UP rounds ties away from zero, so "-1.005" gives "-1.01".
		return toDecimal(number).setScale(2, RoundingMode.HALF_UP)
				.toPlainString();
	}

	private static BigDecimal toDecimal(String text) {
		if (text == null) {
			return BigDecimal.ZERO;
		}
		// Commas are dropped as thousands separators and one leading full-width or half-width yuan
		// sign is removed; anything still unparsable, such as "12a", returns zero.
		String s = text.trim().replace(",", "");
		if (s.startsWith("￥") || s.startsWith("¥")) {
			s = s.substring(1).trim();
		}
		if (s.length() == 0) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * 银行卡号掩码，保留前4位和后4位
	 */
	public static String getBankNoWithStar(String bankNo) {
		return CommonUtils.getBankNoWithStar(bankNo);
	}

	/**
	 * 商户名：有简称用简称，否则用全称
	 */
	public static String getMerName(String shortName, String name) {
		// The literal text null counts as having no short name.
		if (!TextUtils.isEmpty(shortName) && !"null".equals(shortName)) {
			return shortName;
		}
		return name == null ? "" : name;
	}

	/*************************** 时间 ***************************/

	/**
	 * yyyyMMdd → yyyy-MM-dd
	 */
	public static String StringToDate(String date) {
		// Shorter input comes back unchanged, only the first eight characters are used, and the
		// digits are not checked: "12345678" gives "1234-56-78".
		if (date == null || date.length() < 8) {
			return date == null ? "" : date;
		}
		return date.substring(0, 4) + "-" + date.substring(4, 6) + "-"
				+ date.substring(6, 8);
	}

	/**
	 * HHmmss → HH:mm:ss
	 */
	public static String StringToTime(String time) {
		if (time == null || time.length() < 6) {
			return time == null ? "" : time;
		}
		return time.substring(0, 2) + ":" + time.substring(2, 4) + ":"
				+ time.substring(4, 6);
	}

	/**
	 * yyyyMMddHHmmss → yyyy-MM-dd HH:mm:ss（yyyyMMddHHmm、yyyyMMdd 同理），已是其它格式的原样返回
	 */
	public static String StringToAllTime(String time) {
		if (time == null) {
			return "";
		}
		String t = time.trim();
		// Non-digit input, including text with inner spaces, is returned untrimmed. A 12-digit
		// value such as "123456789012" gives "1234-56-78 90:12", and any length other than 14, 12
		// or 8 comes back as given.
		if (!t.matches("\\d+")) {
			return time;
		}
		switch (t.length()) {
		case 14:
			return StringToDate(t.substring(0, 8)) + " "
					+ StringToTime(t.substring(8, 14));
		case 12:
			return StringToDate(t.substring(0, 8)) + " " + t.substring(8, 10)
					+ ":" + t.substring(10, 12);
		case 8:
			return StringToDate(t);
		default:
			return time;
		}
	}

	/**
	 * 交易时间 yyyyMMddHHmmss → yyyy-MM-dd HH:mm:ss（交易状态通知的SUBMITTIME）
	 */
	public static String formatTime(String time) {
		if (time == null || time.length() < 14) {
			return time == null ? "" : time;
		}
		return StringToDate(time.substring(0, 8)) + " "
				+ StringToTime(time.substring(8, 14));
	}

	/**
	 * 交易时间 yyyyMMddHHmmss → yyMMddHHmmss，即送给刷卡器参与交易计算的时间
	 */
	public static String changeSubmitTime(String time) {
		if (time == null || time.length() < 14) {
			return time == null ? "" : time;
		}
		// Drops the first two characters and anything after the fourteenth: "12345678901234" gives
		// "345678901234".
		return time.substring(2, 14);
	}

	/*************************** 校验 ***************************/

	/**
	 * 11位手机号，以1开头
	 */
	public static boolean isPhoneValid(String phone) {
		return phone != null && phone.matches("^1\\d{10}$");
	}

	/**
	 * 密码：6-20位字母、数字或符号，不含空格和汉字
	 */
	public static boolean isPasswordValid(String psw) {
		return psw != null && psw.matches("^[\\x21-\\x7E]{6,20}$");
	}

	/**
	 * 姓名：2-20个汉字（可含间隔号·），或英文字母（可含空格）
	 */
	public static boolean validateName(String name) {
		if (name == null) {
			return false;
		}
		// The first and last characters must come from the same script's letter class, so
		// separators appear only inside the name; lengths are 2-20 for Chinese names and 2-30 for
		// Latin names.
		return name.matches("^[\\u4e00-\\u9fa5][\\u4e00-\\u9fa5·•]{0,18}[\\u4e00-\\u9fa5]$")
				|| name.matches("^[A-Za-z][A-Za-z ]{0,28}[A-Za-z]$");
	}

	/**
	 * 身份证号：15位数字，或17位数字加数字/X
	 */
	public static boolean isCertificateIdValid(String id) {
		// Only length and characters are checked, not the check digit.
		return id != null && (id.matches("^\\d{15}$") || id.matches("^\\d{17}[\\dXx]$"));
	}

	/**
	 * 银行卡号：13-19位数字时返回true
	 */
	public static boolean isBankCardNoValid(String bcn) {
		return CommonUtils.isBankCardNoValid(bcn);
	}

	/**
	 * 密码强度：0 空，1 只含数字/字母/符号中的一种，2 两种，3 三种
	 */
	public static int getPswLevel(String psw) {
		if (TextUtils.isEmpty(psw)) {
			return 0;
		}
		boolean digit = false;
		boolean letter = false;
		boolean other = false;
		for (int i = 0; i < psw.length(); i++) {
			char c = psw.charAt(i);
			// Only ASCII digits and letters have their own class; spaces, symbols and CJK
			// characters all count as other, so "abc123" scores 2 and "abc 123" scores 3.
			if (c >= '0' && c <= '9') {
				digit = true;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				letter = true;
			} else {
				other = true;
			}
		}
		int level = 0;
		if (digit) {
			level++;
		}
		if (letter) {
			level++;
		}
		if (other) {
			level++;
		}
		return level;
	}

	/**
	 * 转小写
	 */
	public static String cap2Min(String str) {
		return str == null ? null : str.toLowerCase(Locale.US);
	}

	/*************************** 字节与卡片数据 ***************************/

	/**
	 * n个字节的随机数
	 */
	public static byte[] getRandom(int n) {
		// n of 0 returns an empty array; a negative n throws NegativeArraySizeException.
		byte[] random = new byte[n];
		new SecureRandom().nextBytes(random);
		return random;
	}

	/**
	 * 在BER-TLV十六进制串中取标签tag的值（十六进制），找不到或数据有误时返回null
	 */
	public static String getTLV(String hex, String tag) {
		if (hex == null || tag == null) {
			return null;
		}
		try {
			// Spaces are stripped and the tag is upper-cased, and the parser upper-cases each tag
			// it finds too, so matching ignores case. An odd length, bad hex or a truncated field
			// throws inside the parser and ends as null.
			return findTLV(hex.replace(" ", ""), 0, hex.replace(" ", "").length(),
					tag.toUpperCase(Locale.US));
		} catch (Exception e) {
			return null;
		}
	}

	private static String findTLV(String hex, int start, int end, String tag) {
		int pos = start;
		// At least a tag byte and a length byte must remain. Trace for tag 84 in 6F038401AA: 6F is
		// constructed with length 3, so its value 8401AA is searched, and there 84 has length 1
		// and returns AA.
		while (pos + 4 <= end) {
			// 标签：首字节低5位全1时后续字节直到最高位为0
			int tagStart = pos;
			int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
			pos += 2;
			if ((first & 0x1F) == 0x1F) {
				int b;
				do {
					b = Integer.parseInt(hex.substring(pos, pos + 2), 16);
					pos += 2;
				} while ((b & 0x80) != 0);
			}
			String curTag = hex.substring(tagStart, pos).toUpperCase(Locale.US);
			// 长度
			int len = Integer.parseInt(hex.substring(pos, pos + 2), 16);
			pos += 2;
			// Long form: the low seven bits give how many bytes hold the length, so 820100 gives a
			// length of 256.
			if ((len & 0x80) != 0) {
				int count = len & 0x7F;
				len = Integer.parseInt(hex.substring(pos, pos + count * 2), 16);
				pos += count * 2;
			}
			int valueEnd = pos + len * 2;
			// A value that runs past this level's end ends the scan of this level with null, and
			// the parent then moves on to its next sibling.
			if (valueEnd > end) {
				return null;
			}
			if (curTag.equals(tag)) {
				return hex.substring(pos, valueEnd);
			}
			// 结构标签继续在内部查找
			if ((first & 0x20) != 0) {
				// A miss inside moves on to the next sibling, so the search is depth-first in byte
				// order.
				String inner = findTLV(hex, pos, valueEnd, tag);
				if (inner != null) {
					return inner;
				}
			}
			pos = valueEnd;
		}
		return null;
	}

	/**
	 * 字符串的ASCII十六进制，例如"00"→"3030"
	 */
	public static String StringToAsciiString(String str) {
		if (str == null) {
			return "";
		}
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			// Only the low byte of each char is kept, so chars above 0xFF lose their high bits;
			// single-digit values are zero-padded, so a newline gives 0A.
			String h = Integer.toHexString(str.charAt(i) & 0xFF).toUpperCase(Locale.US);
			if (h.length() < 2) {
				buff.append('0');
			}
			buff.append(h);
		}
		return buff.toString();
	}

	/**
	 * 按字符集取字节，字符集不支持时用默认字符集
	 */
	public static byte[] StringToByte(String str, String charset) {
		if (str == null) {
			return new byte[0];
		}
		try {
			return str.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return str.getBytes();
		}
	}

	/*************************** 系统 ***************************/

	/**
	 * 本应用的包信息
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Fallback info, so callers that read versionName get an empty string rather than
			// null.
			PackageInfo info = new PackageInfo();
			info.packageName = context.getPackageName();
			info.versionName = "";
			return info;
		}
	}

	/**
	 * 是否有可用的外部存储
	 */
	public static boolean hasSDCard(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 缓存目录：有外部存储时用外部缓存目录，否则用内部缓存目录
	 */
	public static File getCacheDirectory(Context context) {
		File dir = null;
		if (hasSDCard(context)) {
			// getExternalCacheDir can return null even when storage is mounted, and the next check
			// covers that case.
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 记录某功能已打开过（工具页不再显示“新”标记）
	 */
	public static void setLaunched(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(LAUNCHED_PREFS,
				Context.MODE_PRIVATE);
		// A null key is stored under the text null; commit writes synchronously.
		sp.edit().putBoolean(String.valueOf(key), true).commit();
	}

	public static boolean hasLaunched(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(LAUNCHED_PREFS,
				Context.MODE_PRIVATE);
		return sp.getBoolean(String.valueOf(key), false);
	}

	/**
	 * 图标缓存文件名，与业务目录下载时的命名一致
	 */
	public static String getFileName(String url) {
		return FileTools.getFileName(url);
	}

	/**
	 * 生成二维码图片
	 */
	public static Bitmap create2DCode(String content) throws Exception {
		int size = 400;
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// The margin is counted in modules, and the UTF-8 hint lets non-ASCII content be encoded;
		// the matrix is requested at 400 by 400 pixels.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(content,
				BarcodeFormat.QR_CODE, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major fill: set modules become opaque black and all others opaque white.
				pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * 退出应用：关闭所有已登记的界面及当前界面
	 */
	public static void appExit(Context context) {
		// Registered screens close first, then the given screen if it is an Activity, and finally
		// the plug listener is dropped so it no longer refers to a closed screen.
		ExitAppUtils.getInstance().exit();
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		clearDeviceChangeListener();
	}

	/**
	 * 结束一笔交易的界面时调用：清除刷卡器插拔监听（监听所在界面已关闭），不关闭其它界面
	 */
	public static void clearDeviceChangeListener() {
		deviceChangeListener = null;
	}

	/**
	 * 风控、锁定等请求失败时的提示
	 */
	public static String getCommonError(JSONObject result) {
		if (result == null) {
			return NETWORK_ERROR;
		}
		// optString gives an empty string for a missing field, so the fallback message then shows
		// empty parentheses. One fixed code returns the same network text as a null result, ahead
		// of any tips.
		String code = result.optString("ACTION_RETURN_CODE");
		if ("900002".equals(code)) {
			return NETWORK_ERROR;
		}
		String tips = result.optString("ACTION_RETURN_TIPS");
		if (!TextUtils.isEmpty(tips)) {
			return tips;
		}
		return "系统繁忙，请稍后重试(" + code + ")";
	}
}
