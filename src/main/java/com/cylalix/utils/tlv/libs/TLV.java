/*
 * Holds one parsed tag with its value bytes; only the value can be read back.
 */
package com.cylalix.utils.tlv.libs;

/**
 * 一个简单TLV元素：1字节标签、1字节长度、值
 */
public class TLV {
	private byte tag;
	private byte[] data;

	public TLV(byte tag, byte[] data) {
		this.tag = tag;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
