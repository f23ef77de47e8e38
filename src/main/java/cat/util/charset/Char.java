/*
 * Holds a character-level conversion table between two Chinese script forms and uses it, alongside
 * fixed Unicode range checks. The static block reads the table from a classpath resource when the
 * class loads, and loadHZWords can replace it later. The table is two lines, aligned by index.
 * Loading fills both the two strings and two lookup maps. traditionalized/simplized look
 * characters up in the maps, while simpleToMulti/multiToSimple search the strings with indexOf.
 * The remaining methods test CJK and Latin letter ranges and shift characters between full-width
 * and half-width forms by a fixed offset of 65248.
 */
package cat.util.charset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**<pre>
 * 汉字字符工具: 繁简转换, CJK判断, 全角半角转换
 * </pre>
 */
public class Char {
	/**载入大陆汉字词典时的读取缓冲区大小(默认32768)
	 */
	public static int HZWordReaderBufferSize = 32768;
	
	/**
	 * Both maps stay null until loadHZWords(Reader) finishes, and the map-based conversions
	 * dereference them, so those methods need a completed load first.
	 */
	private static Map ftjDict = null;
	private static Map jtfDict = null;
	
	/**
	 * Character i of simpleWords pairs with character i of multiWords; both start empty, so the
	 * indexOf lookups leave every character unchanged until a load.
	 */
	private static String multiWords = "";
	private static String simpleWords = "";

	static Class charClass;
	
