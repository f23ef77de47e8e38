/*
 * Wraps the JCE Cipher for single DES and triple DES (DESede), with byte-array, file and stream
 * operations, random key generation and MD5-based key derivation. Each instance holds one Cipher,
 * a key and an optional IV. Every encrypt or decrypt call first re-initialises the cipher through
 * reset, so the key and IV must be set before the first operation and are read again at each call.
 * The static desXxx and des3Xxx helpers share two instances: under a lock they set the caller's
 * key, run the operation, and turn any exception into null, -1 or false.
 */
package cat.util.crypto;

import cat.io.Stdio;
import cat.util.Bytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DES {
    /**
     * Shared single-DES instance used by every static desXxx helper. Its key is replaced on each
     * call, so each helper locks it for the whole set-key-then-run pair.
     */
    private static DES des;

    /**
     * Shared DESede instance used by the static des3Xxx helpers under the same locking rule.
     */
    private static DES des3;
    static {
        des = new DES();
        des3 = new DES(true);
    }

    /**
     * Returns the encoded bytes of a freshly generated random DES key, not a derived one.
     */
    public static byte[] genDesKey()  {
        return genDesSecretKey().getEncoded();
    }

    /**
     * Any provider failure is rethrown unchecked, so callers handle no checked exceptions.
     */
    public static SecretKey genDesSecretKey() {
        try {
            KeyGenerator kg = KeyGenerator.getInstance("DES");
            kg.init(new SecureRandom());
            return kg.generateKey();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static byte[] genDes3Key()  {
        return genDes3SecretKey().getEncoded();
    }

    /**
     * Same as genDesSecretKey but asks the generator for a DESede key.
     */
    public static SecretKey genDes3SecretKey() {
        try {
            KeyGenerator kg = KeyGenerator.getInstance("DESede");
            kg.init(new SecureRandom());
            return kg.generateKey();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Derives a repeatable DES key from arbitrary bytes by keeping the first 8 bytes of their
     * 16-byte MD5 digest. The same input always gives the same key, and digest bytes 8-15 are
     * dropped.
     */
    public static byte[] genCommonDesKey(byte[] keyBytes) {
        return Bytes.subBytes(MD5.getMD5Digest(keyBytes), 0, 8);
    }

    /**
     * Builds a 24-byte DESede key from the 16-byte MD5 digest. Digest bytes 0-15 fill positions
     * 0-15, and bytes 0-7 are repeated in positions 16-23. With digest d0..d15 the key is d0..d15
     * followed by d0..d7, so the third DES subkey equals the first.
     */
    public static byte[] genCommonDes3Key(byte[] keyBytes) {
        byte[] keyBuf = MD5.getMD5Digest(keyBytes);
        byte[] des3Key = new byte[24];
        Bytes.bytesCopy(keyBuf, 0, des3Key, 0, 16);
        Bytes.bytesCopy(keyBuf, 0, des3Key, 16, 8);
        return des3Key;
    }

    /**
     * Turns the seed-derived 8 bytes into a SecretKey through the DES key factory. Unlike the
     * no-argument genDesKey, the result is the same for the same seed.
     */
    public static SecretKey genDesKey(byte[] seed)  {
        try {
            return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(genCommonDesKey(seed)));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same as the DES variant but passes the 24 derived bytes through a DESedeKeySpec and the
     * DESede factory.
     */
    public static SecretKey genDes3Key(byte[] seed) {
        try {
            return SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(genCommonDes3Key(seed)));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the key and encrypts under the lock, so no other thread can swap the key between the
     * two steps. Any failure, including a key shorter than the 8 bytes DESKeySpec needs, returns
     * null instead of throwing.
     */
    public static byte[] desEncrypt(byte[] data, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                return des.encrypt(data);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Writes the ciphertext into the caller's buffer and returns its length. It returns -1 on any
     * failure, such as an output buffer too small for the padded result.
     */
    public static int desEncrypt(byte[] data, byte[] output, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                return des.encrypt(data, output);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Returns null on any failure, so callers cannot tell a padding error from a key or other
     * error.
     */
    public static byte[] desDecrypt(byte[] data, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                return des.decrypt(data);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static int desDecrypt(byte[] data, byte[] output, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                return des.decrypt(data, output);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Wraps the path in a File and delegates.
     */
    public static boolean desEncryptFile(String file, byte[] key) {
        return desEncryptFile(new File(file), key);
    }

    /**
     * Encrypts the file in place: the whole file is read into memory and then overwritten with the
     * ciphertext. It returns false on any error.
     */
    public static boolean desEncryptFile(File file, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                des.encryptFile(file);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean desEncryptFile(String srcFile, String dstFile, byte[] key) {
        return desEncryptFile(new File(srcFile), new File(dstFile), key);
    }

    /**
     * Streams srcFile into dstFile. FileOutputStream truncates dstFile before encryption starts,
     * so after a failure dstFile may exist, empty or partly written.
     */
    public static boolean desEncryptFile(File srcFile, File dstFile, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                des.encryptFile(srcFile, dstFile);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean desDecryptFile(String file, byte[] key) {
        return desDecryptFile(new File(file), key);
    }

    /**
     * Decrypts the file in place through a full in-memory read and rewrite.
     */
    public static boolean desDecryptFile(File file, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                des.decryptFile(file);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean desDecryptFile(String srcFile, String dstFile, byte[] key) {
        return desDecryptFile(new File(srcFile), new File(dstFile), key);
    }

    public static boolean desDecryptFile(File srcFile, File dstFile, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                des.decryptFile(srcFile, dstFile);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Neither stream is closed here; the caller keeps ownership of both.
     */
    public static boolean desEncryptStream(InputStream in, OutputStream out, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                des.encryptStream(in, out);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean desDecryptStream(InputStream in, OutputStream out, byte[] key) {
        synchronized (des) {
            try {
                des.setSecretKey(key);
                des.decryptStream(in, out);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The des3 helpers mirror the des ones on the shared DESede instance. A key given as bytes
     * must supply the 24 bytes DESedeKeySpec requires, or the call returns null, -1 or false.
     */
    public static byte[] des3Encrypt(byte[] data, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                return des3.encrypt(data);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static int des3Encrypt(byte[] data, byte[] output, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                return des3.encrypt(data, output);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public static byte[] des3Decrypt(byte[] data, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                return des3.decrypt(data);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static int des3Decrypt(byte[] data, byte[] output, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                return des3.decrypt(data, output);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public static boolean des3EncryptFile(String file, byte[] key) {
        return des3EncryptFile(new File(file), key);
    }

    /**
     * Encrypts the file in place with DESede, reading it fully into memory first.
     */
    public static boolean des3EncryptFile(File file, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                des3.encryptFile(file);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean des3EncryptFile(String srcFile, String dstFile, byte[] key) {
        return des3EncryptFile(new File(srcFile), new File(dstFile), key);
    }

    public static boolean des3EncryptFile(File srcFile, File dstFile, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                des3.encryptFile(srcFile, dstFile);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean des3DecryptFile(String file, byte[] key) {
        return des3DecryptFile(new File(file), key);
    }

    public static boolean des3DecryptFile(File file, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                des3.decryptFile(file);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean des3DecryptFile(String srcFile, String dstFile, byte[] key) {
        return des3DecryptFile(new File(srcFile), new File(dstFile), key);
    }

    public static boolean des3DecryptFile(File srcFile, File dstFile, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                des3.decryptFile(srcFile, dstFile);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean des3EncryptStream(InputStream in, OutputStream out, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                des3.encryptStream(in, out);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Decrypts a stream with DESede and reports any failure only as false.
     */
    public static boolean des3DecryptStream(InputStream in, OutputStream out, byte[] key) {
        synchronized (des3) {
            try {
                des3.setSecretKey(key);
                des3.decryptStream(in, out);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The JCE cipher. reset re-initialises it before every operation, so it carries no state from
     * one call to the next.
     */
    private Cipher cipher;
    /**
     * Chooses DESede over DES for the key specs built in transformKey and for the algorithm check
     * in setSecretKey.
     */
    private boolean is3des;

    /**
     * Created lazily by getKeyFactory from the cipher's algorithm name.
     */
    private SecretKeyFactory secretKeyFactory;

    /**
     * Read by reset on each operation. It stays null until set, so an instance built by
     * DES(boolean) fails in Cipher.init until setSecretKey is called.
     */
    private SecretKey key;
    /**
     * When non-null it is passed to Cipher.init; when null the cipher is initialised with the key
     * alone.
     */
    private IvParameterSpec iv;

    /**
     * Accepts a full transformation; the part before the first '/' must be DES or DESede, ignoring
     * case, or NoSuchAlgorithmException is thrown. For "DESede/CBC/PKCS5Padding" the algorithm is
     * "DESede" and is3des becomes true.
     */
    public DES(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance(transformation);
        String algorithm = cipher.getAlgorithm();
        int pos = algorithm.indexOf('/');
        if (pos != -1) {
            algorithm = algorithm.substring(0, pos);
        }
        if (!"DESede".equalsIgnoreCase(algorithm) && !"DES".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("not DES or DESede algorithm!");
        }
        is3des = "DESede".equalsIgnoreCase(algorithm);
    }

    /**
     * is3des is assigned before setSecretKey because the key's algorithm check depends on it.
     */
    public DES(String transformation, SecretKey key, IvParameterSpec iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException {
        cipher = Cipher.getInstance(transformation);
        String algorithm = cipher.getAlgorithm();
        int pos = algorithm.indexOf('/');
        if (pos != -1) {
            algorithm = algorithm.substring(0, pos);
        }
        if (!"DESede".equalsIgnoreCase(algorithm) && !"DES".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("not DES or DESede algorithm!");
        }
        is3des = "DESede".equalsIgnoreCase(algorithm);
        setSecretKey(key);
        this.iv = iv;
    }

    /**
     * The key bytes go through the key factory. ivBytes may be null for modes that need no IV,
     * leaving iv unset.
     */
    public DES(String transformation, byte[] keyBytes, byte[] ivBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
        cipher = Cipher.getInstance(transformation);
        String algorithm = cipher.getAlgorithm();
        int pos = algorithm.indexOf('/');
        if (pos != -1) {
            algorithm = algorithm.substring(0, pos);
        }
        if (!"DESede".equalsIgnoreCase(algorithm) && !"DES".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("not DES or DESede algorithm!");
        }
        is3des = "DESede".equalsIgnoreCase(algorithm);
        setSecretKey(keyBytes);
        if (ivBytes != null) {
            iv = new IvParameterSpec(ivBytes);
        }
    }

    /**
     * Uses the key's own algorithm name as the transformation, so mode and padding are the
     * provider's defaults for that bare name.
     */
    public DES(SecretKey key) throws NoSuchAlgorithmException {
        String algorithm = key.getAlgorithm();
        if (!"DESede".equalsIgnoreCase(algorithm) && !"DES".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("not DES or DESede algorithm!");
        }
        try {
            cipher = Cipher.getInstance(algorithm);
            is3des = "DESede".equalsIgnoreCase(algorithm);
            setSecretKey(key);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a cipher with no key or IV, so setSecretKey must be called before any encrypt or
     * decrypt. The shared static instances are built this way.
     */
    public DES(boolean is3des) {
        String algorithm = is3des ? "DESede" : "DES";
        try {
            cipher = Cipher.getInstance(algorithm);
            this.is3des = is3des;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The KeySpec is built outside the try, so a too-short key surfaces as InvalidKeyException,
     * while failures inside the try become RuntimeException. The key is stored directly, without
     * setSecretKey's algorithm check.
     */
    public DES(boolean is3des, byte[] desKey) throws InvalidKeyException {
        String algorithm = is3des ? "DESede" : "DES";
        KeySpec desKeySpec = is3des ? new DESedeKeySpec(desKey) : new DESKeySpec(desKey);
        try {
            cipher = Cipher.getInstance(algorithm);
            this.is3des = is3des;
            key = transformKey(desKeySpec);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public DES() {
        this(false);
    }

    public Cipher getCipher() {
        return cipher;
    }

    /**
     * Lazily creates and caches the factory. It strips mode and padding from the transformation,
     * so "DES/ECB/NoPadding" becomes "DES".
     */
    public SecretKeyFactory getKeyFactory() {
        if (secretKeyFactory == null) {
            String algorithm = cipher.getAlgorithm();
            int pos = algorithm.indexOf('/');
            if (pos != -1) {
                algorithm = algorithm.substring(0, pos);
            }
            try {
                secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return secretKeyFactory;
    }

    /**
     * Rejects a key whose algorithm does not match is3des; for example, a DESede key on a DES
     * instance throws "not DES key!".
     */
    public void setSecretKey(SecretKey key) throws InvalidKeySpecException {
        String algorithm = key.getAlgorithm();
        if (!is3des && !"DES".equalsIgnoreCase(algorithm)) {
            throw new InvalidKeySpecException("not DES key!");
        } else if (is3des && !"DESede".equalsIgnoreCase(algorithm)) {
            throw new InvalidKeySpecException("not DESede key!");
        }
        this.key = key;
    }

    public SecretKey getSecretKey() {
        return key;
    }

    /**
     * Builds the key through transformKey and then applies the same algorithm check.
     */
    public void setSecretKey(byte[] keyBytes) throws InvalidKeySpecException, InvalidKeyException {
        setSecretKey(transformKey(keyBytes));
    }

    public void setIv(IvParameterSpec iv) {
        this.iv = iv;
    }

    /**
     * The IV length is checked only later, when Cipher.init runs in reset.
     */
    public void setIv(byte[] ivBytes) {
        iv = new IvParameterSpec(ivBytes);
    }

    /**
     * DESKeySpec reads the first 8 bytes and DESedeKeySpec the first 24; each rejects shorter
     * input with InvalidKeyException.
     */
    public SecretKey transformKey(byte[] keyBytes) throws InvalidKeyException, InvalidKeySpecException {
        if (is3des) {
            return transformKey(new DESedeKeySpec(keyBytes));
        } else {
            return transformKey(new DESKeySpec(keyBytes));
        }
    }

    public SecretKey transformKey(KeySpec keySpec) throws InvalidKeySpecException {
        return getKeyFactory().generateSecret(keySpec);
    }

    /**
     * Called at the start of every operation. Re-initialising switches the mode and discards any
     * unfinished state from an earlier call.
     */
    public void reset(int mode) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (iv != null) {
            cipher.init(mode, key, iv);
        } else {
            cipher.init(mode, key);
        }
    }

    public void resetEncrypt() throws InvalidKeyException, InvalidAlgorithmParameterException {
        reset(Cipher.ENCRYPT_MODE);
    }

    public void resetDecrypt() throws InvalidKeyException, InvalidAlgorithmParameterException {
        reset(Cipher.DECRYPT_MODE);
    }

    /**
     * Returns the number of bytes stored in output. ShortBufferException is thrown if output is
     * smaller than what the cipher produces for data.
     */
    public int encrypt(byte[] data, byte[] output) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        resetEncrypt();
        return cipher.doFinal(data, 0, data.length, output);
    }

    /**
     * One-shot encryption that returns a new array holding the whole ciphertext.
     */
    public byte[] encrypt(byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        resetEncrypt();
        return cipher.doFinal(data);
    }

    public int decrypt(byte[] data, byte[] output) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        resetDecrypt();
        return cipher.doFinal(data, 0, data.length, output);
    }

    public byte[] decrypt(byte[] data) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        resetDecrypt();
        return cipher.doFinal(data);
    }

    public void encryptFile(String file) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        encryptFile(new File(file));
    }

    /**
     * Holds the whole file in memory and overwrites it with the ciphertext.
     */
    public void encryptFile(File file) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        Stdio.writeFile(file, encrypt(Stdio.readFile(file)));
    }

    public void encryptFile(String srcFile, String dstFile) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        encryptFile(new File(srcFile), new File(dstFile));
    }

    /**
     * The nested try-finally blocks close the output first and then the input, even when
     * encryption throws.
     */
    public void encryptFile(File srcFile, File dstFile) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        FileInputStream in = new FileInputStream(srcFile);
        try {
            FileOutputStream out = new FileOutputStream(dstFile);
            try {
                encryptStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Each pass reads up to 4096 bytes, feeds them to update and writes whatever the cipher
     * releases. The loop continues only when the read count reaches 4096, so any smaller count,
     * including 0 or -1, ends input. For example, read counts 4096, 4096 and 1808 give three
     * passes before doFinal.
     */
    public void encryptStream(InputStream in, OutputStream out) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        resetEncrypt();
        final int len = 4096;
        byte[] buffer = new byte[len];
        // Sized by getOutputSize for a full chunk, so it fits one update's output and also the
        // final block doFinal writes.
        byte[] output = new byte[cipher.getOutputSize(len)];
        int bufferedLen;
        int updatedLen;
        while (true) {
            if ((bufferedLen = Stdio.readStream(in, buffer)) > 0) {
                updatedLen = cipher.update(buffer, 0, bufferedLen, output);
                if (updatedLen > 0) {
                    out.write(output, 0, updatedLen);
                }
            }
            if (bufferedLen >= len) {
                continue;
            } else {
                break;
            }
        }
        // doFinal reuses the buffer from offset 0, because everything it held has already been
        // written to out.
        updatedLen = cipher.doFinal(output, 0);
        if (updatedLen > 0) {
            out.write(output, 0, updatedLen);
        }
    }

    public void decryptFile(String file) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        decryptFile(new File(file));
    }

    /**
     * Decrypts the file in place through a full in-memory read and rewrite.
     */
    public void decryptFile(File file) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, IllegalBlockSizeException, BadPaddingException {
        Stdio.writeFile(file, decrypt(Stdio.readFile(file)));
    }

    public void decryptFile(String srcFile, String dstFile) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        decryptFile(new File(srcFile), new File(dstFile));
    }

    /**
     * Uses the same open-and-close nesting as encryptFile, so dstFile may be partly written if
     * decryption fails.
     */
    public void decryptFile(File srcFile, File dstFile) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        FileInputStream in = new FileInputStream(srcFile);
        try {
            FileOutputStream out = new FileOutputStream(dstFile);
            try {
                decryptStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Uses the same chunk loop as encryptStream. With padding, update may hold back the final
     * block so doFinal can check and strip the padding.
     */
    public void decryptStream(InputStream in, OutputStream out) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalStateException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        resetDecrypt();
        final int len = 4096;
        byte[] buffer = new byte[len];
        byte[] output = new byte[cipher.getOutputSize(len)];
        int bufferedLen;
        int updatedLen;
        while (true) {
            if ((bufferedLen = Stdio.readStream(in, buffer)) > 0) {
                updatedLen = cipher.update(buffer, 0, bufferedLen, output);
                if (updatedLen > 0) {
                    out.write(output, 0, updatedLen);
                }
            }
            if (bufferedLen >= len) {
                continue;
            } else {
                break;
            }
        }
        // A BadPaddingException here arrives after earlier plaintext has already been written to
        // out.
        updatedLen = cipher.doFinal(output, 0);
        if (updatedLen > 0) {
            out.write(output, 0, updatedLen);
        }
    }
}
