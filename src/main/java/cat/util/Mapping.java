/*
 * Extends an insertion-ordered LinkedHashMap with typed setters, getters and accumulators that
 * work on any key. Setters box primitives or store references as given, and return the value they
 * stored. Getters read through get and either pass the raw value and the caller's default to
 * Type's converters, or use instanceof checks for dates, collections and arrays. The add methods
 * pair a getter with a setter: numbers are summed, strings concatenated, arrays joined into new
 * arrays, and collections or maps merged into the stored instance or copied into a fresh one.
 * Pattern removal and the two sorts change which entries there are and their order by removing and
 * re-inserting them.
 */
package cat.util;

import cat.types.Type;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Linked hash map with typed convenience functions.
 */

public class Mapping extends LinkedHashMap {
	/**
	 * Holds the Collection class used to look up copy constructors in addSet and addList. It is
	 * static, so all instances share it, and it is resolved on first need.
	 */
	static Class collectionClass;

	public Mapping() {
	}

	public Mapping(Map collection) {
		super(collection);
	}

	public Mapping(int aoiCapacity) {
		super(aoiCapacity);
	}

	public Mapping(int aoiCapacity, float aoiLoadFactor) {
		super(aoiCapacity, aoiLoadFactor);
	}

	/**
	 * With accessOrder true, each typed getter reads through get and so moves the key it reads to
	 * the end of iteration order.
	 */
	public Mapping(int initialCapacity, float loadFactor,
			boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}


	/**
	 * Each primitive setter boxes its argument before put and returns the unboxed argument, so the
	 * add methods can return the new total straight from the setter.
	 */
	public boolean setBoolean(Object key,boolean value) {
		put(key,new Boolean(value));
		return value;
	}
	public byte setByte(Object key,byte value) {
		put(key,new Byte(value));
		return value;
	}
	public char setChar(Object key,char value) {
		put(key,new Character(value));
		return value;
	}
	public short setShort(Object key,short value) {
		put(key,new Short(value));
		return value;
	}
	public int setInt(Object key,int value) {
		put(key,new Integer(value));
		return value;
	}
	public long setLong(Object key,long value) {
		put(key,new Long(value));
		return value;
	}
	public float setFloat(Object key,float value) {
		put(key,new Float(value));
		return value;
	}
	public double setDouble(Object key,double value) {
		put(key,new Double(value));
		return value;
	}
	/**
	 * Reference setters store the caller's object itself, not a copy, so later changes the caller
	 * makes to it show through the map.
	 */
	public String setString(Object key,String value) {
		put(key,value);
		return value;
	}
	public Date setDate(Object key,Date value) {
		put(key,value);
		return value;
	}
	public Set setSet(Object key,Set value) {
		put(key,value);
		return value;
	}
	public List setList(Object key,List value) {
		put(key,value);
		return value;
	}
	public Map setMap(Object key,Map value) {
		put(key,value);
		return value;
	}
	public Object set(Object key, Object value) {
		put(key, value);
		return value;
	}

	/**
	 * array
	 */
	public boolean[] setArray(Object key,boolean[] value) {
		// The array is stored by reference, so getArray with the exact same array type later
		// returns this very instance.
		put(key,value);
		return value;
	}
	public byte[] setArray(Object key,byte[] value) {
		put(key,value);
		return value;
	}
	public char[] setArray(Object key,char[] value) {
		put(key,value);
		return value;
	}
	public short[] setArray(Object key,short[] value) {
		put(key,value);
		return value;
	}
	public int[] setArray(Object key,int[] value) {
		put(key,value);
		return value;
	}
	public long[] setArray(Object key,long[] value) {
		put(key,value);
		return value;
	}
	public float[] setArray(Object key,float[] value) {
		put(key,value);
		return value;
	}
	public double[] setArray(Object key,double[] value) {
		put(key,value);
		return value;
	}
	public String[] setArray(Object key,String[] value) {
		put(key,value);
		return value;
	}
	public Object[] setArray(Object key,Object[] value) {
		put(key,value);
		return value;
	}


	
	/**
	 * Each numeric getter passes the raw stored value, which may be null for an absent key, to the
	 * matching Type converter with the caller's default.
	 */
	public boolean getBoolean(Object key,boolean defaultValue) {
		return Type.getBoolean(get(key),defaultValue);
	}
	public byte getByte(Object key,byte defaultValue) {
		return Type.getByte(get(key),defaultValue);
	}	
	public char getChar(Object key,char defaultValue) {
		return Type.getChar(get(key),defaultValue);
	}	
	public short getShort(Object key,short defaultValue) {
		return Type.getShort(get(key),defaultValue);
	}
	public int getInt(Object key,int defaultValue) {
		return Type.getInt(get(key),defaultValue);
	}
	public long getLong(Object key,long defaultValue) {
		return Type.getLong(get(key),defaultValue);
	}
	public float getFloat(Object key,float defaultValue) {
		return Type.getFloat(get(key),defaultValue);
	}
	public double getDouble(Object key,double defaultValue) {
		return Type.getDouble(get(key),defaultValue);
	}
	public String getString(Object key,String defaultValue) {
		// An absent key and a key mapped to null both give null here, so both yield the default.
		Object o = get(key);
		if (o instanceof String) {
			return (String)o;
		}
		else if (o != null) {
			// Non-string values are rendered with String.valueOf, so a stored Integer 42 gives
			// "42".
			return String.valueOf(o);
		}
		else {
			return defaultValue;
		}
	}
	public Date getDate(Object key,Date defaultValue) {
		Object o = get(key);
		// Only a real Date is returned. Any other stored value, such as text, falls back to the
		// default and is not parsed.
		if (o instanceof Date) {
			return (Date)o;
		}
		return defaultValue;
	}
	public Set getSet(Object key,Set defaultValue) {
		Object o = get(key);
		if (Type.isSet(o)) {
			return (Set)o;
		}
		return defaultValue;
	}
	public List getList(Object key,List defaultValue) {
		Object o = get(key);
		if (Type.isList(o)) {
			return (List)o;
		}
		return defaultValue;
	}
	public Map getMap(Object key,Map defaultValue) {
		Object o = get(key);
		if (Type.isMap(o)) {
			return (Map)o;
		}
		return defaultValue;
	}
	/**
	 * Like get, but returns the default both for absent keys and for keys mapped to null.
	 */
	public Object get(Object key, Object defaultValue) {
		Object o = get(key);
		if (o != null) {
			return o;
		}
		else {
			return defaultValue;
		}
	}
	
