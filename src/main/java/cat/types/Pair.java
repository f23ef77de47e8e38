/*
 * Holds one mutable key and value that set and swap change in place; equals compares both through
 * Type.objectEquals, hashCode combines them as key * 31 + value with null counting as 0, and
 * toString prints a null side as "null", e.g. null=3.
 */
package cat.types;

/**
 * A key and its value, as PairList holds them.
 */
public class Pair {
	private Object key = null;
	private Object value = null;

	public Pair() {}

	public Pair(Object key, Object value) {
		set(key, value);
	}

	public void set(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	/** Swaps key and value in place. */
	public void swap() {
		Object o = key;
		key = value;
		value = o;
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof Pair)) return false;
		Pair p = (Pair)obj;
		return Type.objectEquals(key, p.key) && Type.objectEquals(value, p.value);
	}

	public int hashCode() {
		return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	public String toString() {
		return key + "=" + value;
	}
}
