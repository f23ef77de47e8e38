/*
 * Turns a byte array into a zlib stream at the highest compression level and back; both methods
 * drain a 4096-byte buffer until the stream reports it is finished, and free the native Deflater
 * or Inflater in finally.
 */
package cat.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses byte arrays with zlib's deflate.
 */
public class Compression {

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buf = new byte[4096];
			while(!deflater.finished()) {
				out.write(buf, 0, deflater.deflate(buf));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/** Throws DataFormatException when data is not what compress makes. */
	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buf = new byte[4096];
			while(!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Zero output while the inflater wants more input or a preset dictionary means the
				// stream can never finish; without this check the loop would spin forever on
				// cut-off data.
				if(n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new DataFormatException("truncated data");
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