	static {
		try {
			Class c;
			// The Class object is cached in charClass and used only to reach its class loader for
			// the resource lookup.
			if((c = charClass) == null)
				try {
					c = charClass = Class.forName("cat.util.charset.Char");
				}
				catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.
					getMessage());
				}
			// If the resource is absent, is is null and nothing is loaded; any exception from
			// reading is swallowed by the empty catch, leaving the previous state.
			InputStream is = c.getClassLoader().getResourceAsStream(
				"cat/util/charset/HZWords.dat"
			);
			if(is != null)
				try {
					loadHZWords(is);
				}
				finally {
					is.close();
				}
		}
		catch(Exception e) {
		}
	}
	
	//----------------------------------------------------------
	
	/**<pre>
	 * 载入大陆汉字词典数据,可产生繁简互转功能
	 * 载入的字典数据只是繁简互转,对字符集扩展无影响
	 * </pre>
	 */
	public static void loadHZWords(File f) throws Exception {
		FileReader r = new FileReader(f);
		try {
			loadHZWords(r);
		}
		finally {
			r.close();
		}
	}//loadHZWords
	
	/**<pre>
	 * 载入大陆汉字词典数据,可产生繁简互转功能
	 * 载入的字典数据只是繁简互转,对字符集扩展无影响
	 * </pre>
	 */
	public static void loadHZWords(InputStream is) throws Exception {
		loadHZWords(
			new InputStreamReader(
				is, "UTF-8"
			)
		);
	}//loadHZWords
	
	/**<pre>
	 * 载入大陆汉字词典数据,可产生繁简互转功能
	 * 载入的字典数据只是繁简互转,对字符集扩展无影响
	 * </pre>
	 */
	public static void loadHZWords(Reader r) throws Exception {
		BufferedReader rr = new BufferedReader(r, HZWordReaderBufferSize);
		
		// The first line holds one script form and the second the other; a missing second line
		// makes multiWords equal simpleWords, so every character maps to itself.
		simpleWords = rr.readLine();
		if (simpleWords == null) simpleWords = "";
		
		multiWords = rr.readLine();
		if (multiWords == null) multiWords = simpleWords;
		
		Map j = new HashMap(512);
		Map f = new HashMap(512);
		
		String c1 = null, c2 = null;
		// The second line must be at least as long as the first, or substring throws partway
		// through. For lines "AB" and "CD", j maps A to C and B to D, and f maps C to A and D to
		// B. A repeated character in either line keeps only its last pairing.
		for (int i = 0, l = simpleWords.length(); i < l; i ++) {
			c1 = simpleWords.substring(i, i + 1);
			c2 = multiWords.substring(i, i + 1);
			j.put(c1, c2);
			f.put(c2, c1);
		}//for
		// The maps are filled locally and assigned only at the end, so a failed read never leaves
		// a half-built map published.
		ftjDict = f;
		jtfDict = j;
	}//loadHZWords
	
	//------------------------------------------------------------
	
	/**<pre>
	 * 判断一个字串是否含有CJK的字符
	 * </pre>
	 */
	public static boolean hasCJK(String s) {
		int i = 0;
		while (i < s.length()) {
			if (isCJK(s.charAt(i))) return true;
			i ++;
		}//while
		return false;
	}//hasCJK
	
	/**
	 * 判断是否全部为CJK的字符
	 */
	public static boolean isAllCJK(String s) {
		int i = 0;
		while (i < s.length()) {
			if (! isCJK(s.charAt(i))) return false;
			i ++;
		}//while
		return true;
	}//isAllCJK
	
	//---------------------------------------------------------
	
	/**
	 * 转化为繁体字符
	 */
	public static char traditionalized(char nativeChar) {
		char traditionalChar = nativeChar;
		// Only characters in this range are looked up; the reverse direction in simplized uses a
		// narrower range.
		if(nativeChar >= '\u4E07' && nativeChar <= '\u9F9F') {
			String s1 = (String)jtfDict.get(String.valueOf(nativeChar));
			if(s1 != null)
				traditionalChar = s1.charAt(0);
		}
		return traditionalChar;
	}//traditionalized
	
	/**
	 * 转化为简体字符
	 */
	public static char simplized(char traditionalChar) {
		char nativeChar = traditionalChar;
		if(traditionalChar >= '\u4E1F' && traditionalChar <= '\u9F9C') {
			String s1 = (String)ftjDict.get(String.valueOf(traditionalChar));
			if(s1 != null)
				nativeChar = s1.charAt(0);
		}
		return nativeChar;
	}//simplized
	
	/**
	 * 转化为繁体字符
	 */
	public static String traditionalized(String nativeWords) {
		StringBuffer sb = new StringBuffer(nativeWords.length());
		for(int i = 0; i < nativeWords.length(); i ++) {
			char c = nativeWords.charAt(i);
			if(c >= '\u4E07' && c <= '\u9F9F') {
				String s1 = (String)jtfDict.get(String.valueOf(c));
				if(s1 != null)
					c = s1.charAt(0);
			}
			sb.append(c);
		}//for
		return sb.toString();
	}//traditionalized
	
	/**
	 * 转化为简体字符
	 */
	public static String simplized(String traditionalWords) {
		StringBuffer sb = new StringBuffer(traditionalWords.length());
		for(int i = 0; i < traditionalWords.length(); i ++) {
			char c = traditionalWords.charAt(i);
			if(c >= '\u4E1F' && c <= '\u9F9C') {
				String s1 = (String)ftjDict.get(String.valueOf(c));
				if(s1 != null)
					c = s1.charAt(0);
			}
			sb.append(c);
		}//for
		return sb.toString();
	}//simplized
	
	//----------------------------------------------------
	
	/**<pre>
	 * 内置简体字转换为繁体字
	 * 如果不是可以转换的,则原字符返回
	 * </pre>
	 */
	public static char simpleToMulti(char simpleChar) {
		// indexOf scans the whole string linearly, and the first occurrence wins when a character
		// appears twice.
		int i = simpleWords.indexOf(simpleChar);
		if (i != -1)
			return multiWords.charAt(i);
		return simpleChar;
	}//simpleToMulti
	
	/**<pre>
	 * 内置的繁体字转换为简体字
	 * 如果不是可以转换的,则原字符返回
	 * </pre>
	 */
	public static char multiToSimple(char multiChar) {
		int i = multiWords.indexOf(multiChar);
		if (i != -1)
			return simpleWords.charAt(i);
		return multiChar;
	}//multiToSimple
	
	/**<pre>
	 * 内置简体字转换为繁体字
	 * 不能转换的,则原字符返回
	 * </pre>
	 */
	public static String simpleToMulti(String simpleWords) {
		StringBuffer sb = new StringBuffer(simpleWords.length());
		for(int i = 0; i < simpleWords.length(); i ++) {
			char c = simpleWords.charAt(i);
			// Unlike the char overload, this version skips the search for characters outside the
			// range, so out-of-range entries in the table are never applied here.
			if(c >= '\u4E07' && c <= '\u9F9F') {
				int i1 = Char.simpleWords.indexOf(c);
				if(i1 != -1)
					c = Char.multiWords.charAt(i1);
			}
			sb.append(c);
		}//for
		return sb.toString();
	}//simpleToMulti
	
	/**<pre>
	 * 内置繁体字转换为简体字
	 * 不能转换的,则原字符返回
	 * </pre>
	 */
	public static String multiToSimple(String multiWords) {
		StringBuffer sb = new StringBuffer(multiWords.length());
		for(int i = 0; i < multiWords.length(); i ++) {
			char c = multiWords.charAt(i);
			if(c >= '\u4E1F' && c <= '\u9F9C') {
				int i1 = Char.multiWords.indexOf(c);
				if(i1 != -1)
					c = Char.simpleWords.charAt(i1);
			}
			sb.append(c);
		}//for
		return sb.toString();
	}//multiToSimple
	
	//-----------------------------------------------------------
	
	/**
	 * 判断是否适用于内置中文词典中简体一组的字
	 */
	public static boolean isSimpleWord(char c) {
		// The (int) cast selects indexOf(int), which matches the character as a code unit.
		return (simpleWords.indexOf((int) c) != -1);
	}//isSimpleWord
	
	/**
	 * 判断是否适用于内置中文词典中繁体一组的字
	 */
	public static boolean isMultiWord(char c) {
		return (multiWords.indexOf((int) c) != -1);
	}//isMultiWord
	
	/**
	 * 判断是否全部适用于内置中文词典中的简体字
	 */
	public static boolean isSimpleWords(String s) {
		int i = 0;
		while (i < s.length()) {
			if (! isSimpleWord(s.charAt(i))) return false;
			i ++;
		}//while
		return true;
	}//isSimpleWords
	
	/**
	 * 判断是否全部适用于内置中文词典中的繁体字
	 */
	public static boolean isMultiWords(String s) {
		int i = 0;
		while (i < s.length()) {
			if (! isMultiWord(s.charAt(i))) return false;
			i ++;
		}//while
		return true;
	}//isMultiWords
	
	/**
	 * 判断是否中日韩汉字(非字符集支持,仅在unicode范围内)
	 */
	public static boolean isCJK(char c) {
		// Covers kana and Hangul compatibility jamo, CJK compatibility, Extension A up to 3D2D,
		// the unified ideographs, and compatibility ideographs; surrogate pairs are tested one
		// char at a time.
		return ((c >= '\u3040' && c <= '\u318F')
				|| (c >= '\u3300' && c <= '\u337F')
				|| (c >= '\u3400' && c <= '\u3D2D')
				|| (c >= '\u4E00' && c <= '\u9FFF')
				|| (c >= '\uF900' && c <= '\uFAFF')
				);
	}//isCJK
	
	//--------------------------------------------
	
	/**<pre>
	 * 判断是单字节英文字母(包括双字节的英文字母)
	 * [A..Z] [a..z] 及对应的全角字母
	 * </pre>
	 */
	public static boolean isLetter(char c) {
		if (c >= 'a' && c <= 'z') return true;
		if (c >= 'A' && c <= 'Z') return true;
		if (c >= '\uFF41' && c <= '\uFF5A') return true;
		if (c >= '\uFF21' && c <= '\uFF3A') return true;
		return false;
	}//isLetter
	
	//---------------------------------------------
	
	/**<pre>
	 * 根据编码规则进行转换(主要适用于西文字符及数字符)
	 * 如果不是符合条件的字符将原字符返回
	 * </pre>
	 */
	public static char toDBCCase(char c) {
		// 65248 is the gap between full-width forms and ASCII, for example FF21 minus 65248 gives
		// 0x41, the letter A.
		if (c >= '\uFF01' && c <= '\uFF5E')
			return (char) (c - 65248);
		return c;
	}//toDBCCase
	
	/**<pre>
	 * 根据编码规则进行转换(主要适用于西文字符及数字符)
	 * 如果不是符合条件的字符将原字符返回
	 * </pre>
	 */
	public static char toSBCCase(char c) {
		// The range 33 to 126 excludes space, so a space stays unchanged; for example '!' (33)
		// becomes 65281, which is FF01.
		if (c >= '!' && c <= '~')//33~126
			return (char) (c+65248);
		return c;
	}//toSBCCase
}//Char
