/*
 * Holds one nullable object and converts it on demand into primitives, strings, dates and arrays,
 * passing conversion, equality, ordering and text work to Type with a default for each getter.
 * Setters only replace the wrapped object, so every getter reflects whatever Type makes of the
 * current value.
 */
package cat.types;

import cat.util.Bytes;
import cat.util.DateTime;

import java.util.Arrays;
import java.util.Date;

public class Value implements Comparable {
	private Object value = null;

	public Value() {}

	public Value(Object value) {
		set(value);
	}

	public boolean isNull() {
		return value==null;
	}

	public Class getType() {
		if(isNull()) return null;
		return value.getClass();
	}

	public void set(Object value) {
		this.value = value;
	}

	public Object get() {
		return value;
	}

	public String getString() {
		// A null value yields "" without calling Type, unlike toString, which passes null straight
		// to Type.
		if(isNull()) return "";
		return Type.objectToString(value);
	}

	public String getDateString(String format) {
		if(Type.isDate(value)) return DateTime.getDateTime(format, (Date)value);
		else return "";
	}

	public void setByte(byte value) {
		this.value = new Byte(value);
	}

	public byte getByte() {
		// The second argument is the default passed to Type, here zero.
		return Type.getByte(value, (byte)0);
	}

	public void setShort(short value) {
		this.value = new Short(value);
	}

	public short getShort() {
		return Type.getShort(value, (short)0);
	}

	public void setChar(char value) {
		this.value = new Character(value);
	}

	public char getChar() {
		return Type.getChar(value, (char)0);
	}

	public void setInt(int value) {
		this.value = new Integer(value);
	}

	public int getInt() {
		return Type.getInt(value, 0);
	}

	public void setLong(long value) {
		this.value = new Long(value);
	}

	public long getLong() {
		return Type.getLong(value, (long)0);
	}

	public void setFloat(float value) {
		this.value = new Float(value);
	}

	public float getFloat() {
		return Type.getFloat(value, (float)0);
	}

	public void setDouble(double value) {
		this.value = new Double(value);
	}

	public double getDouble() {
		return Type.getDouble(value, (double)0);
	}

	public void setBoolean(boolean value) {
		this.value = new Boolean(value);
	}

	public boolean getBoolean() {
		return Type.getBoolean(value, false);
	}

	public Date getDate() {
		return Type.getDateTime(value, (Date)null);
	}

	public Date getDate(String format) {
		return Type.getDateTime(value, format, (Date)null);
	}

	public byte[] getBytes() {
		// Numbers use the low-byte-first layout of Bytes, so a Short 0x0102 gives {0x02, 0x01};
		// text is encoded with the platform default charset; any other type, or a null value,
		// gives null.
		if(Type.isBytes(value)) return (byte[])value;
		else if(Type.isChars(value)) return new String((char[])value).getBytes();
		else if(Type.isString(value)) return ((String)value).getBytes();
		else if(Type.isByte(value)) return new byte[]{(Byte)value};
		else if(Type.isShort(value)) return Bytes.shortToBytes((Short)value);
		else if(Type.isInt(value)) return Bytes.intToBytes((Integer)value);
		else if(Type.isLong(value)) return Bytes.longToBytes((Long)value);
		return null;
	}

	public char[] getChars() {
		if(Type.isChars(value)) return (char[])value;
		else if(Type.isString(value)) return ((String)value).toCharArray();
		return null;
	}

	public boolean equals(Object obj) {
		// Identity is checked first; a null argument equals a Value holding null, and another
		// Value is unwrapped and compared again, so a Value can also equal a raw object.
		if(super.equals(obj)) return true;
		else if(obj==null) return value==null;
		else if(obj instanceof Value) return equals(((Value)obj).get());
		else return Type.objectEquals(value, obj);
	}

	public int hashCode() {
		// Wrapping the value in a one-element array lets deepHashCode hash array contents; a null
		// value hashes to 31.
		return Arrays.deepHashCode(new Object[]{value});
	}

	public int compareTo(Object obj) {
		// Another Value is unwrapped, so both sides reach Type as raw objects.
		if(obj instanceof Value) {
			return Type.objectCompares(value, ((Value)obj).value);
		} else {
			return Type.objectCompares(value, obj);
		}
	}

	public String toString() {
		return Type.objectToString(value);
	}
}
