/*
 * Splits a byte buffer into TLV elements with a single forward index and stops quietly at the
 * first malformed element.
 */
package com.cylalix.utils.tlv.libs;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单TLV解析：标签1字节（须在构造时给出的标签表中），长度1字节，随后为值。
 */
public class TLVParser {
	private byte[] tags;

	public TLVParser(byte[] tags) {
		this.tags = tags;
	}

	private boolean isTag(byte b) {
		for (int i = 0; i < tags.length; i++) {
			if (tags[i] == b)
				return true;
		}
		return false;
	}

	/**
	 * 从头依次解析；遇到不在标签表中的标签或长度超出数据时停止，返回已解析的元素。
	 */
	public TLV[] getTLVs(byte[] buf) {
		List<TLV> list = new ArrayList<TLV>();
		int pos = 0;
		// The pos + 2 bound requires both the tag byte and the length byte to be present, so a
		// lone trailing tag byte ends the loop.
		while (pos + 2 <= buf.length && isTag(buf[pos])) {
			// Masked so the length reads unsigned: 0x80 gives 128, not -128, and lengths range
			// from 0 to 255.
			int len = buf[pos + 1] & 0xff;
			if (pos + 2 + len > buf.length)
				break;
			byte[] value = new byte[len];
			System.arraycopy(buf, pos + 2, value, 0, len);
			list.add(new TLV(buf[pos], value));
			pos += 2 + len;
		}
		return list.toArray(new TLV[list.size()]);
	}
}
