/*
 * Keeps a byte queue in a LinkedList of byte[] chunks treated as one run of memory. firstOffset is
 * the read position inside the first chunk, length counts the valid bytes, and capacity is the sum
 * of the chunk sizes. Growing adds a chunk instead of copying stored bytes. Reads, writes and pops
 * turn an offset from the first valid byte into a chunk and index, walking the list in order and
 * splitting copies at chunk borders. After each consume or clear, checkFreeBuffer drops fully read
 * head chunks and surplus free tail chunks.
 */
package cat.io;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * 字节缓冲区.
 * 内部由连续不定长内存块组成
 */
public class LinkedBuffer extends Buffer {

    /** 最小分块内存大小, 实质上是每次扩容的最小大小 */
    private static final int MIN_BUFFER_SIZE = 1024;

    /** 内部由多块内存支撑 */
    private LinkedList bfs = new LinkedList();
    
    /** 每次扩容的最小大小 */
    private int minBufferSize = MIN_BUFFER_SIZE;
    
    /** 缓冲区容量 */
    private int capacity = 0;
    
    /** 有效数据开始内存偏移 */
    private int firstOffset = 0;
    
    /** 有效数据长度 */
    private int length = 0;

    public LinkedBuffer() {
    }
    
    /**
     * @param minBufferSize 最小分块内存大小
     */
    public LinkedBuffer(int minBufferSize) {

        if (minBufferSize <= 0) {
            throw new IllegalArgumentException();       
        }
        
        this.minBufferSize = minBufferSize;
    }

    /**
     * 返回缓冲区容量
     */
    public final int capacity() {
        
        // Counts from the first valid byte to the end of the last chunk, so bytes already consumed
        // in the head chunk are excluded.
        return this.capacity - this.firstOffset;
    }
    
    /**
     * 返回有效数据长度
     */
    public final int length() {
        
        return this.length;
    }
 
    public final void clear() {
        
        this.length = 0;
        // Only the positions are reset; checkFreeBuffer then frees surplus tail chunks, so some
        // memory stays allocated.
        this.firstOffset = 0;
        this.checkFreeBuffer();
    }

    public final void remove(int len) {
        
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        
        int maxLength = this.length;
        
        if (len > maxLength) {
            throw new IndexOutOfBoundsException();
        }
        
        this.firstOffset += len;
        this.length -= len;
        this.checkFreeBuffer();
    }
    
    public final void truncate(int len) {
        
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        
        int maxLength = this.length;
        
        if (len > maxLength) {
            throw new IndexOutOfBoundsException();
        }
        
        // Dropping bytes from the end leaves firstOffset alone, so only tail chunks can be freed
        // here.
        this.length -= len;
        this.checkFreeBuffer();
    }

    public final void trimBuffer() {
        
        // All chunks collapse into the one array getAll() returns. The read position resets to its
        // start, and capacity becomes that array's length.
        byte[] buffer = this.getAll();
        
        this.bfs.clear();
        this.bfs.add(buffer);
        this.capacity = buffer.length;
        this.firstOffset = 0;
    }
    
    /** 释放头部已读完的内存块和尾部多余的空闲内存块 */
    private void checkFreeBuffer() {

        if (this.bfs.size() > 0) {
            byte[] first = (byte[]) this.bfs.getFirst();
            // Drops each head chunk the read position has passed. For example, chunks of 1024 and
            // 2048 with firstOffset 1500 lose the first chunk, leaving firstOffset 476 and
            // capacity 2048.
            while (this.firstOffset >= first.length) {
                        
                this.bfs.removeFirst();
                this.firstOffset -= first.length;
                this.capacity -= first.length;
                
                if (this.bfs.size() == 0) {
                    break;
                }
                
                first = (byte[]) this.bfs.getFirst();
            }
        }
        
        if (this.bfs.size() > 0) {
            
            // Free bytes after the data, up to the end of the last chunk.
            int last = this.capacity() - this.length;            
            byte[] lastBuffer = (byte[]) this.bfs.getLast();
            
            // A tail chunk is dropped only when free space is larger than the whole chunk, so one
            // wholly free chunk can remain. After clear on two 1024-byte chunks, the last is
            // dropped (2048 > 1024) and the other kept (1024 is not > 1024).
            while (last > lastBuffer.length) {
                
                this.bfs.removeLast();
                last -= lastBuffer.length;
                this.capacity -= lastBuffer.length;
                
                if (this.bfs.size() == 0) {
                    break;
                }
                
                lastBuffer = (byte[]) this.bfs.getLast();
            }
        }        
    }

