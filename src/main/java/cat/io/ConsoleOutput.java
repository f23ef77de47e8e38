/*
 * A PrintStream that prints arrays as readable text. Each print and println overload declared here
 * turns a non-null array into one string, "[" plus the elements joined with "," plus "]", and
 * prints that; a null array goes to the inherited method. Byte arrays go through
 * Strings.toHexString, and the other primitive arrays are boxed by Type.toObjectArray before
 * Strings.join. The two write overrides flush after every write while the autoFlush field is true.
 */
package cat.io;

import cat.types.Type;
import cat.util.Strings;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class ConsoleOutput extends PrintStream {

	/**
	 * Copy of the flag handed to the superclass, read by the write overrides. It defaults to true
	 * to match the constructors that pass true without storing it.
	 */
	private boolean autoFlush = true;
	
	public ConsoleOutput() {
        super(System.out, true);
	}
	
	public ConsoleOutput(OutputStream out) {
		super(out, true);       
	}       

	public ConsoleOutput(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
        // Stored here as well so the write overrides follow the same choice as the superclass.
        this.autoFlush = autoFlush;
	}

	public ConsoleOutput(OutputStream out, boolean autoFlush, 
                             String encoding)
        throws UnsupportedEncodingException {
		// An unknown charset name makes this throw UnsupportedEncodingException before the flag is
		// stored.
		super(out, autoFlush, encoding);

        this.autoFlush = autoFlush;
	}
	
	public ConsoleOutput(boolean autoFlush) {
	    super(System.out, autoFlush);
	    this.autoFlush = autoFlush;
	}

        
    public void print(byte b[]) {
        
        if (b == null) {
            // PrintStream has no byte[] overload, so this resolves to print(Object), which prints
            // the text null.
            super.print(b);
        }
        else {

            // Bytes are passed straight to Strings.toHexString rather than boxed and joined like
            // the other primitive arrays.
            this.print("["+Strings.toHexString(b,",")+"]");
        }
    }
    

	public void print(char c[]) {
	    
		if (c == null) {
		    super.print(c);
        }
		else {
		    
		    // The argument is a String, so this selects print(String) and does not recurse into
		    // the array overloads.
		    this.print("["+Strings.join(Type.toObjectArray(c),",")+"]");    		    
		}
	}
 
    
    public void print(short s[]) {
        
        if (s == null) {
            super.print(s);
        }
        else {
            
            this.print("["+Strings.join(Type.toObjectArray(s),",")+"]");    		    
        }
    }


    public void print(int i[]) {
        
        if (i == null) {
            super.print(i);
        }
        else {
            
            this.print("["+Strings.join(Type.toObjectArray(i),",")+"]");    		    
        }
    }
    

    public void print(long l[]) {
        
        if (l == null) {
            super.print(l);
        }
        else {
            
            this.print("["+Strings.join(Type.toObjectArray(l),",")+"]");    		    
        }
    }
    

    public void print(float f[]) {
        
        if (f == null) {
            super.print(f);
        }
        else {
            
            this.print("["+Strings.join(Type.toObjectArray(f),",")+"]");    		    
        }
    }
    

    public void print(double d[]) {
        
        if (d == null) {
            super.print(d);
        }
        else {
            
            this.print("["+Strings.join(Type.toObjectArray(d),",")+"]");    		    
        }
    }


    public void print(Object o[]) {
        
        if (o == null) {
            super.print(o);
        }
        else {
            
            // An array of any reference type, such as String[], lands in this overload rather than
            // print(Object) because this one is more specific.
            this.print("["+Strings.join(o,",")+"]");    		    
        }
    }


    public void println(byte b[]) {
    	
        if (b == null) {
        	super.println(b);
        }
        else {

        	this.println("["+Strings.toHexString(b,",")+"]");
        }
    }
    

	public void println(char c[]) {
		
		if (c == null) {
			super.println(c);
		}
    	else {
    		
    		this.println("["+Strings.join(Type.toObjectArray(c),",")+"]");    		    
    	}
	}

    
    public void println(short s[]) {
        
        if (s == null) {
            super.println(s);
        }
        else {
            
            this.println("["+Strings.join(Type.toObjectArray(s),",")+"]");    		    
        }
    }


    public void println(int i[]) {
        
        if (i == null) {
            super.println(i);
        }
        else {
            
            this.println("["+Strings.join(Type.toObjectArray(i),",")+"]");    		    
        }
    }
    

    public void println(long l[]) {
        
        if (l == null) {
            super.println(l);
        }
        else {
            
            this.println("["+Strings.join(Type.toObjectArray(l),",")+"]");    		    
        }
    }
    

    public void println(float f[]) {
        
        if (f == null) {
            super.println(f);
        }
        else {
            
            this.println("["+Strings.join(Type.toObjectArray(f),",")+"]");    		    
        }
    }
    

    public void println(double d[]) {
        
        if (d == null) {
            super.println(d);
        }
        else {
            
            this.println("["+Strings.join(Type.toObjectArray(d),",")+"]");    		    
        }
    }


    public void println(Object o[]) {
        
        if (o == null) {
            super.println(o);
        }
        else {
            
            this.println("["+Strings.join(o,",")+"]");    		    
        }
    }
    
    
	public void write(int b) {
		
		// The byte is written first and then flushed. PrintStream by itself flushes a single byte
		// only when it is a newline, so this pushes out every byte at once.
		super.write(b);
		
		if (autoFlush == true) {
			this.flush();
		}
	}
	
    
    public void write(byte[] buf, int off, int len) {
        
        // The whole slice is flushed after writing, whatever its content, when autoFlush is set.
        super.write(buf, off, len);
        
        if (autoFlush == true) {
            this.flush();
        }
    }

}
