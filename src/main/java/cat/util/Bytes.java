package cat.util;

import java.io.UnsupportedEncodingException;

/**
 * 字节数组工具类<br>
 */
public class Bytes {

	/**
	 * 置字节数组为零
	 *
	 * @param bytes 字节数组
	 */
	public static void zeroBytes(byte[] bytes) {
		// Zeroing starts at off and runs to the end of the array; a null array throws
		// NullPointerException.
		zeroBytes(bytes, 0, bytes.length);
	}

	/**
	 * 置字节数组为零
	 *
	 * @param bytes 字节数组
	 * @param off   偏移
	 */
	public static void zeroBytes(byte[] bytes, int off) {
		zeroBytes(bytes, off, bytes.length - off);
	}

	/**
	 * 置字节数组为零
	 *
	 * @param bytes 字节数组
	 * @param off   偏移
	 * @param len   长度
	 */
	public static void zeroBytes(byte[] bytes, int off, int len) {
		setBytes(bytes, off, len, (byte)0);
	}

	/**
	 * 置字节数组为指定值
	 *
	 * @param bytes 字节数组
	 * @param val   指定的值
	 */
	public static void setBytes(byte[] bytes, byte val) {
		setBytes(bytes, 0, bytes.length, val);
	}

	/**
	 * 置字节数组为指定值
	 *
	 * @param bytes 字节数组
	 * @param off   偏移
	 * @param val   指定的值
	 */
	public static void setBytes(byte[] bytes, int off, byte val) {
		setBytes(bytes, off, bytes.length - off, val);
	}

	/**
	 * 置字节数组为指定值
	 *
	 * @param bytes 字节数组
	 * @param off   偏移
	 * @param len   长度
	 * @param val   指定的值
	 */
	public static void setBytes(byte[] bytes, int off, int len, byte val) {
		int i;
		// Writes indices off through off+len-1; a range past the array end throws
		// ArrayIndexOutOfBoundsException after the earlier bytes are already written.
		for (i = off; i < len + off; i++) bytes[i] = val;
	}

	/**
	 * 获取字节数组的子数组
	 *
	 * @param bytes 字节数组
	 * @param off   偏移
	 * @param len   长度
	 * @return 子数组
	 */
	public static byte[] subBytes(byte[] bytes, int off, int len) {
		return subBytes(bytes, off, new byte[len]);
	}

	/**
	 * 获取字节数组的子数组
	 *
	 * @param bytes 字节数组
	 * @param off   偏移
	 * @return 子数组
	 */
	public static byte[] subBytes(byte[] bytes, int off) {
		return subBytes(bytes, off, bytes.length - off);
	}

	/**
	 * 获取字节数组的子数组
	 *
	 * @param bytes 字节数组
	 * @param off   偏移
	 * @param dst   目标数组
	 * @return 子数组
	 */
	public static byte[] subBytes(byte[] bytes, int off, byte[] dst) {
		// The result length is always dst.length. When the source runs short, the tail of dst is
		// zero-filled, so subBytes(new byte[]{1,2}, 0, 4) gives {1,2,0,0}.
		int len = dst.length;
		if (bytes.length - off >= len)
			System.arraycopy(bytes, off, dst, 0, len);
		else {
			System.arraycopy(bytes, off, dst, 0, bytes.length - off);
			// Zeroing starts right after the copied bytes, so every byte of dst past the copied
			// part is reset even if it held data.
			zeroBytes(dst, bytes.length - off);
		}
		return dst;
	}

	/**
	 * 连接字节数组
	 *
	 * @param bytesa 字节数组a
	 * @param bytesb 字节数组b
	 * @return 连接后的数组
	 */
	public static byte[] joinBytes(byte[] bytesa, byte[] bytesb) {
		return joinBytes(bytesa, 0, bytesa.length, bytesb, 0, bytesb.length);
	}

	/**
	 * 连接字节数组
	 *
	 * @param bytesa 字节数组a
	 * @param offa   偏移
	 * @param lena   长度
	 * @param bytesb 字节数组b
	 * @param offb   偏移
	 * @param lenb   长度
	 * @return 连接后的数组
	 */
	public static byte[] joinBytes(byte[] bytesa, int offa, int lena, byte[] bytesb, int offb, int lenb) {
		// Each part must lie inside its source array, or System.arraycopy throws.
		byte[] bytes = new byte[lena + lenb];
		bytesCopy(bytesa, offa, bytes, 0, lena);
		bytesCopy(bytesb, offb, bytes, lena, lenb);
		return bytes;
	}

	/**
	 * 复制字节数组
	 *
	 * @param src  源数组
	 * @param dest 目标数组
	 * @param len  长度
	 */
	public static void bytesCopy(byte[] src, byte[] dest, int len) {
		System.arraycopy(src, 0, dest, 0, len);
	}

