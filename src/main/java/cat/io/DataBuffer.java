/*
 * Keeps a byte queue in one array: the valid bytes sit at buffer[firstOffset, firstOffset+length),
 * append writes after them, pop and remove consume from the front, and truncate drops from the
 * end. Offsets given to get and set count from the first valid byte. After each consume,
 * checkFreeBuffer may shrink the array or move the data back to index 0. Appends grow the array
 * through extendBuffer, and set moves the data to the front when a write would run past the array
 * end.
 */
package cat.io;

import java.nio.ByteBuffer;

/**
 * 字节缓冲区.
 * 内部由单块连续内存支撑
 */
public class DataBuffer extends Buffer {

	/**
	 * Backing array; its length is what capacity() reports, and that count includes the consumed
	 * space before firstOffset.
	 */
	private byte[] buffer = null;
	
	/**
	 * Serves as the growth floor and as the slack kept when shrinking; the byte[] constructors set
	 * it to the input length, so it can be 0.
	 */
	private int initBufferSize = 1024;
	
	/** 有效数据开始内存偏移 */
	private int firstOffset = 0;
	
	/** 有效数据长度 */
	private int length = 0;

	public DataBuffer() {
	    this.buffer = new byte[1024];
	}
	
	/**
	 * @param initBufferSize 初始内存块大小
	 */
	public DataBuffer(int initBufferSize) {

        if (initBufferSize < 0) {
            throw new IllegalArgumentException();		
        }
		
		this.buffer = new byte[initBufferSize];
		this.initBufferSize = initBufferSize;
	}

	public DataBuffer(byte[] b) {
	    this(b, 0, b.length);
	}
	
	public DataBuffer(byte[] b, int off, int len) {
	    // The data length becomes the initial size, so a negative len fails here with
	    // IllegalArgumentException before any copy.
	    this(len);
	    this.append(b, off, len);
	}
	
	/**
	 * 返回缓冲区容量
	 */
	public final int capacity() {
	    
	    return this.buffer.length;
	}
	
	/**
	 * 返回有效数据长度
	 */
	public final int length() {
	    
		return this.length;
	}

	public final void remove(int len) {
	
		if (len < 0) {
	        throw new IllegalArgumentException();
	    }
	    
	    int maxLength = this.length;
	    
	    if (len > maxLength) {
	        throw new IndexOutOfBoundsException();
	    }
	    
	    // The skipped bytes are not cleared; they just become free head space.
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
        
        this.length -= len;
        this.checkFreeBuffer();
	}

	public final void trimBuffer() {
	    
	    this.resize(this.length());
	}
	
	public final void clear() {
	    
	    this.length = 0;
	    this.firstOffset = 0;
	    this.checkFreeBuffer();
	}
	
	public final void resize(int newSize) {

        if (newSize < 0) {
            throw new IllegalArgumentException();
	    }
	    
		byte[] newBuffer = new byte[newSize];
		
		int length = this.length;
		
		if (length > 0) {
		    
		    if (newSize < length) {
		        // Shrinking below the data length keeps only the first newSize bytes and shortens
		        // length to match.
		        length = this.length = newSize;
		    }
		    
			System.arraycopy(this.buffer, this.firstOffset,
			        newBuffer, 0, length);
		}
		
		// The data always lands at index 0, so every resize also compacts the buffer.
		this.firstOffset = 0;
	    this.buffer = newBuffer;
	}
	
	private void migrateData() {
	    
        int firstOffset = this.firstOffset;
        
        if (firstOffset > 0) {
        
            int length = this.length;
            
            if (length > 0) {
                System.arraycopy(this.buffer, firstOffset, this.buffer, 0, length);
            }
            
            this.firstOffset = 0;
        }
	}
	
	/** 空闲内存过多时缩容, 头部空闲过多时把数据移到开头 */
	private void checkFreeBuffer() {
	    
	    // Example with initBufferSize 1024 and length 100: need is 1224, so the array shrinks to
	    // 1224 only if its capacity exceeds 2448 and is at least 11464 (1224 + 10240).
	    int needBufferSize = this.length*2+this.initBufferSize;
	    int bufferCapacity = this.capacity();
	    
	    if (needBufferSize*2 < bufferCapacity
	            && bufferCapacity - needBufferSize >= this.initBufferSize*10) {
	            
	        this.resize(needBufferSize);
	    }
	    
	    // When the consumed head is more than twice the data, e.g. firstOffset 300 with length
	    // 100, the data is copied back to the front.
	    if (this.firstOffset > this.length*2) {
	        this.migrateData();
	    }
	}
	
	private void extendBuffer(int length) {
		
		if (length > 0) {
		
			// Example: capacity 1024, length 1000, appending 100 gives overflow 76, so the new
			// size is 1100*3/2 + max(152, 1024) = 1650 + 1024 = 2674.
			length = (this.capacity()+length)*3/2+Math.max(length*2, this.initBufferSize);
			
			this.resize(length);
		}
	}
	
	public void append(byte[] b, int off, int len) {
		
		if (len < 0) {
            throw new IllegalArgumentException();
	    }

		if (off < 0 || off+len > b.length) {
            throw new IndexOutOfBoundsException();
	    }
		
		// The overflow counts the free head as usable, because set moves the data to the front
		// when the tail alone is too small.
		int overflow = len-(this.capacity()-this.length);
		if (overflow > 0) {
			this.extendBuffer(overflow);
		}
		
		// set only copies and checks bounds, so length is raised here afterwards.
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
	
	    // The read runs first, so a bad length throws before firstOffset or length change.
	    this.get(0, b, off, len);
	    this.firstOffset += len;
	    this.length -= len;
	    this.checkFreeBuffer();
	}

	public void pop(ByteBuffer buffer) {
	    
	    // Consumes exactly as many bytes as the ByteBuffer has room for.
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

		// off counts from firstOffset; if the write would pass the array end, the data moves to
		// index 0 first, which is enough because off+len was already checked against the full
		// capacity.
		int overflow = len-(this.capacity()-off-this.firstOffset);
		if (overflow > 0) {
			this.migrateData();
		}
       
        System.arraycopy(b, soff, this.buffer, this.firstOffset+off, len);		
	}
	
	public void set(int off, ByteBuffer buffer) {

		int len = buffer.remaining();
		
		if (off < 0 || off+len > this.capacity()) {
            throw new IndexOutOfBoundsException();
        }

		int overflow = len-(this.capacity()-off-this.firstOffset);
		if (overflow > 0) {
			this.migrateData();
		}
       
        buffer.get(this.buffer, this.firstOffset+off, len);	
	}
	
	public void get(int off, byte[] b, int soff, int len) {

		if (len < 0) {
            throw new IllegalArgumentException();
	    }

        if (off < 0 || soff < 0
                || soff+len > b.length
                || off+len > this.length) {
            
            throw new IndexOutOfBoundsException();
        }
       
        System.arraycopy(this.buffer, this.firstOffset+off, b, soff, len);
	}

	public void get(int off, ByteBuffer buffer) {

        if (off < 0 || off+buffer.remaining() > this.length) {
            throw new IndexOutOfBoundsException();
        }

        buffer.put(this.buffer, this.firstOffset+off, buffer.remaining());   
    }
}
