/*
 * Typed reads, writes, appends and pops of primitives are built on a few abstract byte-range
 * operations that subclasses supply. Each multi-byte value is turned into bytes, or back, by the
 * Bytes helpers, with the order field choosing network (big-endian) or other byte layout; floats
 * and doubles travel as their int or long bit patterns. Indexed get and set leave content in
 * place, while pop consumes bytes and append adds them. popLine scans from index 0 and then pops
 * that many bytes, so it relies on pop taking bytes from the start.
 */
package cat.io;

import cat.util.Bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class Buffer {
    private ByteOrder bo = ByteOrder.BIG_ENDIAN;
    /**
     * One-byte scratch array reused by set(int,int), get(int), append(int) and pop() to avoid
     * allocating per call; its content is only meaningful right after one of those calls.
     */
    private byte[] singleByteBuf = new byte[1];

    public ByteOrder order() {
        return this.bo;
    }

    public void order(ByteOrder bo) {
        // A null order falls back to big-endian, so netOrder never dereferences null.
        if (bo == null) this.bo = ByteOrder.BIG_ENDIAN;
        else this.bo = bo;
    }

    /**
     * True selects the Bytes network-order conversions; any other order, such as little-endian,
     * uses the plain variants.
     */
    private boolean netOrder() {
        return bo.equals(ByteOrder.BIG_ENDIAN);
    }

    public void set(int index, int i) {
        // The cast keeps only the low 8 bits, so 0x1FF is stored as 0xFF.
        singleByteBuf[0] = (byte)i;
        set(index, singleByteBuf);
    }

    public void setShort(int index, short s) {
        set(index, netOrder() ? Bytes.shortToNetBytes(s) : Bytes.shortToBytes(s));
    }

    public void setInt(int index, int i) {
        set(index, netOrder() ? Bytes.intToNetBytes(i) : Bytes.intToBytes(i));
    }

    public void setLong(int index, long l) {
        set(index, netOrder() ? Bytes.longToNetBytes(l) : Bytes.longToBytes(l));
    }
	
    public void setFloat(int index, float f) {
        // The float is stored as its IEEE bit pattern through setInt, so it follows the same byte
        // order as ints.
        setInt(index, Float.floatToIntBits(f));
    }

    public void setDouble(int index, double d) {
        setLong(index, Double.doubleToLongBits(d));
    }

    public void set(int index, byte [] bytes){
        set(index, bytes, 0, bytes.length);
    }

    public int get(int index) {
        get(index, singleByteBuf);
        // The byte is sign-extended, so a stored 0xFF reads back as -1, not 255.
        return singleByteBuf[0];
    }
	
    public short getShort(int index) {
        byte [] temp = new byte [2];
        get(index, temp);
        return netOrder() ? Bytes.netBytesToShort(temp) : Bytes.bytesToShort(temp);
    }
	
    public int getInt(int index) {
        byte [] temp = new byte [4];
        get(index, temp);
        return netOrder() ? Bytes.netBytesToInt(temp) : Bytes.bytesToInt(temp);
    }

    public long getLong(int index) {
        byte [] temp = new byte [8];
        get(index, temp);
        return netOrder() ? Bytes.netBytesToLong(temp) : Bytes.bytesToLong(temp);
    }

    public float getFloat(int i) {
        return Float.intBitsToFloat(getInt(i));
    }

    public double getDouble(int i) {
        return Double.longBitsToDouble(getLong(i));
    }

    public byte[] getAll(){
        return get(0, length());
    }

    public byte[] get(int offset, int length) {
        if (length < 0) throw new IllegalArgumentException();
		// Both ends must lie inside the content: with length() 10, offset 8 and length 3 give 11 >
		// 10 and throw.
		if (offset < 0 || offset + length > length()) throw new IndexOutOfBoundsException();
        byte [] temp = new byte [length];
        get(offset, temp);
        return temp;
    }

    public void get(int offset, byte[] bytes) {
        get(offset, bytes, 0, bytes.length);
    }

    public void append(int i){
        singleByteBuf[0] = (byte)i;
        append(singleByteBuf);
    }

    public void appendShort(short s) {
        append(netOrder() ? Bytes.shortToNetBytes(s) : Bytes.shortToBytes(s));
    }

    public void appendInt(int i) {
        append(netOrder() ? Bytes.intToNetBytes(i) : Bytes.intToBytes(i));
    }

    public void appendLong(long l) {
        append(netOrder() ? Bytes.longToNetBytes(l) : Bytes.longToBytes(l));
    }

    public void appendFloat(float f) {
        appendInt(Float.floatToIntBits(f));
    }

    public void appendDouble(double d) {
        appendLong(Double.doubleToLongBits(d));
    }

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    public int pop(){
        pop(singleByteBuf);
        // Sign-extended like get(int), so 0x80 pops as -128.
        return singleByteBuf[0];
    }

    public short popShort() {
        byte [] temp = new byte [2];
        pop(temp);
        return netOrder() ? Bytes.netBytesToShort(temp) : Bytes.bytesToShort(temp);
    }

    public int popInt() {
        byte[] temp = new byte[4];
        pop(temp);
        return netOrder() ? Bytes.netBytesToInt(temp) : Bytes.bytesToInt(temp);
    }

    public long popLong() {
        byte[] temp = new byte[8];
        pop(temp);
        return netOrder() ? Bytes.netBytesToLong(temp) : Bytes.bytesToLong(temp);
    }

    public float popFloat() {
        return Float.intBitsToFloat(popInt());
    }

    public double popDouble() {
        return Double.longBitsToDouble(popLong());
    }

    public byte[] popAll(){
        return pop(length());
    }
	
    public byte[] pop(int numBytes){
    	if (numBytes < 0) throw new IllegalArgumentException();
		// Asking for more bytes than are held throws before anything is allocated or consumed.
		if (numBytes > length()) throw new IndexOutOfBoundsException();
        byte[] temp = new byte[numBytes];
        pop(temp);
        return temp;
    }

    public void pop(byte[] bytes){
        pop(bytes, 0, bytes.length);
    }

    public byte[] popLine(){
        return popLine(true);
    }

    public byte[] popLine(boolean returnTotal){
        // On an empty buffer, returnTotal true yields an empty array and false yields null.
        if (length() == 0) return returnTotal ? new byte [0] : null;
		int i = 0;
		while (i < length() && get(i) != '\n') i++;
		// If no newline was found then i equals length(); with returnTotal the rest is popped as a
		// final unterminated line, otherwise null is returned and nothing is consumed. For
		// "ab\ncd" the scan stops at 2, the line length becomes 3, and "ab\n" is popped, leaving
		// "cd".
		if (i < length() || returnTotal) {
            if (i < length()) i++; // line length including the newline
			byte[] line = new byte [i];
            pop(line);
            return line;
		}
		return null;
    }
	
	public abstract void trimBuffer();
    public abstract int capacity();
    public abstract int length();
    public abstract void clear();

    public abstract void truncate(int numBytes);
    public abstract void remove(int offset);

    /**
     * index is the position in the buffer content, while offset and length select the range within
     * the array.
     */
    public abstract void get(int index, byte [] bytes, int offset, int length);
    public abstract void set(int index, byte [] bytes, int offset, int length);
    public abstract void get(int index, ByteBuffer buf);
    public abstract void set(int index, ByteBuffer buf);

    public abstract void pop(byte [] bytes, int offset, int length);
    public abstract void pop(ByteBuffer buffer);
    public abstract void append(byte [] bytes, int offset, int length);
    public abstract void append(ByteBuffer buffer);
}
