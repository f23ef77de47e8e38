/*
 * Converts loosely typed values to primitives, strings, dates and arrays, and tests, compares and
 * prints them. Every numeric getter goes through toNumber and falls back to its default when that
 * gives null, the array converters apply those getters element by element, and objectCompares and
 * objectToString give order and text to mixed values.
 */
package cat.types;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loose type tests and conversions. Every converter gives the default when the value is null
 * or can't be converted.
 */
public class Type {

	static final String[] dateFormats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	/**
	 * A Number as it is; a Boolean as 1 or 0; a Character as its code; a Date as its time;
	 * a String parsed as a whole or decimal number. Anything else gives null.
	 */
	static Number toNumber(Object v) {
		if(v instanceof Number) return (Number)v;
		// A Boolean becomes Integer 1 or 0 and a Character its Integer code, so getInt(true, 9) is
		// 1 and getInt('A', 0) is 65.
		if(v instanceof Boolean) return ((Boolean)v).booleanValue() ? 1 : 0;
		if(v instanceof Character) return (int)((Character)v).charValue();
		if(v instanceof Date) return ((Date)v).getTime();
		if(v instanceof String) {
			// Long.valueOf is tried first so whole numbers keep full long precision: " 42 " gives
			// Long 42, while "4.5" or "1e3" fall through to the double parse.
			String s = ((String)v).trim();
			try {
				return Long.valueOf(s);
			} catch(NumberFormatException e) {
			}
			try {
				double d = Double.parseDouble(s);
				// NaN and Infinity parse as doubles but are rejected, so the text "NaN" gives null
				// and with it the caller's default.
				if(!Double.isNaN(d) && !Double.isInfinite(d)) return d;
			} catch(NumberFormatException e) {
			}
		}
		return null;
	}

	public static boolean getBoolean(Object v, boolean def) {
		if(v instanceof Boolean) return ((Boolean)v).booleanValue();
		if(v instanceof String) {
			String s = ((String)v).trim();
			if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return true;
			if(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) return false;
		}
		// Any other value counts as true when its number is nonzero: "0.0" is false, 2 is true,
		// and "maybe" or null gives def.
		Number n = toNumber(v);
		return n == null ? def : n.doubleValue() != 0;
	}

	public static byte getByte(Object v, byte def) {
		Number n = toNumber(v);
		// byteValue narrows without a range check, so 300 gives 44 (300 - 256).
		return n == null ? def : n.byteValue();
	}

	public static char getChar(Object v, char def) {
		if(v instanceof Character) return ((Character)v).charValue();
		// Text gives its first character before any number parsing, so "65" gives '6', while the
		// Integer 65 gives 'A' through the cast below.
		if(v instanceof String) return ((String)v).length() > 0 ? ((String)v).charAt(0) : def;
		Number n = toNumber(v);
		return n == null ? def : (char)n.intValue();
	}

	public static short getShort(Object v, short def) {
		Number n = toNumber(v);
		return n == null ? def : n.shortValue();
	}

	public static int getInt(Object v, int def) {
		Number n = toNumber(v);
		return n == null ? def : n.intValue();
	}

	public static long getLong(Object v, long def) {
		Number n = toNumber(v);
		return n == null ? def : n.longValue();
	}

	public static float getFloat(Object v, float def) {
		Number n = toNumber(v);
		return n == null ? def : n.floatValue();
	}

	public static double getDouble(Object v, double def) {
		Number n = toNumber(v);
		return n == null ? def : n.doubleValue();
	}

	public static String getString(Object v, String def) {
		return v == null ? def : objectToString(v);
	}

	public static Date getDate(Object v, Date def) {
		return getDateTime(v, def);
	}

	/**
	 * A Date as it is, a number as milliseconds, or text in "yyyy-MM-dd HH:mm:ss",
	 * "yyyy-MM-dd HH:mm" or "yyyy-MM-dd".
	 */
	public static Date getDateTime(Object v, Date def) {
		if(v instanceof Date) return (Date)v;
		// A Number counts as milliseconds since the epoch; a numeric String is not read this way
		// and only tries the patterns.
		if(v instanceof Number) return new Date(((Number)v).longValue());
		if(v instanceof String) {
			// Each pattern must consume the whole trimmed text, so text with seconds matches only
			// the first and a bare day only the last; the first match wins.
			for(int i = 0; i < dateFormats.length; i++) {
				Date d = getDateTime(v, dateFormats[i], null);
				if(d != null) return d;
			}
		}
		return def;
	}