	/**
	 * 复制字节数组
	 *
	 * @param src  源数组
	 * @param soff 源数组的偏移
	 * @param dest 目标数组
	 * @param doff 目标数组的偏移
	 * @param len  长度
	 */
	public static void bytesCopy(byte[] src, int soff, byte[] dest, int doff, int len) {
		System.arraycopy(src, soff, dest, doff, len);
	}

	/**
	 * 比较字节数组是否相等
	 *
	 * @param bytesa 字节数组a
	 * @param bytesb 字节数组b
	 * @see #bytesEquals(byte[], int, byte[], int)
	 */
	public static boolean bytesEquals(byte[] bytesa, byte[] bytesb) {
		// Two nulls are equal here because they are the same reference.
		if (bytesa == bytesb) return true;
		else if (bytesa == null || bytesb == null) return false;
		else if (bytesa.length != bytesb.length) return false;
		else return bytesEquals(bytesa, 0, bytesb, 0, bytesa.length);
	}

	/**
	 * 比较字节数组是否相等
	 *
	 * <p>对两字节数组的长度、内容一一比较</p>
	 *
	 * @param bytesa 字节数组a
	 * @param offa   偏移
	 * @param bytesb 字节数组b
	 * @param offb   偏移
	 * @see #bytesEquals(byte[], int, byte[], int, int)
	 */
	public static boolean bytesEquals(byte[] bytesa, int offa, byte[] bytesb, int offb) {
		if (bytesa != bytesb) {
			if (bytesa == null || bytesb == null) {
				return false;
			}
		}
		// Two null arrays pass the null check above and then throw NullPointerException here.
		if (bytesa.length - offa != bytesb.length - offb) {
			return false;
		}
		return bytesEquals(bytesa, offa, bytesb, offb, bytesa.length - offa);
	}

	/**
	 * 比较字节数组是否相等
	 *
	 * <p>对两字节数组的内容一一比较</p>
	 *
	 * @param bytesa 字节数组a
	 * @param offa   偏移
	 * @param bytesb 字节数组b
	 * @param offb   偏移
	 */
	public static boolean bytesEquals(byte[] bytesa, int offa, byte[] bytesb, int offb, int len) {
		if (bytesa != bytesb) {
			if (bytesa == null || bytesb == null) {
				return false;
			}
		}
		// A range past the end of either array gives false, not an exception.
		if (bytesa.length < offa + len || bytesb.length < offb + len)
			return false;

		int i;
		for (i = 0; i < len; i++) {
			if (bytesa[offa + i] != bytesb[offb + i]) return false;
		}

		return true;
	}

	/**
	 * 字节数组转短整型
	 *
	 * @param bytes 字节数组
	 */
	public static short bytesToShort(byte[] bytes) {
		return (short)bytesToNumber(bytes, 2);
	}

	/**
	 * 字节数组转整型
	 *
	 * @param bytes 字节数组
	 */
	public static int bytesToInt(byte[] bytes) {
		return (int)bytesToNumber(bytes, 4);
	}

	/**
	 * 字节数组转长整型
	 *
	 * @param bytes 字节数组
	 */
	public static long bytesToLong(byte[] bytes) {
		return bytesToNumber(bytes, 8);
	}

	/**
	 * 字节数组转数值
	 *
	 * @param bytes 字节数组
	 */
	public static long bytesToNumber(byte[] bytes, int len) {
		long number = 0;
		int i;
		for (i = len - 1; i >= 0; i--) {
			// Little-endian: bytes[0] is the lowest byte. For {0x01,0x02} with len 2 the result is
			// 0x0201. The 0xFF mask stops sign extension, and bytes must hold at least len
			// entries.
			number |= (0xFF & (long)bytes[i]) << (i * 8);
		}
		return number;
	}

	/**
	 * 短整型转字节数组
	 *
	 * @param number 短整型
	 */
	public static byte[] shortToBytes(short number) {
		byte[] bytes = new byte[2];
		// Masking to 16 bits keeps the sign bits of a negative short out of the result. Only the
		// low two bytes are written anyway, little-endian, so 0x0102 gives {0x02,0x01}.
		numberToBytes(number & 0xFFFFL, bytes);
		return bytes;
	}

	/**
	 * 整型转字节数组
	 *
	 * @param number 整型
	 */
	public static byte[] intToBytes(int number) {
		byte[] bytes = new byte[4];
		numberToBytes(number & 0xFFFFFFFFL, bytes);
		return bytes;
	}

	/**
	 * 长整型转字节数组
	 *
	 * @param number 长整型
	 */
	public static byte[] longToBytes(long number) {
		byte[] bytes = new byte[8];
		numberToBytes(number, bytes);
		return bytes;
	}

