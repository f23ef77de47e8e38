package cat.io;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream subclass reading from a byte[].
 */
public class ByteInputStream extends ByteArrayInputStream{

    public ByteInputStream(byte [] buffer) {
        super(buffer);
    }

    public ByteInputStream(byte[] buffer, int offset, int length){
        super(buffer, offset, length);
    }
}
