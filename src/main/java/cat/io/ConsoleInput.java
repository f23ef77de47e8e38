/*
 * Extends BufferedReader so console code can read one line per call, either as raw text or parsed
 * as a number. At end of input readString returns null, while the numeric readers throw
 * EOFException.
 */
package cat.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class ConsoleInput extends BufferedReader {

    public ConsoleInput() {
        super(new InputStreamReader(System.in));
    }

    public ConsoleInput(int i) {
        super(new InputStreamReader(System.in), i);
    }

    public ConsoleInput(InputStream in) {
        super(new InputStreamReader(in));
    }

    public ConsoleInput(InputStream in, int i) {
        super(new InputStreamReader(in), i);
    }

    public ConsoleInput(InputStream in, int i, String charSetName) throws UnsupportedEncodingException {
        super(new InputStreamReader(in, charSetName), i);
    }

    public ConsoleInput(Reader in) {
        super(in);
    }

    public ConsoleInput(Reader in, int i) {
        super(in, i);
    }

    public String readString() throws IOException {
        return readLine();
    }

    /**
     * Parses the trimmed line as a double; text that is not a number raises NumberFormatException
     * rather than an IOException.
     */
    public Double readNumber() throws IOException {
        String s = readString();
        if (s == null) throw new EOFException();
        return new Double(s.trim());
    }

    /**
     * Goes through a double and truncates toward zero, so "3.9" gives 3.
     */
    public int readInt() throws IOException {
        return readNumber().intValue();
    }

    /**
     * BigDecimal keeps integer digits that a double would round away; any fraction is dropped, so
     * "12.7" gives 12.
     */
    public long readLong() throws IOException {
        String s = readString();
        if (s == null) throw new EOFException();
        return new BigDecimal(s.trim()).longValue();
    }

    public double readDouble() throws IOException {
        return readNumber().doubleValue();
    }
}