    private void extendBuffer(int len) {
        
        if (len > 0) {

            // Each new chunk is twice the shortfall or minBufferSize, whichever is larger. A
            // 40-byte shortfall with the default minimum adds a 1024-byte chunk.
            len = Math.max(len*2, this.minBufferSize);
            byte[] buffer = new byte[len];
            
            this.bfs.add(buffer);
            this.capacity += len;
        }
    }
        
    public void append(byte[] b, int off, int len) {
        
        if (len < 0) {
            throw new IllegalArgumentException();
        }

        if (off < 0 || off+len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        
        // The shortfall is measured against the free tail, because append writes right after the
        // valid bytes.
        int overflow = len-(this.capacity()-this.length);
        if (overflow > 0) {
            this.extendBuffer(overflow);
        }
        
        // set fills the chunks but leaves length alone, so length is raised afterwards.
        this.set(this.length, b, off, len);
        
        this.length += len;
    }
    
    public void append(ByteBuffer buffer) {
        
        int len = buffer.remaining();
        int overflow = len-(this.capacity()-this.length);
        if (overflow > 0) {
            this.extendBuffer(overflow);
        }
        
        this.set(this.length, buffer);
        
        this.length += len;
    }
    
    public void pop(byte[] b, int off, int len) {
        
        // get runs first, so an out-of-range pop throws before any state changes; checkFreeBuffer
        // then frees the chunks that were read through.
        this.get(0, b, off, len);
        this.firstOffset += len;
        this.length -= len;
        this.checkFreeBuffer();
    }

    public void pop(ByteBuffer buffer) {
        
        int top = buffer.remaining();
        this.get(0, buffer);
        this.firstOffset += top;
        this.length -= top;
        this.checkFreeBuffer();
    }
    
    public void set(int off, byte[] b, int soff, int len) {

        if (len < 0) {
            throw new IllegalArgumentException();
        }
        
        if (off < 0 || soff < 0
                || soff+len > b.length
                || off+len > this.capacity()) {
                
            throw new IndexOutOfBoundsException();
        }
        
        // Returns before the list is touched, so a zero-length write works even when no chunk
        // exists.
        if (len == 0) {
            return;
        }
        
        if (this.bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }
        
        byte[] first = (byte[]) this.bfs.getFirst();
        
        // Only the first chunk is shifted by firstOffset; later chunks are indexed from 0.
        if (this.firstOffset+off < first.length) { 
    
            int firstLength = Math.min(len, first.length-(this.firstOffset+off));
                
            System.arraycopy(b, soff, first, this.firstOffset+off, firstLength);
            // Once a write has started, the next chunk is filled from its start.
            off = 0;
            soff += firstLength;
            len -= firstLength;
            
            if (len <= 0) {
                return;
            }
        }
        else {
            // Turns off into a position past the end of the first chunk. With a first chunk of
            // 1024, firstOffset 1000 and off 30, off becomes 6, the index in the next chunk.
            off -= first.length-this.firstOffset;
        }
        
        // Each later chunk either takes the next piece of the write or, if off lies beyond it,
        // reduces off by its size and passes it on.
        for (int i=1; i<this.bfs.size(); i++) {
            
            byte[] buffer = (byte[]) this.bfs.get(i);
            
            if (off < buffer.length) {

                int bufferLength = Math.min(len, buffer.length-off);
                
                System.arraycopy(b, soff, buffer, off, bufferLength);
                off = 0;
                soff += bufferLength;
                len -= bufferLength;
                
                if (len <= 0) {
                    return;
                }
            }
            else {
                off -= buffer.length;
            }
        }
    }
    
    public void set(int off, ByteBuffer buffer) {

        if (off < 0 || off+buffer.remaining() > this.capacity()) {
            throw new IndexOutOfBoundsException();
        }
        
        if (buffer.remaining() == 0) {
            return;
        }
        
        if (this.bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }
         
        byte[] first = (byte[]) this.bfs.getFirst();
        
        if (this.firstOffset+off < first.length) { 
    
            int firstLength = Math.min(buffer.remaining(), first.length-(this.firstOffset+off));
                
            // ByteBuffer.get advances the source position, so remaining() then gives the count
            // still to copy.
            buffer.get(first, this.firstOffset+off, firstLength);
            
            if (!buffer.hasRemaining()) {
                return;
            }
            
            off = 0;
        }
        else {
            off -= first.length-this.firstOffset;
        }
        
        for (int i=1; i<this.bfs.size(); i++) {
            
            byte[] aBuffer = (byte[]) this.bfs.get(i);
            
            if (off < aBuffer.length) {

                int aBufferLength = Math.min(buffer.remaining(), aBuffer.length-off);
                
                buffer.get(aBuffer, off, aBufferLength);
                
                if (!buffer.hasRemaining()) {
                    return;
                }
                
                off = 0;
            }
            else {
                off -= aBuffer.length;
            }
        }       
    }
    
    public void get(int off, byte[] b, int soff, int len) {

        if (len < 0) {
            throw new IllegalArgumentException();
        }
        
        // Reads stop at length, while set may write anywhere up to capacity().
        if (off < 0 || soff < 0
                || soff+len > b.length
                || off+len > this.length) {
            
            throw new IndexOutOfBoundsException();
        }
        
        if (len == 0) {
            return;
        }
        
        if (this.bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }

        byte[] first = (byte[]) this.bfs.getFirst();
        
        if (this.firstOffset+off < first.length) { 
    
            int firstLength = Math.min(len, first.length-(this.firstOffset+off));
                
            System.arraycopy(first, this.firstOffset+off, b, soff, firstLength);
            off = 0;
            soff += firstLength;
            len -= firstLength;
            
            if (len <= 0) {
                return;
            }
        }
        else {
            off -= first.length-this.firstOffset;
        }
        
        for (int i=1; i<this.bfs.size(); i++) {
            
            byte[] buffer = (byte[]) this.bfs.get(i);
            
            if (off < buffer.length) {

                int bufferLength = Math.min(len, buffer.length-off);
                
                System.arraycopy(buffer, off, b, soff, bufferLength);
                off = 0;
                soff += bufferLength;
                len -= bufferLength;
                
                if (len <= 0) {
                    return;
                }
            }
            else {
                off -= buffer.length;
            }
        }       
    }

    public void get(int off, ByteBuffer buffer) {

        if (off < 0 || off+buffer.remaining() > this.length) {
            throw new IndexOutOfBoundsException();
        }
        
        if (buffer.remaining() == 0) {
            return;
        }
        
        if (this.bfs.size() == 0) {
            throw new IndexOutOfBoundsException();
        }
         
        byte[] first = (byte[]) this.bfs.getFirst();
        
        if (this.firstOffset+off < first.length) { 
    
            int firstLength = Math.min(buffer.remaining(), first.length-(this.firstOffset+off));
                
            // put advances the destination position; the read ends when the ByteBuffer has no room
            // left, so its remaining space sets the read size.
            buffer.put(first, this.firstOffset+off, firstLength);
            
            if (!buffer.hasRemaining()) {
                return;
            }
            
            off = 0;
        }
        else {
            off -= first.length-this.firstOffset;
        }
        
        for (int i=1; i<this.bfs.size(); i++) {
            
            byte[] aBuffer = (byte[]) this.bfs.get(i);
            
            if (off < aBuffer.length) {

                int aBufferLength = Math.min(buffer.remaining(), aBuffer.length-off);
                
                buffer.put(aBuffer, off, aBufferLength);
                
                if (!buffer.hasRemaining()) {
                    return;
                }
                
                off = 0;
            }
            else {
                off -= aBuffer.length;
            }
        }       
    }
}
