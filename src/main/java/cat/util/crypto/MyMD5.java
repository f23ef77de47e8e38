/*
 * Computes MD5 digests incrementally. Each update call adds bytes to a 64-byte block buffer, and
 * transform mixes every full block into the four-word chaining state. getDigest then appends
 * padding and the 64-bit bit length, and writes the state out little-endian. The bit count, state
 * and partial block are instance fields shared by every update overload, so one instance hashes
 * one message at a time, and reset must run before the next message. Each static getMD5Digest and
 * getMD5HexDigest helper builds a fresh instance, so no state carries between those calls.
 */
package cat.util.crypto;

import cat.util.Bytes;
import cat.util.Strings;

public class MyMD5 {
	/**
	 * One 0x80 byte followed by zeros. getDigest feeds between 1 and 64 of these bytes, so one
	 * block's worth is always enough.
	 */
	private static final byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Message length in bits, split into two 32-bit halves held in longs: count[0] is the low half
	 * and count[1] the high half.
	 */
	private long[] count;

	/**
	 * Four 32-bit chaining words. Only the low 32 bits of each long matter, since every step casts
	 * its input to int and lToB reads only bits 0 to 31.
	 */
	private long[] state;

	private byte[] digest;

	/**
	 * Holds the current incomplete block; the number of valid bytes is the byte count modulo 64,
	 * derived from count[0].
	 */
	private byte[] buffer;

	public static boolean isEqual(byte digesta[], byte digestb[]) {
		return Bytes.bytesEquals(digesta, digestb);
	}

	public MyMD5() {
		count = new long[2];
		state = new long[4];
		digest = new byte[16];
		buffer = new byte[64];
		reset();
	}

	public byte[] getDigest() {
		// The bit count is captured before padding because the padding and length updates below
		// also advance count.
		byte bits[] = new byte[8];
		lToB(bits, count, 8);
		int index = (int) (count[0] >>> 3) & 0x3f;
		// Padding brings the total to 56 mod 64 so the eight length bytes end exactly on a block
		// boundary. With 3 bytes buffered that is 53 padding bytes; with 60 buffered it is 60,
		// finishing one block and most of the next.
		int padLen = index < 56 ? 56 - index : 120 - index;
		update(PADDING, padLen);
		update(bits, 8);
		// The returned array is the instance's own digest field, so a later getDigest or reset
		// rewrites what a caller holds.
		lToB(digest, state, 16);
		return digest;
	}

	public String getHexDigest() {
		return Strings.toHexString(getDigest());
	}

	/**
	 * Reloads the initial chaining values and clears the count; this is required after getDigest,
	 * which has already absorbed padding into the state.
	 */
	public void reset() {
		count[0] = 0L;
		count[1] = 0L;
		state[0] = 0x67452301L;
		state[1] = 0xefcdab89L;
		state[2] = 0x98badcfeL;
		state[3] = 0x10325476L;
		Bytes.zeroBytes(buffer);
		Bytes.zeroBytes(digest);
	}

	public void update(byte b) {
		byte temp[] = new byte[1];
		temp[0] = b;
		update(temp);
	}

	public void update(byte input[]) {
		update(input, input.length);
	}

	public void update(byte input[], int length) {
		byte temp[] = new byte[64];
		// Bytes already waiting in buffer, read before the count is advanced.
		int index = (int) (count[0] >>> 3) & 0x3f;
		// Adds length*8 to the low half. If the masked sum is smaller than the amount added, it
		// wrapped, so one is carried into the high half.
		if ((count[0] = (count[0] + ((long) length << 3)) & 0xffffffffL) < ((long) length << 3 & 0xffffffffL))
			count[1]++;
		// The bits of length*8 above bit 31, that is length shifted right by 29, go straight into
		// the high half.
		count[1] += length >>> 29;
		int partLen = 64 - index;
		int i;
		// Example: with 10 bytes buffered and 100 new bytes, partLen is 54. Those 54 bytes
		// complete the buffer, which is transformed, and no further whole block fits in the
		// remaining 46 bytes, which go to buffer index 0 below.
		if (length >= partLen) {
			Bytes.bytesCopy(input, 0, buffer, index, partLen);
			transform(state, buffer);
			// Each further whole 64-byte block of input is copied to a scratch array and
			// transformed without passing through buffer.
			for (i = partLen; i + 63 < length; i += 64) {
				Bytes.bytesCopy(input, i, temp, 0, 64);
				transform(state, temp);
			}

			index = 0;
		} else {
			i = 0;
		}
		// Stores the leftover tail, fewer than 64 bytes, after whatever the buffer already held.
		Bytes.bytesCopy(input, i, buffer, index, length - i);
	}

