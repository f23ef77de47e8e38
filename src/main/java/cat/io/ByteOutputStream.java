package cat.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Based on LinkedBuffer, an alternative to ByteArrayOutputStream.
 */
public class ByteOutputStream extends java.io.OutputStream{
    private LinkedBuffer buffer;
	
    public ByteOutputStream(){ 
        buffer = new LinkedBuffer(); 
    }

    public ByteOutputStream(int minSize){ 
        buffer = new LinkedBuffer(minSize); 
    }
    
    public LinkedBuffer getBuffer(){
        return buffer;
    }
    
    public final int length(){ 
        return buffer.length(); 
    }
    
    public final void reset(){ 
        buffer.clear(); 
    }
    
    public void clear() {
        buffer.clear();
    }

    public final void remove(int index){
    	buffer.remove(index);
    }
    
    public final void truncate(int numBytes){
        buffer.truncate(numBytes);
    }

    /**
     * Write a byte to the buffer.
     */
    public void write(int b) throws IOException{
        // Allocates a fresh array per byte, so repeated single-byte writes each cost an
        // allocation.
        write(new byte[]{(byte)b});
    }
    
    /**
     * Write bytes to the buffer.
     */
    public void write(byte[] bytes, int offset, int length) throws IOException{
        // Appends without copying semantics defined here; bounds are checked by
        // LinkedBuffer.append.
        buffer.append(bytes, offset, length);
    }
	
    /**
     * Convert to byte array.
     */
    public byte [] toByteArray() {
        // Copies out the whole content without consuming it, so repeated calls return the same
        // bytes until clear or truncate.
        return buffer.getAll();
    }

    /**
     * Write content to output stream
     */
    public void writeTo(OutputStream out) throws IOException{
        // Builds a full copy first, so memory briefly doubles for large buffers.
        out.write(toByteArray());
    }

    /*
     * closing this stream has no effect
     */
    public void close() {}
}
