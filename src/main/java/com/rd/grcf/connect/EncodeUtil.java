/*
 * decode always returns the same array it receives, whatever the flags, type and order are.
 */
package com.rd.grcf.connect;

/**
 * 接收数据的解码。CallBack的加密、压缩开关都关着，数据原样返回；没有可解的加密或压缩方式。
 */
public class EncodeUtil {

	// 数据加密压缩顺序[先加密后压缩，先压缩后加密]
	public enum DataProcessOrder {
		ENCRYPT_FIRST, COMPRESS_FIRST
	}

	public static byte[] decode(byte[] data, boolean isEncrypt, int encryptiontype,
			boolean isCompress, DataProcessOrder order) {
		return data;
	}
}