	public void update(byte input[], int offset, int length) {
		update(Bytes.subBytes(input, offset, length));
	}

	/**
	 * String.getBytes() uses the platform default charset, so the digest of non-ASCII text can
	 * differ between platforms.
	 */
	public void update(String str) {
		update(str.getBytes());
	}

	private static long roundF(long x, long y, long z) {
		// Bitwise choice: each bit comes from y where x has a 1, otherwise from z.
		return y & x | ~x & z;
	}

	private static long roundG(long x, long y, long z) {
		// Bitwise choice driven by z: bits of x where z is 1, bits of y where it is 0.
		return x & z | y & ~z;
	}

	private static long roundH(long x, long y, long z) {
		return x ^ y ^ z;
	}

	private static long roundI(long x, long y, long z) {
		return y ^ (x | ~z);
	}

	// the rotation is done on the low 32 bits
	private static long stepF(long a, long b, long c, long d, long x, long s,
			long trans) {
		// The int cast wraps the sum modulo 2^32. Adding b as a long may set bits above 31, which
		// the next step's cast drops.
		int t = (int) (a + (roundF(b, c, d) + x + trans));
		return (t << (int) s | t >>> (int) (32L - s)) + b;
	}

	private static long stepG(long a, long b, long c, long d, long x, long s,
			long trans) {
		int t = (int) (a + (roundG(b, c, d) + x + trans));
		return (t << (int) s | t >>> (int) (32L - s)) + b;
	}

	private static long stepH(long a, long b, long c, long d, long x, long s,
			long trans) {
		int t = (int) (a + (roundH(b, c, d) + x + trans));
		return (t << (int) s | t >>> (int) (32L - s)) + b;
	}

	private static long stepI(long a, long b, long c, long d, long x, long s,
			long trans) {
		int t = (int) (a + (roundI(b, c, d) + x + trans));
		return (t << (int) s | t >>> (int) (32L - s)) + b;
	}

	/**
	 * Packs each four bytes little-endian into one word, so bytes 01 02 03 04 become 0x04030201;
	 * len must be a multiple of 4.
	 */
	private static void bToL(long out[], byte in[], int len) {
		int oi = 0;
		for (int ii = 0; ii < len; ii += 4) {
			out[oi] = 0xffL & (long) in[ii] | (0xffL & (long) in[ii + 1]) << 8
					| (0xffL & (long) in[ii + 2]) << 16 | (0xffL & (long) in[ii + 3]) << 24;
			oi++;
		}

	}

	/**
	 * Inverse of bToL: writes the low 32 bits of each word as four little-endian bytes.
	 */
	private static void lToB(byte out[], long in[], int len) {
		int oi = 0;
		for (int ii = 0; ii < len; ii += 4) {
			out[ii] = (byte) (int) (in[oi] & 0xffL);
			out[ii + 1] = (byte) (int) (in[oi] >>> 8 & 0xffL);
			out[ii + 2] = (byte) (int) (in[oi] >>> 16 & 0xffL);
			out[ii + 3] = (byte) (int) (in[oi] >>> 24 & 0xffL);
			oi++;
		}

	}