	/**
	 * 数值转字节数组
	 *
	 * @param number 数值
	 * @param bytes  字节数组
	 */
	public static void numberToBytes(long number, byte[] bytes) {
		int i;
		for (i = 0; i < bytes.length; i++) {
			// Little-endian. Shifts of 64 bits or more wrap in Java, so arrays longer than 8 bytes
			// repeat the low bytes rather than getting zeros.
			bytes[i] = (byte)(0xFF & (number >> (i * 8)));
		}
	}

	/**
	 * 字节数组转短整型
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param bytes 字节数组
	 */
	public static short netBytesToShort(byte[] bytes) {
		return (short)netBytesToNumber(bytes, 2);
	}

	/**
	 * 字节数组转整型
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param bytes 字节数组
	 */
	public static int netBytesToInt(byte[] bytes) {
		return (int)netBytesToNumber(bytes, 4);
	}

	/**
	 * 字节数组转长整型
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param bytes 字节数组
	 */
	public static long netBytesToLong(byte[] bytes) {
		return netBytesToNumber(bytes, 8);
	}

	/**
	 * 字节数组转数值
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param bytes 字节数组
	 */
	public static long netBytesToNumber(byte[] bytes, int len) {
		long number = 0;
		int i;
		for (i = 0; i < len; i++) {
			// Big-endian: for {0x01,0x02} with len 2 the result is 0x0102.
			number |= (0xFF & (long)bytes[i]) << ((len - i - 1) * 8);
		}
		return number;
	}

	/**
	 * 短整型转字节数组
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param number 短整型
	 */
	public static byte[] shortToNetBytes(short number) {
		byte[] bytes = new byte[2];
		numberToNetBytes(number & 0xFFFFL, bytes);
		return bytes;
	}

	/**
	 * 整型转字节数组
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param number 整型
	 */
	public static byte[] intToNetBytes(int number) {
		byte[] bytes = new byte[4];
		numberToNetBytes(number & 0xFFFFFFFFL, bytes);
		return bytes;
	}

	/**
	 * 长整型转字节数组
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param number 长整型
	 */
	public static byte[] longToNetBytes(long number) {
		byte[] bytes = new byte[8];
		numberToNetBytes(number, bytes);
		return bytes;
	}

	/**
	 * 数值转字节数组
	 *
	 * <p>数据以网络字节数组(高位在左)传输</p>
	 *
	 * @param number 数值
	 * @param bytes  字节数组
	 */
	public static void numberToNetBytes(long number, byte[] bytes) {
		// Capped at 8 bytes so the shift never reaches 64 bits and wraps. Any bytes beyond 8 are
		// left untouched.
		final int len = (bytes.length > 8) ? 8 : bytes.length;
		int i;
		for (i = 0; i < len; i++) {
			// Big-endian over the first len bytes, so 0x0102 into 2 bytes gives {0x01,0x02}.
			bytes[i] = (byte)(0xFF & (number >> ((len - i - 1) * 8)));
		}
	}

	/**
	 * 字符串转字节数组
	 *
	 * @param value 字符串
	 * @param coding 编码
	 * @param len 长度
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] stringToBytes(String value, String coding, int len) throws UnsupportedEncodingException {
		byte[] bytes = new byte[len];
		// New arrays are already zero, so this changes nothing. Output shorter than len stays
		// zero-padded, and longer output is cut at len bytes, which may split a multi-byte
		// character.
		zeroBytes(bytes);
		if (value != null && value.length() != 0) {
			byte[] valueBytes;
			// A null or empty coding means the platform default charset.
			if (coding == null || coding.length() == 0) {
				valueBytes = value.getBytes();
			} else {
				valueBytes = value.getBytes(coding);
			}
			int len2 = Math.min(len, valueBytes.length);
			bytesCopy(valueBytes, bytes, len2);
		}

		return bytes;
	}

	/**
	 * 字符串转字节数组
	 *
	 * @param value 字符串
	 * @param len 长度
	 */
	public static byte[] stringToBytes(String value, int len) {
		try {
			return stringToBytes(value, null, len);
		} catch (UnsupportedEncodingException e) { return null; }
	}

	/**
	 * 字节数组转字符串
	 *
	 * @param bytes 字节数组
	 * @param coding 编码
	 * @throws UnsupportedEncodingException
	 */
	public static String bytesToString(byte[] bytes, String coding) throws UnsupportedEncodingException {
		int end;

		if (bytes == null) return null;

		// The string stops at the first zero byte, matching the zero padding from stringToBytes.
		// With no zero byte the whole array is decoded.
		for (end = 0; end < bytes.length; end++) {
			if (bytes[end] == 0) break;
		}
		if (coding == null || coding.length() == 0) {
			return new String(bytes, 0, end);
		} else {
			return new String(bytes, 0, end, coding);
		}
	}

	/**
	 * 字节数组转字符串
	 *
	 * @param bytes 字节数组
	 */
	public static String bytesToString(byte[] bytes) {
		try {
			return bytesToString(bytes, null);
		} catch (UnsupportedEncodingException e) { return null; }
	}

}
