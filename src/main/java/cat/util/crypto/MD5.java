/*
 * Computes MD5 digests through MessageDigest, returned as raw 16-byte arrays or as hex strings
 * built by Strings.toHexString. The static helpers create a fresh instance per call, feed it one
 * or two inputs and read the digest. An instance can also be fed step by step with update and then
 * read with getDigest.
 */
package cat.util.crypto;

import cat.util.Bytes;
import cat.util.Strings;

import java.security.MessageDigest;

public class MD5 {
    public static byte[] getMD5Digest(byte[] data) {
        MD5 md5 = new MD5();
        md5.update(data);
        return md5.getDigest();
    }

    /**
     * Hashes data1 followed by data2, giving the same result as hashing the two arrays joined.
     */
    public static byte[] getMD5Digest(byte[] data1, byte[] data2) {
        MD5 md5 = new MD5();
        md5.update(data1);
        md5.update(data2);
        return md5.getDigest();
    }

    public static byte[] getMD5Digest(byte[] data, int length) {
        return getMD5Digest(data, 0, length);
    }

    public static byte[] getMD5Digest(byte[] data, int pos, int length) {
        MD5 md5 = new MD5();
        md5.update(data, pos, length);
        return md5.getDigest();
    }

    /**
     * The string is encoded with the platform default charset, so non-ASCII text can hash
     * differently on different platforms.
     */
    public static byte[] getMD5Digest(String str) {
        return getMD5Digest(str.getBytes());
    }

    public static String getMD5HexDigest(byte[] data) {
        MD5 md5 = new MD5();
        md5.update(data);
        return md5.getHexDigest();
    }

    public static String getMD5HexDigest(byte[] data1, byte[] data2) {
        MD5 md5 = new MD5();
        md5.update(data1);
        md5.update(data2);
        return md5.getHexDigest();
    }

    public static String getMD5HexDigest(byte[] data, int length) {
        return getMD5HexDigest(data, 0, length);
    }

    public static String getMD5HexDigest(byte[] data, int pos, int length) {
        MD5 md5 = new MD5();
        md5.update(data, pos, length);
        return md5.getHexDigest();
    }

    public static String getMD5HexDigest(String str) {
        return getMD5HexDigest(str.getBytes());
    }

    public static boolean isEqual(byte[] digesta, byte[] digestb) {
        return Bytes.bytesEquals(digesta, digestb);
    }

    private MessageDigest md5;

    public MD5() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
        }
    }

    /**
     * MessageDigest.digest() resets the digest, so a second call with no updates in between
     * returns the MD5 of empty input.
     */
    public byte[] getDigest() {
        return md5.digest();
    }

    public String getHexDigest() {
        return Strings.toHexString(getDigest());
    }

    public void reset() {
        md5.reset();
    }

    public void update(byte b) {
        md5.update(b);
    }

    public void update(byte[] data) {
        md5.update(data);
    }

    /**
     * Hashes the first length bytes, starting at offset 0.
     */
    public void update(byte[] data, int length) {
        md5.update(data, 0, length);
    }

    public void update(byte[] data, int pos, int length) {
        md5.update(data, pos, length);
    }

    public void update(String str) {
        update(str.getBytes());
    }
}