	/**
	 * Mixes one 64-byte block into state through four rounds of 16 steps, cycling the overwritten
	 * register through a, d, c, b.
	 */
	private static void transform(long state[], byte block[]) {
		long a = state[0];
		long b = state[1];
		long c = state[2];
		long d = state[3];
		long x[] = new long[16];
		bToL(x, block, 64);
		// Round one takes the words in order, with shifts 7, 12, 17, 22.
		a = stepF(a, b, c, d, x[0], 7L, 0xd76aa478L);
		d = stepF(d, a, b, c, x[1], 12L, 0xe8c7b756L);
		c = stepF(c, d, a, b, x[2], 17L, 0x242070dbL);
		b = stepF(b, c, d, a, x[3], 22L, 0xc1bdceeeL);
		a = stepF(a, b, c, d, x[4], 7L, 0xf57c0fafL);
		d = stepF(d, a, b, c, x[5], 12L, 0x4787c62aL);
		c = stepF(c, d, a, b, x[6], 17L, 0xa8304613L);
		b = stepF(b, c, d, a, x[7], 22L, 0xfd469501L);
		a = stepF(a, b, c, d, x[8], 7L, 0x698098d8L);
		d = stepF(d, a, b, c, x[9], 12L, 0x8b44f7afL);
		c = stepF(c, d, a, b, x[10], 17L, 0xffff5bb1L);
		b = stepF(b, c, d, a, x[11], 22L, 0x895cd7beL);
		a = stepF(a, b, c, d, x[12], 7L, 0x6b901122L);
		d = stepF(d, a, b, c, x[13], 12L, 0xfd987193L);
		c = stepF(c, d, a, b, x[14], 17L, 0xa679438eL);
		b = stepF(b, c, d, a, x[15], 22L, 0x49b40821L);
		// Round two takes words (1 + 5k) mod 16, with shifts 5, 9, 14, 20.
		a = stepG(a, b, c, d, x[1], 5L, 0xf61e2562L);
		d = stepG(d, a, b, c, x[6], 9L, 0xc040b340L);
		c = stepG(c, d, a, b, x[11], 14L, 0x265e5a51L);
		b = stepG(b, c, d, a, x[0], 20L, 0xe9b6c7aaL);
		a = stepG(a, b, c, d, x[5], 5L, 0xd62f105dL);
		d = stepG(d, a, b, c, x[10], 9L, 0x2441453L);
		c = stepG(c, d, a, b, x[15], 14L, 0xd8a1e681L);
		b = stepG(b, c, d, a, x[4], 20L, 0xe7d3fbc8L);
		a = stepG(a, b, c, d, x[9], 5L, 0x21e1cde6L);
		d = stepG(d, a, b, c, x[14], 9L, 0xc33707d6L);
		c = stepG(c, d, a, b, x[3], 14L, 0xf4d50d87L);
		b = stepG(b, c, d, a, x[8], 20L, 0x455a14edL);
		a = stepG(a, b, c, d, x[13], 5L, 0xa9e3e905L);
		d = stepG(d, a, b, c, x[2], 9L, 0xfcefa3f8L);
		c = stepG(c, d, a, b, x[7], 14L, 0x676f02d9L);
		b = stepG(b, c, d, a, x[12], 20L, 0x8d2a4c8aL);
		// Round three takes words (5 + 3k) mod 16, with shifts 4, 11, 16, 23.
		a = stepH(a, b, c, d, x[5], 4L, 0xfffa3942L);
		d = stepH(d, a, b, c, x[8], 11L, 0x8771f681L);
		c = stepH(c, d, a, b, x[11], 16L, 0x6d9d6122L);
		b = stepH(b, c, d, a, x[14], 23L, 0xfde5380cL);
		a = stepH(a, b, c, d, x[1], 4L, 0xa4beea44L);
		d = stepH(d, a, b, c, x[4], 11L, 0x4bdecfa9L);
		c = stepH(c, d, a, b, x[7], 16L, 0xf6bb4b60L);
		b = stepH(b, c, d, a, x[10], 23L, 0xbebfbc70L);
		a = stepH(a, b, c, d, x[13], 4L, 0x289b7ec6L);
		d = stepH(d, a, b, c, x[0], 11L, 0xeaa127faL);
		c = stepH(c, d, a, b, x[3], 16L, 0xd4ef3085L);
		b = stepH(b, c, d, a, x[6], 23L, 0x4881d05L);
		a = stepH(a, b, c, d, x[9], 4L, 0xd9d4d039L);
		d = stepH(d, a, b, c, x[12], 11L, 0xe6db99e5L);
		c = stepH(c, d, a, b, x[15], 16L, 0x1fa27cf8L);
		b = stepH(b, c, d, a, x[2], 23L, 0xc4ac5665L);
		// Round four takes words 7k mod 16, with shifts 6, 10, 15, 21.
		a = stepI(a, b, c, d, x[0], 6L, 0xf4292244L);
		d = stepI(d, a, b, c, x[7], 10L, 0x432aff97L);
		c = stepI(c, d, a, b, x[14], 15L, 0xab9423a7L);
		b = stepI(b, c, d, a, x[5], 21L, 0xfc93a039L);
		a = stepI(a, b, c, d, x[12], 6L, 0x655b59c3L);
		d = stepI(d, a, b, c, x[3], 10L, 0x8f0ccc92L);
		c = stepI(c, d, a, b, x[10], 15L, 0xffeff47dL);
		b = stepI(b, c, d, a, x[1], 21L, 0x85845dd1L);
		a = stepI(a, b, c, d, x[8], 6L, 0x6fa87e4fL);
		d = stepI(d, a, b, c, x[15], 10L, 0xfe2ce6e0L);
		c = stepI(c, d, a, b, x[6], 15L, 0xa3014314L);
		b = stepI(b, c, d, a, x[13], 21L, 0x4e0811a1L);
		a = stepI(a, b, c, d, x[4], 6L, 0xf7537e82L);
		d = stepI(d, a, b, c, x[11], 10L, 0xbd3af235L);
		c = stepI(c, d, a, b, x[2], 15L, 0x2ad7d2bbL);
		b = stepI(b, c, d, a, x[9], 21L, 0xeb86d391L);
		// Adding the block result to the previous state chains the blocks together.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	public static byte[] getMD5Digest(byte[] data) {
		MyMD5 md5 = new MyMD5();
		md5.update(data);
		return md5.getDigest();
	}