	public boolean[] getArray(Object key,boolean[] defaultValue) {
		Object o = get(key);
		// The exact array type is returned as the stored instance, so callers that change it
		// change the map's content.
		if (o instanceof boolean[]) {
			return (boolean[])o;
		}
		// Any other array that Type.isArray accepts is converted element by element into a new
		// array, using false as the element default. A value that is not an array gives the
		// default.
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			boolean[] a = new boolean[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getBoolean(Array.get(o, i), false);
			}
			return a;
		}
		return defaultValue;
	}
	public byte[] getArray(Object key,byte[] defaultValue) {
		Object o = get(key);
		if (o instanceof byte[]) {
			return (byte[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			byte[] a = new byte[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getByte(Array.get(o, i), (byte)0);
			}
			return a;
		}
		return defaultValue;
	}
	public char[] getArray(Object key,char[] defaultValue) {
		Object o = get(key);
		if (o instanceof char[]) {
			return (char[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			char[] a = new char[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getChar(Array.get(o, i), (char)0);
			}
			return a;
		}
		return defaultValue;
	}
	public short[] getArray(Object key,short[] defaultValue) {
		Object o = get(key);
		if (o instanceof short[]) {
			return (short[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			short[] a = new short[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getShort(Array.get(o, i), (short)0);
			}
			return a;
		}
		return defaultValue;
	}
	public int[] getArray(Object key,int[] defaultValue) {
		Object o = get(key);
		if (o instanceof int[]) {
			return (int[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			int[] a = new int[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getInt(Array.get(o, i), 0);
			}
			return a;
		}
		return defaultValue;
	}
	public long[] getArray(Object key,long[] defaultValue) {
		Object o = get(key);
		if (o instanceof long[]) {
			return (long[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			long[] a = new long[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getLong(Array.get(o, i), 0);
			}
			return a;
		}
		return defaultValue;
	}
	public float[] getArray(Object key,float[] defaultValue) {
		Object o = get(key);
		if (o instanceof float[]) {
			return (float[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			float[] a = new float[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getFloat(Array.get(o, i), 0);
			}
			return a;
		}
		return defaultValue;
	}
	public double[] getArray(Object key,double[] defaultValue) {
		Object o = get(key);
		if (o instanceof double[]) {
			return (double[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			double[] a = new double[size];
			for (int i = 0; i < size; i++) {
				a[i] = Type.getDouble(Array.get(o, i), 0);
			}
			return a;
		}
		return defaultValue;
	}
	public String[] getArray(Object key,String[] defaultValue) {
		Object o = get(key);
		if (o instanceof String[]) {
			return (String[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			String[] a = new String[size];
			for (int i = 0; i < size; i++) {
				// Elements are converted with "" as the per-element default, and the result is
				// always a new String[].
				a[i] = Type.getString(Array.get(o, i), "");
			}
			return a;
		}
		return defaultValue;
	}
	public Object[] getArray(Object key,Object[] defaultValue) {
		Object o = get(key);
		// Any reference array matches here because Java arrays are covariant, so a stored String[]
		// is returned as it is.
		if (o instanceof Object[]) {
			return (Object[])o;
		}
		if (Type.isArray(o)) {
			int size = Array.getLength(o);
			Object[] a = null;
			// Primitive arrays get the matching wrapper array, so int[] {1, 2} becomes Integer[]
			// {1, 2}. Array.get boxes each element.
			if (o instanceof boolean[]) {
				a = new Boolean[size];
			}
			else if (o instanceof boolean[]) {
				a = new Boolean[size];
			}
			else if (o instanceof byte[]) {
				a = new Byte[size];
			}
			else if (o instanceof char[]) {
				a = new Character[size];
			}
			else if (o instanceof short[]) {
				a = new Short[size];
			}
			else if (o instanceof int[]) {
				a = new Integer[size];
			}
			else if (o instanceof long[]) {
				a = new Long[size];
			}
			else if (o instanceof float[]) {
				a = new Float[size];
			}
			else if (o instanceof double[]) {
				a = new Double[size];
			}
			else {
				a = new Object[size];
			}
			for (int i = 0; i < size; i++) {
				a[i] = Array.get(o, i);
			}
			return a;
		}
		return defaultValue;
	}

	
	public byte addByte(Object key,byte value) {
		// The sum is cast back to byte, so it wraps around: a stored 127 plus 1 stores and returns
		// -128. An absent key counts as 0.
		return setByte(key,(byte)(getByte(key,(byte)0) + value));
	}
	public char addChar(Object key,char value) {
		return setChar(key,(char)(getChar(key,(char)0) + value));
	}
	public short addShort(Object key,short value) {
		return setShort(key,(short)(getShort(key,(short)0) + value));
	}
	public int addInt(Object key,int value) {
		// If getInt yields 5 and value is 3, then 8 is stored and returned.
		return setInt(key,getInt(key,0) + value);
	}
	public long addLong(Object key,long value) {
		return setLong(key,getLong(key,0) + value);
	}
	public float addFloat(Object key,float value) {
		return setFloat(key,getFloat(key,0) + value);
	}
	public double addDouble(Object key,double value) {
		return setDouble(key,getDouble(key,0) + value);
	}
	public String addString(Object key,String value) {
		// A missing key starts from "", and a non-string value is rendered first, so a stored 7
		// plus "x" becomes "7x".
		String add = getString(key,"") + value;
		return setString(key,add);
	}
	public Set addSet(Object key,Set value) {
		// An existing set is merged in place and returned without a new put, so anyone who holds
		// that set sees the added elements.
		Set list = getSet(key,null);
		if (list != null) {
			list.addAll(value);
			return list;
		}
		// With no set stored yet, the method tries to store a copy of value, first through its
		// class's no-argument constructor and addAll.
		if (value != null) {
			Class cls = value.getClass();
			try {
				Set c = (Set)cls.newInstance();
				c.addAll(value);
				value = c;
			}
			catch (Exception ignore) {
				try {
					Class[] types = new Class[1];
					// Class.forName failing for a core class is turned into an Error, not ignored
					// like the other reflection failures.
					if (collectionClass == null) {
						try {
							collectionClass = Class.forName("java.util.Collection");
						}
						catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
					}
					types[0] = collectionClass;
					// Falls back to a public constructor that takes a Collection, passing value to
					// it.
					Constructor constructor = cls.getConstructor(types);
					Object[] args = new Object[1];
					args[0] = value;
					value = (Set)constructor.newInstance(args);
				}
				catch (Exception e) {
					// no copy constructor: store the given instance itself
				}
			}
		}
		// Stores whichever set the steps above produced: the copy, or the caller's own set when no
		// constructor worked.
		return setSet(key,value);
	}
	public List addList(Object key,List value) {
		// Follows the same steps as addSet. Appending to an existing list keeps its order and its
		// duplicates.
		List list = getList(key,null);
		if (list != null) {
			list.addAll(value);
			return list;
		}
		if (value != null) {
			Class cls = value.getClass();
			try {
				List c = (List)cls.newInstance();
				c.addAll(value);
				value = c;
			}
			catch (Exception ignore) {
				try {
					Class[] types = new Class[1];
					if (collectionClass == null) {
						try {
							collectionClass = Class.forName("java.util.Collection");
						}
						catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
					}
					types[0] = collectionClass;
					Constructor constructor = cls.getConstructor(types);
					Object[] args = new Object[1];
					args[0] = value;
					value = (List)constructor.newInstance(args);
				}
				catch (Exception ignore2) {
					// no copy constructor: store the given instance itself
				}
			}
		}
		return setList(key,value);
	}
	public Map addMap(Object key,Map value) {
		// An existing map is merged with putAll, so keys already present in it are overwritten by
		// value's entries.
		Map map = getMap(key,null);
		if (map != null) {
			map.putAll(value);
			return map;
		}
		if (value != null) {
			Class cls = value.getClass();
			try {
				// Only the no-argument constructor is tried. If it fails, the caller's own map is
				// stored.
				Map c = (Map)cls.newInstance();
				c.putAll(value);
				value = c;
			}
			catch (Exception ignore) {
			}
		}
		return setMap(key,value);
	}
	
	public boolean[] addArray(Object key,boolean[] value) {
		// A missing key, or a stored value that is not an array, starts from an empty array, so
		// the old non-array value is replaced. A new array is always built: existing {true} plus
		// {false} stores {true, false}.
		boolean[] array = getArray(key,new boolean[0]);
		boolean[] added = new boolean[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public byte[] addArray(Object key,byte[] value) {
		byte[] array = getArray(key,new byte[0]);
		byte[] added = new byte[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public char[] addArray(Object key,char[] value) {
		char[] array = getArray(key,new char[0]);
		char[] added = new char[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public short[] addArray(Object key,short[] value) {
		short[] array = getArray(key,new short[0]);
		short[] added = new short[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public int[] addArray(Object key,int[] value) {
		// Stored arrays of other element types are first converted by getArray, so an existing
		// Integer[] {1, 2} plus {3} stores the int[] {1, 2, 3}.
		int[] array = getArray(key,new int[0]);
		int[] added = new int[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public long[] addArray(Object key,long[] value) {
		long[] array = getArray(key,new long[0]);
		long[] added = new long[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public float[] addArray(Object key,float[] value) {
		float[] array = getArray(key,new float[0]);
		float[] added = new float[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public double[] addArray(Object key,double[] value) {
		double[] array = getArray(key,new double[0]);
		double[] added = new double[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public String[] addArray(Object key,String[] value) {
		// Stored non-string arrays are converted to strings before joining, with "" for elements
		// that cannot be converted.
		String[] array = getArray(key,new String[0]);
		String[] added = new String[array.length + value.length];
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}
	public Object[] addArray(Object key,Object[] value) {
		Object[] array = getArray(key,new Object[0]);
		Object[] added = null;
		// The runtime component type is kept only when both arrays have the same class, for
		// example two Integer[] arrays.
		if (array.getClass().equals(value.getClass())) {
			try {
				added = (Object[])Array.newInstance(array.getClass().getComponentType(),array.length + value.length);
			}
			catch (Exception ignore) {
			}
		}
		if (added == null) {
			// Mixed classes are joined into a plain Object[], so arraycopy can accept elements of
			// both arrays without an ArrayStoreException.
			added = new Object[array.length + value.length];
		}
		System.arraycopy(array,0,added,0,array.length);
		System.arraycopy(value,0,added,array.length,value.length);
		return setArray(key,added);
	}


	public void removePattern(String pattern) {
		// Pattern.compile throws PatternSyntaxException for an invalid expression before any entry
		// is removed.
		Pattern p = Pattern.compile(pattern);
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			// matches requires the whole key to fit, so "a.*" removes "abc" but not "xabc". Keys
			// that are not strings are never removed.
			if (key instanceof String && p.matcher((String)key).matches()) {
				// Removing through the iterator avoids the ConcurrentModificationException that
				// calling remove on the map itself would cause here.
				it.remove();
			}
		}
	}

	/**
	 * sort by key, and replace elements in order of key
	 */
	public void sortKey() {
		// Uses the order from Sorter's simple comparator with reverse off.
		sortKey(false);
	}
	public void sortKey(boolean reverse) {
		sortKey(Sorter.getSimpleComparator(), reverse);
	}
	public void sortKey(java.util.Comparator c, boolean reverse) {
		// The keys are copied to an array first because the loop below changes the map, which
		// would break iteration over keySet.
		Object[] list = keySet().toArray();
		Sorter.sort(list, c, reverse);
		for (int i = 0; i < list.length; i++) {
			// Removing and re-putting moves each key to the end. For keys b, a, c sorted as a, b,
			// c, the order goes b,c,a, then c,a,b, then a,b,c.
			Object value = remove(list[i]);
			put(list[i], value);
		}
	}

	/**
	 * sort entries with the comparator, and replace elements in that order
	 */
	public void sortEntry(java.util.Comparator c, boolean reverse) {
		// The comparator receives Map.Entry objects, so it has to compare entries, not bare keys.
		Object[] list = entrySet().toArray();
		Sorter.sort(list, c, reverse);
		// After the entries are snapshotted, the map is emptied and refilled in the sorted order,
		// so the keys come back in the order of the sorted entries.
		clear();
		for (int i = 0; i < list.length; i++) {
			Map.Entry entry = (Map.Entry) list[i];
			put(entry.getKey(), entry.getValue());
		}
	}

}
