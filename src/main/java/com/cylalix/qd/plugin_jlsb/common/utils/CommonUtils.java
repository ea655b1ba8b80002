/*
 * Collects stateless static helpers used across the plugin: network checks, building the payment
 * XML message, MD5 hashing, and reading assets and bytes as text. It also holds JSON and
 * response-code checks, and validation of passwords, card numbers and emails. Further helpers
 * format card numbers, dates and amounts for display, and produce the BCD amount and timestamp
 * strings used in card reader requests. The private constructor keeps the class from being
 * instantiated. strToBCD supplies the amount field that CardUtilsSupperPay.getCardCipher packs
 * into its request.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.http.ErrorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	private CommonUtils() {
	}
	
	public static void initUtils(Context context) {
		ErrorUtils.init(context);
	}
	
	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Returns true only when an active network exists and is connected; no active network
		// gives false.
		return ni != null && ni.isConnected();
	}

	public static String buildPayData(JSONObject json) {
		// optString turns missing keys into empty strings, so an absent field yields an empty
		// element or attribute instead of an error.
		String amount = json.optString("AMOUNT");
		String pay_name = json
				.optString("MERCHANT_NAME");
		String pay_id = json.optString("MERCHANT_ID");
		String pos_id = json.optString("TERMINAL_ID");
		String order_id = json.optString("ORDER_ID");
		String order_name = json
				.optString("ORDER_NAME");
		String currency = json.optString("CURRENCY");
		String submitTime = json
				.optString("SUBMITTIME");
		String SIG = json.optString("SIG");
		// Values are inserted into the XML as they are, in a fixed order: submit time, order id
		// and name, currency and amount, terminal id, merchant name and id, then the signature.
		String payData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
				+ "<cupMobile version=\"1.01\" application=\"All\">"
				+ "<transaction type=\"Purchase.MARsp\">"
				+ "<submitTime>"
				+ submitTime
				+ "</submitTime>"
				+ "<order id=\""
				+ order_id
				+ "\">"
				+ order_name
				+ "</order>"
				+ "<transAmount currency=\""
				+ currency
				+ "\">"
				+ amount
				+ "</transAmount>"
				+ "<terminal id=\""
				+ pos_id
				+ "\"/>"
				+ "<merchant name=\""
				+ pay_name
				+ "\" id=\""
				+ pay_id
				+ "\"/>"
				+ "</transaction>"
				+ "<senderSignature>"
				+ SIG
				+ "</senderSignature>" + "</cupMobile>";
		return payData;
	}

	// MD5加密，32位
	public static String encryptMD5(String strInput) {
		StringBuffer buf = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(strInput.getBytes("UTF-8")); // 使用指定的字节数组更新摘要。
			byte[] b = md.digest();
			// Each digest byte becomes two lowercase hex digits, with a zero prepended below 0x10,
			// so the 16-byte MD5 digest gives 32 characters.
			buf = new StringBuffer(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				if (((int) b[i] & 0xff) < 0x10) { // 不足两位时补0
					buf.append("0");
				}
				buf.append(Long.toHexString(((int) b[i] & 0xff)));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	public static String loadAssetsText(Context context, String fileName)
			throws IOException {
		InputStream inputStream = context.getAssets().open(fileName,
				0);

		java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();

		byte[] bytes = new byte[4096];
		int len = 0;

		// Reads 4096-byte chunks until read returns no more data, then decodes the whole buffer as
		// UTF-8 at once. Multibyte characters split across chunk boundaries are therefore decoded
		// correctly.
		while ((len = inputStream.read(bytes)) > 0) {
			byteStream.write(bytes, 0, len);
		}

		return new String(byteStream.toByteArray(), "UTF-8");
	}

	public static String byteToString(byte[] data) {
		String ret = null;
		try {
			// Returns null only if UTF-8 is unsupported, since the exception is caught and ret
			// stays null.
			ret = new String(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}


	/*
	 * 将原json格式的字符串转换为json对象
	 * @param String
	 * @return JSONObject
	 */
	public static JSONObject stringToJSONObject(String json){
		JSONObject object;
		try {
			// Malformed JSON is printed and replaced by an empty object, so callers see missing
			// keys instead of an exception.
			object = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			object = new JSONObject();
		}
		return object;
	}
	/**
	 * 字符编码，数据格式处理
	 */
	public static String urlEncode(String str) {
		StringBuffer buf = new StringBuffer();
		byte[] utfBuf;
		/* try encoding our string in UTF-8 */
		try {
			utfBuf = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			/* shouldn't happen. */
			System.out.println("URLEncode: Failed to get UTF-8 bytes"
					+ " from string.");
			utfBuf = str.getBytes();
		}
		// Letters, digits and the symbols . - * _ : / = ? & % pass through unchanged, so an
		// existing %xx sequence is not encoded again. Every other byte becomes % plus its hex
		// value; for example, a space becomes %20.
		for (int i = 0; i < utfBuf.length; i++) {
			byte ch = utfBuf[i];
			if ((ch >= 0x30 && ch <= 0x39) || (ch >= 0x41 && ch <= 0x5A)
					|| (ch >= 0x61 && ch <= 0x7A) || ch == '.' || ch == '-'
					|| ch == '*' || ch == '_' || ch == ':' || ch == '/'
					|| ch == '=' || ch == '?' || ch == '&' || ch == '%')
				buf.append((char) ch);
			else
				buf.append("%").append(Integer.toHexString(ch & 0xff));
		}
		return buf.toString();
	}

	public static boolean isPwdValid(String pwd) {
		// Returns true when the length is within 6 to 20.
		return pwd.length() >= 6 && pwd.length() <= 20;
	}

	public static boolean isDataError(JSONObject result) {
		// Anything but the exact code 000000 counts as an error. This includes a missing
		// ACTION_RETURN_CODE, which optString turns into an empty string.
		return !result.optString("ACTION_RETURN_CODE").equals("000000");
	}
	
	public static boolean isDataError(String xmlData) {
		Log.d("CommonUtils","responseCode"+AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", xmlData.toString()));
		// The responseCode element is extracted with AppUtils.getValueKey, and only 00 counts as
		// success.
		return !AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", xmlData.toString()).equals("00");
	}
	
	public static boolean isUnbindError(String xmlData) {
		// Uses the same extraction as isDataError, but X0 is also accepted, so only codes other
		// than 00 and X0 count as an unbind error.
		return !AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", xmlData.toString()).equals("00")&&!AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", xmlData.toString()).equals("X0");
	}

	public static String getDataError(JSONObject result) {
		// A missing return code is looked up as 999999.
		return ErrorUtils.getNotice(result.optString("ACTION_RETURN_CODE", "999999"));
	}

	public static boolean isBankCardNoValid(String bcn) {
		boolean flag = true;
		try {
			// Only a string of 13 to 19 digits and nothing else passes; a null input throws inside
			// the try and gives false.
			Pattern pattern = Pattern.compile("^\\d{13,19}$");
			Matcher matcher = pattern.matcher(bcn);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public static boolean isEmailValid(String email) {
		boolean flag = true;
		try {
			Pattern pattern = null;
			// The provider regex is chosen by a substring of the domain part only.
			String domain = email.substring(email.lastIndexOf('@') + 1);
			if (domain.contains("qq")) {
				pattern = Pattern.compile("^(?!_)[\\w-]{2,17}[a-zA-Z0-9]@qq.com$");
			} else if (domain.contains("126") || domain.contains("163")) {
				 pattern = Pattern.compile("^[a-zA-Z]\\w{4,16}[a-zA-Z0-9]@[(126)(163)]+.com+(.cn)?+$");
			}
			else if (domain.contains("sina")) {
				pattern = Pattern
						.compile("^(\\w*[a-zA-Z]+\\w*)*+@sina+[(.com)(.cn)]+$");
			} else if (domain.contains("yahoo")) {
				pattern = Pattern
						.compile("^[a-zA-Z][\\w.]{3,31}+@yahoo+[(.com)(.cn)]+$");
			} else if (domain.contains("sohu")) {
				pattern = Pattern
						.compile("^[a-z]\\w{3,15}+@sohu+[(.com)(.cn)]+$");
			} else {
				pattern = Pattern
						.compile("^\\w{3,32}+@+\\w{2,7}+[(.com)(.cn)]+$");
			}
			Matcher matcher = pattern.matcher(email);
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 增加银行卡显示掩码，保留前4位和后4位
	 * 
	 * @param bankDigit
	 * @return
	 */
	public static String getBankNoWithStar(String bankDigit) {
		String changed = null;
		if (null == bankDigit) {
			changed = null;
		} else {
			int length = bankDigit.length();
			// With fewer than eight characters there is nothing to mask between the kept first
			// four and last four, so the input is returned as is.
			if (length < 8) {
				changed = bankDigit;
			} else {
				StringBuffer temp = new StringBuffer();

				char[] chars = bankDigit.toCharArray();
				for (int i = 0; i < 4; i++) {
					temp.append(chars[i]);
				}
				String front = temp.toString();

				temp = new StringBuffer();
				for (int i = length - 4; i < length; i++) {
					temp.append(chars[i]);
				}
				String back = temp.toString();

				temp = new StringBuffer();
				String center = null;
				// Adds one star per hidden character, with a space before each group of four after
				// the first. So 16 characters such as 1234567890123456 become 1234 **** **** 3456.
				// Exactly eight characters leave the middle empty, giving two spaces between the
				// halves.
				for (int i = 0; i < length - 8; i++) {
					if (i > 0 && i % 4 == 0
							&& i < length - 8) {
						temp.append(" ");
					}
					temp.append("*");
				}
				center = temp.toString();

				temp = new StringBuffer();
				temp.append(front).append(" ").append(center).append(" ")
						.append(back);
				changed = temp.toString();
			}
		}
		return changed;
	}

	/**
	 * 将日期字符串格式化为yyyy-MM-dd
	 * 
	 * @param input
	 * @return
	 */
	public static String parseDate(String input) {
		// Parses with the default locale's date style, so the input must match that locale's
		// format. A parse failure returns a fixed fallback date instead of throwing.
		DateFormat df = DateFormat.getDateInstance();

		String s;
		try {
			Date date = df.parse(input);
			System.out.println(date.getTime());
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
					"yyyy-MM-dd");
			s = sdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			s = "2012-12-12";
		}
		return s;

	}

	/**
	 * 将分为单位的数值转换成以元为单位的格式化数字字符串
	 * 
	 * @param money
	 * @return
	 */
	public static String moneyFormatFromCent(String money) {
		String moneyFormat = null;
		if (!TextUtils.isEmpty(money) && !money.equals("")) {
			// The value is read as cents and divided by 100, so 1234 becomes ￥12.34元. Empty or
			// null gives ￥0.00元, and a non-numeric string throws NumberFormatException.
			double change = Double.parseDouble(money) / 100;
			DecimalFormat df = new DecimalFormat("0.00");
			moneyFormat = "￥" + df.format(change) + "元";
		} else {
			moneyFormat = "￥0.00元";
		}
		return moneyFormat;
	}

	/**
	 * 银行卡号校验
	 * 
	 * @param cardId
	 * @return
	 */
	public static boolean checkBankCard(String cardId) {
		boolean flag = false;
		if (TextUtils.isEmpty(cardId))
			return flag;
		// The last character is treated as the check digit, and the rest must be digits. A
		// one-character input leaves an empty prefix, which gives 'N' and so false.
		int bit = getBankCardCheckCode(cardId.substring(0, cardId.length() - 1));
		if (bit == 'N') {
			return false;
		}
		flag = cardId.charAt(cardId.length() - 1) == bit;
		return flag;
	}

	/**
	 * 按Luhn算法计算校验位，输入不是数字时返回'N'
	 * 
	 * @param nonCheckCodeCardId
	 * @return
	 */
	private static char getBankCardCheckCode(String nonCheckCodeCardId) {
		if (nonCheckCodeCardId == null
				|| nonCheckCodeCardId.trim().length() == 0
				|| !nonCheckCodeCardId.matches("\\d+")) {
			// 如果传的不是数据返回N
			return 'N';
		}
		char[] chs = nonCheckCodeCardId.trim().toCharArray();
		int luhmSum = 0;
		// Starting from the rightmost digit of the prefix, every other digit is doubled and its
		// two digits are summed. The rightmost prefix digit is doubled because the check digit
		// that follows it takes the undoubled position. For example, 7992739871 sums to 67.
		for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
			int k = chs[i] - '0';
			if (j % 2 == 0) {
				k *= 2;
				k = k / 10 + k % 10;
			}
			luhmSum += k;
		}
		// A sum divisible by ten gives check digit 0; otherwise it is the digit that raises the
		// sum to the next multiple of ten, so 67 gives 3.
		return (luhmSum % 10 == 0) ? '0' : (char) ((10 - luhmSum % 10) + '0');
	}

	/**
	 * 
	 * 将10 进制的字符转换用于交易金额
	 * 
	 * @param cash
	 * @return 例如0.01:输出000000000001
	 */
	public static byte[] strToBCD(String cash) {
		byte[] outEncodeString = null;
		if (!TextUtils.isEmpty(cash)) {
			double _cash = Double.parseDouble(cash);
			// Rounding the cents absorbs double error; for example, 0.29*100 is slightly below 29
			// and would otherwise truncate to 28.
			long num = Math.round(_cash * 100);
            outEncodeString = new byte[6];
            // Fills the six bytes from the right, two decimal digits per byte, so 12.34 gives
            // bytes 00 00 00 00 12 34. Amounts of 10^12 cents or more lose their highest digits.
            for (int i = 0; i < outEncodeString.length; i++) {
                int z = (int) (num % 100);
                outEncodeString[outEncodeString.length - 1 - i] = intToBCD(z);
                num = num / 100;
            }
		}
		return outEncodeString;
	}

	/**
	 * 输入整数(0-99)返回BCD码字节
	 */
	public static byte intToBCD(int value) {
		// Values above 99 keep only their last two digits; 45 gives 4*16+5, the byte 0x45.
		int tmp = value % 100;
		int hValue = tmp / 10;
		int lValue = tmp % 10;
		return (byte) (hValue * 16 + lValue);
	}

	/**
	 * 获取系统当前时间 YYYYMMDDhhmmss
	 * 
	 * @return
	 */
	public static String getSubmitTime() {
		// Uses the fixed GMT+8 zone regardless of device settings. Each field after the year is
		// zero-padded, so a four-digit year gives a 14-digit result.
		Calendar calendar = Calendar.getInstance(TimeZone
				.getTimeZone("GMT+8"));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		StringBuffer buffer = new StringBuffer();
		buffer.append(year);
		if (month < 10) {
			buffer.append('0');
		}
		buffer.append(month);
		if (date < 10) {
			buffer.append('0');
		}
		buffer.append(date);
		if (hour < 10) {
			buffer.append('0');
		}
		buffer.append(hour);
		if (minute < 10) {
			buffer.append('0');
		}
		buffer.append(minute);
		if (second < 10) {
			buffer.append('0');
		}
		buffer.append(second);
		String traceTime = buffer.toString();
		return traceTime;
	}

}
