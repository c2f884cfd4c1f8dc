package com.rd.grcf.connect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * 接收数据的解码：只做解压缩（gzip），没有加密方式可解。
 */
public class EncodeUtil {

	// 数据加密压缩顺序[先加密后压缩，先压缩后加密]
	public enum DataProcessOrder {
		ENCRYPT_FIRST, COMPRESS_FIRST
	}

	public static byte[] decode(byte[] data, boolean isEncrypt, int encryptiontype,
			boolean isCompress, DataProcessOrder order) {
		if (!isCompress) {
			return data;
		}
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return data;
		}
	}
}
