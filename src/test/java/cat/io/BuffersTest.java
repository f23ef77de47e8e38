/*
 * Exercises the byte buffers, the byte streams and the Bytes codecs. typedRoundTrip runs one
 * append-then-pop sequence on any Buffer, so LinkedBuffer and DataBuffer are held to the same
 * expectations. The other cases cover LinkedBuffer once its contents span several blocks, and the
 * native versus network byte-order conversions.
 */
package cat.io;

import static org.junit.Assert.*;

import cat.util.Bytes;

import java.nio.ByteOrder;

import org.junit.Test;

/** Job L6: byte buffers and codecs. */
public class BuffersTest {

    static void typedRoundTrip(Buffer b) {
        b.appendInt(0x01020304);
        b.appendShort((short) -2);
        b.appendLong(-5L);
        b.appendDouble(1.25);
        b.append("line one\r\nrest".getBytes());
        // The length adds up as 4 (int) + 2 (short) + 8 (long) + 8 (double) + 14 bytes of text =
        // 36.
        assertEquals(4 + 2 + 8 + 8 + 14, b.length());
        // getInt reads without consuming, so the following popInt still sees the same four bytes.
        assertEquals(0x01020304, b.getInt(0));
        assertEquals(0x01020304, b.popInt());
        assertEquals(-2, b.popShort());
        assertEquals(-5L, b.popLong());
        assertEquals(1.25, b.popDouble(), 0);
        // popLine returns the text up to and including CRLF, which leaves "rest" for popAll.
        assertEquals("line one\r\n", new String(b.popLine()));
        assertEquals("rest", new String(b.popAll()));
        assertEquals(0, b.length());
    }

    @Test
    public void buffersAppendAndPopTypedValues() {
        typedRoundTrip(new LinkedBuffer(16));
        // The starting capacity of 4 is below the 36 bytes appended, so this DataBuffer has to
        // grow.
        typedRoundTrip(new DataBuffer(4));
        DataBuffer big = new DataBuffer();
        big.order(ByteOrder.BIG_ENDIAN);
        big.appendInt(1);
        // In big-endian order the most significant byte comes first.
        assertArrayEquals(new byte[]{0, 0, 0, 1}, big.getAll());
    }

    @Test
    public void linkedBufferWrapsAcrossItsBlocks() {
        LinkedBuffer b = new LinkedBuffer(8);
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        for (int round = 0; round < 3; round++) {
            // Each round appends 37 and then 63 bytes into 8-byte blocks. Because 50 bytes are
            // popped and 50 more removed per round, the data starts at a different block offset
            // every round.
            b.append(data, 0, 37);
            b.append(data, 37, 63);
            byte[] head = b.pop(50);
            assertArrayEquals(Bytes.subBytes(data, 0, 50), head);
            b.set(0, new byte[]{-1});
            assertEquals(-1, b.get(0));
            // After popping 50 bytes and removing one more, 49 bytes remain, starting at original
            // index 51.
            b.remove(1);
            assertArrayEquals(Bytes.subBytes(data, 51, 49), b.popAll());
        }
        b.append(data, 0, 20);
        // Truncating 5 of the 20 bytes leaves the first 15.
        b.truncate(5);
        assertArrayEquals(Bytes.subBytes(data, 0, 15), b.getAll());
    }

    @Test
    public void streamsAndByteCodecs() throws Exception {
        ByteOutputStream out = new ByteOutputStream(4);
        out.write("hello ".getBytes());
        out.write('w');
        assertEquals("hello w", new String(out.toByteArray()));
        // The stream starts at offset 1, so its first byte read is 'b'.
        ByteInputStream in = new ByteInputStream("abc".getBytes(), 1, 2);
        assertEquals('b', in.read());

        assertEquals(0x0102, Bytes.netBytesToShort(Bytes.shortToNetBytes((short) 0x0102)));
        assertArrayEquals(new byte[]{0, 0, 0, 5}, Bytes.intToNetBytes(5));
        assertEquals(5, Bytes.bytesToInt(Bytes.intToBytes(5)));
        assertEquals(-7L, Bytes.bytesToLong(Bytes.longToBytes(-7L)));
        assertEquals(Long.MIN_VALUE, Bytes.netBytesToLong(Bytes.longToNetBytes(Long.MIN_VALUE)));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Bytes.joinBytes(new byte[]{1, 2}, new byte[]{3, 4}));
        assertTrue(Bytes.bytesEquals(new byte[]{9, 1, 2}, 1, new byte[]{1, 2}, 0, 2));
        // A fixed byte length of 4 still decodes back to just "ab".
        assertEquals("ab", Bytes.bytesToString(Bytes.stringToBytes("ab", 4)));
    }
}
