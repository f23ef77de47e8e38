package cat.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class Strings {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The items' text joined by sep; a null item is written as "null". */
	public static String join(Object[] items, String sep) {
		// A null array gives "", not "null".
		if(items == null) return "";
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < items.length; i++) {
			// A null sep joins the items with nothing between them.
			if(i > 0 && sep != null) sb.append(sep);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String join(Collection items, String sep) {
		return items == null ? "" : join(items.toArray(), sep);
	}

	/** s repeated count times; count 0 or less gives "". */
	public static String join(String s, int count) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++) sb.append(s);
		return sb.toString();
	}

	/** Splits text at each occurrence of sep, taken literally; empty parts stay. */
	public static String[] splitString(String text, String sep) {
		if(text == null) return new String[0];
		// An empty or null sep gives the whole text as one part.
		if(isEmpty(sep)) return new String[]{text};
		List parts = new ArrayList();
		int from = 0, at;
		while((at = text.indexOf(sep, from)) != -1) {
			parts.add(text.substring(from, at));
			from = at + sep.length();
		}
		// The tail after the last sep is always a part: "a,,b," split at "," gives a, "", b, "".
		parts.add(text.substring(from));
		return (String[])parts.toArray(new String[parts.size()]);
	}

	/** Pads s in front with pad up to len characters. */
	public static String fillHeadString(String s, int len, char pad) {
		StringBuilder sb = new StringBuilder();
		// No padding when s already has len characters or more; s is never cut.
		for(int i = s.length(); i < len; i++) sb.append(pad);
		return sb.append(s).toString();
	}

	/** Pads s at its end with pad up to len characters. */
	public static String fillEndString(String s, int len, char pad) {
		StringBuilder sb = new StringBuilder(s);
		while(sb.length() < len) sb.append(pad);
		return sb.toString();
	}

	public static String toHexString(byte[] b) {
		return toHexString(b, "");
	}

	/** Two lowercase hex digits a byte, joined by sep. */
	public static String toHexString(byte[] b, String sep) {
		if(b == null) return "";
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < b.length; i++) {
			if(i > 0 && sep != null) sb.append(sep);
			// The mask after the shift drops the sign bits: byte -1 gives "ff".
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public static String toHexString(int i) {
		return Integer.toHexString(i);
	}

	/** The character as a numeric character reference, "&#<decimal code>;". */
	public static String escapeChar(char c) {
		return "&#" + (int)c + ";";
	}

	/** Replaces each match of p in s with what t makes of it. */
	public static String replaceAll(String s, Pattern p, StringTranslator t) {
		if(s == null) return null;
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			// quoteReplacement makes $ and \ in the translated text literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(t.translate(m)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