	public static Date getDateTime(Object v, String format, Date def) {
		if(v instanceof Date) return (Date)v;
		if(!(v instanceof String) || format == null) return def;
		String s = ((String)v).trim();
		// A new formatter each call, so none is shared between threads; non-lenient parsing
		// rejects out-of-range fields such as month 13 instead of rolling them over.
		SimpleDateFormat f = new SimpleDateFormat(format);
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		// parse with a ParsePosition returns null instead of throwing, and the index check rejects
		// trailing text, such as a time after a day-only pattern.
		return (d == null || pos.getIndex() != s.length()) ? def : d;
	}

	public static boolean isArray(Object v) {
		return v != null && v.getClass().isArray();
	}

	public static boolean isBoolean(Object v) {
		return v instanceof Boolean;
	}

	public static boolean isByte(Object v) {
		return v instanceof Byte;
	}

	public static boolean isShort(Object v) {
		return v instanceof Short;
	}

	public static boolean isInt(Object v) {
		return v instanceof Integer;
	}

	public static boolean isLong(Object v) {
		return v instanceof Long;
	}

	public static boolean isFloat(Object v) {
		return v instanceof Float;
	}

	public static boolean isDouble(Object v) {
		return v instanceof Double;
	}

	public static boolean isNumber(Object v) {
		return v instanceof Number;
	}

	/** A whole number of any width. */
	public static boolean isIntegral(Object v) {
		return v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long
				|| v instanceof BigInteger;
	}

	/** A number with a fraction part. */
	public static boolean isFloating(Object v) {
		return v instanceof Float || v instanceof Double || v instanceof BigDecimal;
	}

	public static boolean isString(Object v) {
		return v instanceof String;
	}

	public static boolean isBytes(Object v) {
		return v instanceof byte[];
	}

	public static boolean isChars(Object v) {
		return v instanceof char[];
	}

	public static boolean isDate(Object v) {
		return v instanceof Date;
	}

	public static boolean isSQLDate(Object v) {
		return v instanceof java.sql.Date;
	}

	public static boolean isSQLTime(Object v) {
		return v instanceof java.sql.Time;
	}

	public static boolean isMap(Object v) {
		return v instanceof Map;
	}

	public static boolean isList(Object v) {
		return v instanceof List;
	}

	public static boolean isSet(Object v) {
		return v instanceof Set;
	}

	public static boolean isClass(Object v) {
		return v instanceof Class;
	}

	/** Null-safe equals; arrays are compared by their elements. */
	public static boolean objectEquals(Object a, Object b) {
		if(a == b) return true;
		if(a == null || b == null) return false;
		// Both arrays are wrapped in Object[] so deepEquals also takes primitive and nested
		// arrays: two int[]{1, 2} are equal, an int[] and a long[] of the same values are not.
		if(isArray(a) && isArray(b)) return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
		return a.equals(b);
	}