	/**
	 * Digest of the key bytes followed directly by the data bytes, the same as hashing their
	 * concatenation.
	 */
	public static byte[] getMD5Digest(byte[] key, byte[] data) {
		MyMD5 md5 = new MyMD5();
		md5.update(key);
		md5.update(data);
		return md5.getDigest();
	}

	public static byte[] getMD5Digest(byte[] data, int length) {
		return getMD5Digest(data, 0, length);
	}

	public static byte[] getMD5Digest(byte[] data, int offset, int length) {
		MyMD5 md5 = new MyMD5();
		md5.update(data, offset, length);
		return md5.getDigest();
	}

	public static byte[] getMD5Digest(String str) {
		return getMD5Digest(str.getBytes());
	}

	public static String getMD5HexDigest(byte[] data) {
		MyMD5 md5 = new MyMD5();
		md5.update(data);
		return md5.getHexDigest();
	}

	public static String getMD5HexDigest(byte[] key, byte[] data) {
		MyMD5 md5 = new MyMD5();
		md5.update(key);
		md5.update(data);
		return md5.getHexDigest();
	}

	public static String getMD5HexDigest(byte[] data, int length) {
		return getMD5HexDigest(data, 0, length);
	}

	public static String getMD5HexDigest(byte[] data, int offset, int length) {
		MyMD5 md5 = new MyMD5();
		md5.update(data, offset, length);
		return md5.getHexDigest();
	}

	public static String getMD5HexDigest(String str) {
		return getMD5HexDigest(str.getBytes());
	}
}