	/**
	 * Null sorts first; numbers compare by value, whatever their class; other Comparables of one
	 * class by compareTo; anything else by its text.
	 */
	public static int objectCompares(Object a, Object b) {
		if(a == b) return 0;
		if(a == null) return -1;
		if(b == null) return 1;
		if(a instanceof Number && b instanceof Number) {
			// Integral values other than BigInteger compare as longs because doubles lose
			// precision above 2^53: 9007199254740993L and 9007199254740992L would be equal as
			// doubles; any mix with a floating value, such as 3 against 2.5, compares as doubles.
			if(isIntegral(a) && isIntegral(b) && !(a instanceof BigInteger) && !(b instanceof BigInteger))
				return Long.compare(((Number)a).longValue(), ((Number)b).longValue());
			return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
		}
		if(a instanceof Date && b instanceof Date) return ((Date)a).compareTo((Date)b);
		if(a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable)a).compareTo(b);
		// Other mixes compare as text, so Integer 10 sorts before the String "9" because "10" <
		// "9".
		return objectToString(a).compareTo(objectToString(b));
	}

	/** Null gives null; a Date is "yyyy-MM-dd HH:mm:ss"; a char array its text; other arrays list their elements. */
	public static String objectToString(Object v) {
		if(v == null) return null;
		if(v instanceof String) return (String)v;
		// Uses the first of dateFormats, so getDateTime can read this text back, to the second.
		if(v instanceof Date) return new SimpleDateFormat(dateFormats[0]).format((Date)v);
		if(v instanceof char[]) return new String((char[])v);
		// deepToString of the wrapper gives "[[1, 2]]" for int[]{1, 2}, and the regex strips one
		// outer pair of brackets to leave "[1, 2]".
		if(isArray(v)) return Arrays.deepToString(new Object[]{v}).replaceAll("^\\[|\\]$", "");
		return v.toString();
	}

	public static List arrayToList(Object[] a) {
		return a == null ? new ArrayList() : new ArrayList(Arrays.asList(a));
	}

	/** An object array as it is, a primitive array boxed (int[] gives Integer[]); anything else gives null. */
	public static Object[] toObjectArray(Object a) {
		// An Object[] is returned itself, not copied, so writes to the result reach the caller's
		// array; a String[] also takes this path.
		if(a instanceof Object[]) return (Object[])a;
		if(!isArray(a)) return null;
		Class c = a.getClass().getComponentType();
		// All eight primitive component types are covered, so the last fallback matches only
		// boolean.
		Class box = c == int.class ? Integer.class : c == long.class ? Long.class : c == byte.class ? Byte.class
				: c == char.class ? Character.class : c == short.class ? Short.class : c == float.class ? Float.class
				: c == double.class ? Double.class : Boolean.class;
		Object[] r = (Object[])Array.newInstance(box, Array.getLength(a));
		for(int i = 0; i < r.length; i++) r[i] = Array.get(a, i);
		return r;
	}

	/** Integer, Double and String elements turned into the Long, Short, Byte, Float or Character class c, in place; nulls stay. */
	public static Object[] toElementType(Object[] a, Class c) {
		for(int i = 0; i < a.length; i++) {
			Object v = a[i];
			// Nulls and elements already of class c are kept; for a class c other than the five
			// named below, elements stay as they are.
			if(v == null || c.isInstance(v)) continue;
			// Values that can't be converted become zero or '\0', e.g. {1, "7", "x", null} with
			// Long.class gives {1L, 7L, 0L, null}; a's component type must accept c's values or
			// the store throws ArrayStoreException.
			a[i] = c == Long.class ? (Object)getLong(v, 0L) : c == Short.class ? (Object)getShort(v, (short)0)
					: c == Byte.class ? (Object)getByte(v, (byte)0) : c == Float.class ? (Object)getFloat(v, 0F)
					: c == Character.class ? (Object)getChar(v, '\0') : v;
		}
		return a;
	}

	public static byte[] toByteArray(Object[] a, byte def) {
		// Null in gives null out; each element goes through getByte, so nulls and unconvertible
		// items take def.
		if(a == null) return null;
		byte[] r = new byte[a.length];
		for(int i = 0; i < a.length; i++) r[i] = getByte(a[i], def);
		return r;
	}

	public static char[] toCharArray(Object[] a, char def) {
		if(a == null) return null;
		char[] r = new char[a.length];
		for(int i = 0; i < a.length; i++) r[i] = getChar(a[i], def);
		return r;
	}

	public static short[] toShortArray(Object[] a, short def) {
		if(a == null) return null;
		short[] r = new short[a.length];
		for(int i = 0; i < a.length; i++) r[i] = getShort(a[i], def);
		return r;
	}

	public static int[] toIntArray(Object[] a, int def) {
		if(a == null) return null;
		int[] r = new int[a.length];
		// e.g. {"5", null, "x"} with def -1 gives {5, -1, -1}, and "3.9" gives 3 since intValue
		// drops the fraction.
		for(int i = 0; i < a.length; i++) r[i] = getInt(a[i], def);
		return r;
	}

	public static long[] toLongArray(Object[] a, long def) {
		if(a == null) return null;
		long[] r = new long[a.length];
		for(int i = 0; i < a.length; i++) r[i] = getLong(a[i], def);
		return r;
	}

	public static float[] toFloatArray(Object[] a, float def) {
		if(a == null) return null;
		float[] r = new float[a.length];
		for(int i = 0; i < a.length; i++) r[i] = getFloat(a[i], def);
		return r;
	}

	public static double[] toDoubleArray(Object[] a, double def) {
		if(a == null) return null;
		double[] r = new double[a.length];
		for(int i = 0; i < a.length; i++) r[i] = getDouble(a[i], def);
		return r;
	}
}
