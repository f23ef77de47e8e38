/*
 * Stores an ordered, growable list of key/value Pair objects in an array. It offers the raw List
 * interface, with elements cast to Pair, alongside key- and value-based searching, insertion and
 * sorting. Pairs passed in through add, set, addAll, the constructors and clone are copied into
 * new Pair objects, while get, getPair and the array exports return the stored objects themselves.
 * The values array holds live pairs in its first size slots, and ensureCapacity grows it and bumps
 * modCount before each insertion, which AbstractList's iterators check. Sorting wraps a comparator
 * in PairComparator so that it compares only keys or only values.
 */
package cat.util;

import cat.types.Pair;
import cat.types.Type;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

public class PairList extends AbstractList
	implements List, RandomAccess, Cloneable
{
	/**
	 * Backing array; slots 0..size-1 hold live pairs, and the removal methods keep the slots from
	 * size onward null.
	 */
	private transient Pair[] values = null;
	/**
	 * Number of live pairs, which may be smaller than values.length.
	 */
	private int size;
	
    public PairList(int initialCapacity)
	{
		super();
		size = 0;
		if( initialCapacity < 0 )
			throw new IllegalArgumentException("Illegal Capacity: "+
											   initialCapacity);
		// A zero capacity is allowed: the first ensureCapacity(1) grows it to (0*3)/2+1 = 1.
		this.values = new Pair[initialCapacity];
    }
	public PairList(Collection c)
	{
		super();
		size = c.size();
		// Allow 10% room for growth
		this.values = new Pair[(int)Math.min((size*110L)/100, Integer.MAX_VALUE)];
		Iterator i = c.iterator();
		int index = 0;
		while( i.hasNext() )
		{
			Pair p = (Pair)i.next();
			// Each element becomes a new Pair, so the caller's Pair objects are not shared, though
			// the keys and values themselves are.
			this.values[index++] = new Pair(p.getKey(), p.getValue());
		}
	}
	public PairList(Map map)
	{
		super();
		size = map.size();
		// Allow 10% room for growth
		this.values = new Pair[(int)Math.min((size*110L)/100, Integer.MAX_VALUE)];
		Set s = map.entrySet();
		Iterator i = s.iterator();
		int index = 0;
		while( i.hasNext() )
		{
			Map.Entry entry = (Map.Entry)i.next();
			this.values[index++] = new Pair(entry.getKey(), entry.getValue());
		}
	}
    public PairList()
	{
		this(10);
    }
	public void ensureCapacity(int minCapacity)
	{
        modCount++;
        int oldCapacity = values.length;
        if (minCapacity > oldCapacity)
		{
			Pair oldData[] = values;
            // Example: capacity 10 asked for 11 becomes 16, but asked for 40 jumps straight to 40.
            // modCount is bumped even when nothing grows, which marks every insertion as a
            // structural change.
            int newCapacity = (oldCapacity * 3)/2 + 1;
			if( newCapacity < minCapacity )
				newCapacity = minCapacity;
            values = new Pair[newCapacity];
			System.arraycopy(oldData, 0, values, 0, size);
        }
	}
	public void trimToSize()
	{
        modCount++;
        int oldCapacity = values.length;
		if( size < oldCapacity )
		{
			// Shrinks to exactly size; the next add grows it again through ensureCapacity.
			int newCapacity = size;
			Pair oldData[] = values;
            values = new Pair[newCapacity];
			System.arraycopy(oldData, 0, values, 0, size);
		}
	}
    public int size()
	{
		return size;
    }
    public boolean isEmpty()
	{
		return size == 0;
    }
    public boolean contains(Object o)
	{
		return indexOf(o) >= 0;
    }
	public boolean containsKey(Object key)
	{
		return indexOfKey(key) >= 0;
	}
	public boolean containsValue(Object value)
	{
		return indexOfValue(value) >= 0;
	}
    public int indexOf(Object o)
	{
		return indexOf(o, 0);
	}
    public int indexOf(Object o, int index)
	{
		// Scans forward from index using the stored Pair's equals; a start at or past size returns
		// -1.
		for( ; index < size ; index++ )
			if( values[index].equals(o) )
				return index;
		return -1;
    }
    public int lastIndexOf(Object o)
	{
		return lastIndexOf(o, size-1);
	}
    public int lastIndexOf(Object o, int index)
	{
		// Scans backward from index to 0, calling equals on the argument.
		for( ; index >= 0 ; --index )
			if( o.equals(values[index]) )
				return index;

		return -1;
    }
	public int indexOfKey(Object key)
	{
		return indexOfKey(key, 0);
	}
	public int indexOfKey(Object key, int index)
	{
		// Keys are matched with Type.objectEquals; the first match at or after index wins, so with
		// duplicate keys this finds the earliest one.
		for( ; index < size(); index++ )
			if( Type.objectEquals(values[index].getKey(), key) )
				return index;
		return -1;
	}
	public int lastIndexOfKey(Object key)
	{
		// On an empty list the scan starts at -1 and returns -1 at once.
		return lastIndexOfKey(key, size()-1);
	}
	public int lastIndexOfKey(Object key, int index)
	{
		for( ; index >= 0; --index )
			if( Type.objectEquals(values[index].getKey(), key) )
				return index;
		return -1;
	}
	public int indexOfValue(Object value)
	{
		return indexOfValue(value, 0);
	}
	public int indexOfValue(Object value, int index)
	{
		for( ; index < size(); index++ )
			if( Type.objectEquals(values[index].getValue(), value) )
				return index;
		return -1;
	}
	public int lastIndexOfValue(Object value)
	{
		return lastIndexOfValue(value, size()-1);
	}
	public int lastIndexOfValue(Object value, int index)
	{
		for( ; index >= 0; --index )
			if( Type.objectEquals(values[index].getValue(), value) )
				return index;
		return -1;
	}    
    public Object clone()
	{
		try
		{
			// super.clone copies size and the array reference, so values is replaced with an array
			// of exactly size slots holding fresh Pairs, keeping the clone from sharing pairs with
			// this list.
			PairList pl = (PairList) super.clone();
			pl.values = new Pair[ size ];
			for( int i=0; i<size; i++ )
				pl.values[i] = new Pair(values[i].getKey(), values[i].getValue());
			pl.modCount = 0;
			return pl;
		}
		catch( CloneNotSupportedException e )
		{
        // this shouldn't happen, since we are Cloneable
			throw new InternalError();
		}
    }
    public Object[] toArray()
	{
		return toPairArray();
    }
    public Object[] toArray(Object[] array)
	{
		// Example: a Pair[0] with size 3 is replaced by a new array of the same component type and
		// length 3. The stored Pairs are copied by reference, and a null after the last one marks
		// the end when the array is larger.
		if( array.length < size )
		{
			array = (Object[])Array.newInstance(array.getClass().getComponentType(), size);
		}
		System.arraycopy(values, 0, array, 0, size);
		if( array.length > size )
			array[size] = null;
		return array;
	}
    public Pair[] toPairArray()
	{
		// An array of exactly size needs neither reallocation nor the null end marker.
		return (Pair[])toArray(new Pair[size]);
	}
	public Map toMap()
	{
		return toMap(new Mapping());
	}
	public Map toMap(Map map)
	{
		// With a standard Map a later pair with the same key replaces the earlier one, so the last
		// occurrence wins.
		for( int i=0; i<size; i++ )
		{
			map.put(values[i].getKey(), values[i].getValue());
		}
		return map;
	}
	public void swap()
	{
		for( int i=0; i<size; i++ )
			values[i].swap();
	}
    public Object get(int index)
	{
        return getPair(index);
    }
    public Pair getPair(int index)
	{
        RangeCheck(index);
		// Returns the stored Pair itself, so changing it changes the list.
		return values[index];
    }
    public Object set(int index, Object element)
	{
        return setPair(index, (Pair)element);
    }
    public Pair setPair(int index, Pair pair)
	{
		return setKeyValue(index, pair.getKey(), pair.getValue());
    }
	public Pair setKeyValue(int index, Object key, Object value)
	{
		RangeCheck(index);
		Pair old = values[index];
		// The slot gets a new Pair rather than an edited one, so a Pair obtained earlier from
		// getPair keeps its old contents; modCount is untouched since the size does not change.
		values[index] = new Pair(key, value);
		return old;
	}
	public boolean add(Object o)
	{
		return addPair((Pair)o);
	}
	public boolean addPair(Pair pair)
	{
		return addKeyValue(pair.getKey(), pair.getValue());
	}
	public boolean addKeyValue(Object key, Object value)
	{
		ensureCapacity(size+1);
		// ensureCapacity runs first so that values[size] exists.
		values[size++] = new Pair(key, value);
		return true;
	}
	public Pair addPair()
	{
		// The empty Pair is stored and returned so the caller can fill it in place.
		Pair p = new Pair();
		ensureCapacity(size+1);
		values[size++] = p;
		return p;
	}
	public void add(int index, Object element)
	{
		addPair(index, (Pair)element);
	}
    public void addPair(int index, Pair pair)
	{
		addKeyValue(index, pair.getKey(), pair.getValue());
    }
	/**
	 * RangeCheckForAdd accepts index == size, so inserting at the end is allowed.
	 */
	public void addKeyValue(int index, Object key, Object value)
	{
		RangeCheckForAdd(index);
		ensureCapacity(size+1);
		// Example: size 4, index 1 shifts slots 1..3 to 2..4 and frees slot 1; at index == size
		// nothing is copied.
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = new Pair(key, value);
		size++;
	}
	public Pair addPair(int index)
	{
		RangeCheckForAdd(index);
		Pair p = new Pair();
		ensureCapacity(size+1);
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = p;
		size++;
		return p;
	}
    public Object remove(int index)
	{
        return removePair(index);
    }
    public Pair removePair(int index)
	{
        RangeCheck(index);
		modCount++;
		Pair oldValue = values[index];
		// Example: size 5, removing index 1 moves 3 pairs left; removing the last index moves
		// none.
		int numMoved = size - index - 1;
		if( numMoved > 0 )
			System.arraycopy(values, index+1, values, index, numMoved);
        values[--size] = null; // Let gc do its work
		return oldValue;
    }
	public void resize(int newSize)
	{
        if( newSize < 0 )
			throw new IllegalArgumentException("Illegal Size: "+newSize);
		modCount++;
		int oldSize = size;
        if( newSize < oldSize )
		{
			// Shrinking clears the dropped slots; growing fills the new ones with empty Pairs so
			// every slot below size holds a Pair.
			Arrays.fill(values, newSize, oldSize, null);
			size = newSize;
		}
		else if( newSize > oldSize )
		{
			ensureCapacity(newSize);
			for( int i=size; i<newSize; i++ )
				values[i] = new Pair();
			size = newSize;
		}
	}
    public void clear()
	{
		modCount++;
		// Let gc do its work
        for( int i=0; i<size; i++ )
            values[i] = null;
        size = 0;
    }
	public boolean addAll(Collection c)
	{
		// All elements are cast and null-checked before anything changes, so a null or non-Pair
		// element throws with the list untouched.
		Iterator i = c.iterator();
		while( i.hasNext() )
			NullCheck((Pair)i.next());
		// Capacity and the return value assume c.size() equals the number of elements the iterator
		// yields.
		int numNew = c.size();
		ensureCapacity(size+numNew);
		i = c.iterator();
		while( i.hasNext() )
		{
			Pair p = (Pair)i.next();
			this.values[size++] = new Pair(p.getKey(), p.getValue());
		}
		return numNew != 0;
	}
	public boolean addAll(int index, Collection c)
	{
        RangeCheckForAdd(index);
		Iterator i = c.iterator();
		while( i.hasNext() )
			NullCheck((Pair)i.next());
        int numNew = c.size();
        ensureCapacity(size + numNew);
        // Example: size 5, index 2, 3 new pairs: slots 2..4 move to 5..7, leaving 2..4 for the new
        // pairs.
        int numMoved = size - index;
        if( numMoved > 0 )
			System.arraycopy(values, index, values, index + numNew,
							 numMoved);
		i = c.iterator();
		while( i.hasNext() )
		{
			Pair p = (Pair)i.next();
			this.values[index++] = new Pair(p.getKey(), p.getValue());
		}
        // size is updated only after the copy loop, since index served as the write position.
        size += numNew;
		return numNew != 0;
    }
	public boolean addAll(Map map)
	{
		// Map entries are not null-checked; each entry becomes a new Pair.
		int numNew = map.size();
		ensureCapacity(size+numNew);
		Set s = map.entrySet();
		Iterator i = s.iterator();
		while( i.hasNext() )
		{
			Map.Entry entry = (Map.Entry)i.next();
			this.values[size++] = new Pair(entry.getKey(), entry.getValue());
		}
		return numNew != 0;
	}
	public boolean addAll(int index, Map map)
	{
        RangeCheckForAdd(index);
		int numNew = map.size();
        ensureCapacity(size + numNew);
        int numMoved = size - index;
        if( numMoved > 0 )
			System.arraycopy(values, index, values, index + numNew,
							 numMoved);
		Set s = map.entrySet();
		Iterator i = s.iterator();
		while( i.hasNext() )
		{
			Map.Entry entry = (Map.Entry)i.next();
			this.values[index++] = new Pair(entry.getKey(), entry.getValue());
		}
        size += numNew;
		return numNew != 0;
    }
	public PairList slicePairList(int fromIndex, int toIndex)
	{
		// toIndex is exclusive: fromIndex 2, toIndex 5 gives 3 pairs. resize fills the slice with
		// fresh Pairs that set then loads, so no Pair object is shared with this list.
		int numSlice = toIndex - fromIndex;
		PairList s = new PairList(numSlice);
		s.resize(numSlice);
		for( int i=fromIndex, j=0; i<toIndex; i++,j++ )
		{
			s.values[j].set(this.values[i].getKey(), this.values[i].getValue());
		}
		return s;
	}
    protected void removeRange(int fromIndex, int toIndex)
	{
        modCount++;
        // Example: size 6, from 1, to 3: pairs 3..5 move to 1..3, newSize is 4, and slots 5 and 4
        // are nulled.
        int numMoved = size - toIndex;
		System.arraycopy(values, toIndex, values, fromIndex, numMoved);
		int newSize = size - (toIndex-fromIndex);
		while( size != newSize )
            values[--size] = null;
	}
	public void sortKey(boolean ascending)
	{
		sort(new PairComparator(true, null), ascending);
	}
	public void sortValue(boolean ascending)
	{
		sort(new PairComparator(false, null), ascending);
	}
	public void sortKey(Comparator c, boolean ascending)
	{
		sort(new PairComparator(true, c), ascending);
	}
	public void sortValue(Comparator c, boolean ascending)
	{
		sort(new PairComparator(false, c), ascending);
	}
	/**
	 * Sorts the pairs 0..size-1 through Sorter with the given comparator and direction; the
	 * comparator receives Pair elements.
	 */
	public void sort(Comparator c, boolean ascending)
	{
		// The end bound given is size-1, the last live index, and the direction flag is the
		// negation of ascending.
		Sorter.sort(values, 0, size-1, c, !ascending);
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Writes only the first 100 pairs, comma separated, with no brackets and no marker for the
		// rest.
		for( int i=0; i<size && i<100; i++ )
		{
			if( i > 0 )
				buf.append(',');
			buf.append(values[i].toString());
		}
		return buf.toString();
	}
	private void RangeCheckForAdd(int index)
	{
		// Accepts 0 through size inclusive, since inserting at size appends.
		if( index > size || index < 0 )
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	}
	private void RangeCheck(int index)
	{
		// Rejects indexes at or past size; a negative index is left to the array access that
		// follows, which throws ArrayIndexOutOfBoundsException.
		if( index >= size )
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	}
	private void NullCheck(Object o)
	{
		if( o == null )
		{
			throw new NullPointerException();
		}
	}
	private class PairComparator implements Comparator
	{
		/**
		 * true compares keys, false compares values.
		 */
		boolean key;
		Comparator c;
		PairComparator(boolean key, Comparator c)
		{
			this.key = key;
			// A null comparator falls back to Sorter.getSimpleComparator().
			if( c == null )
				this.c = Sorter.getSimpleComparator();
			else
				this.c = c;
		}
		public int compare(Object o1, Object o2)
		{
			// Only the chosen side is compared, so under sortKey pairs with equal keys rank equal
			// whatever their values.
			return ( key ) ?
				c.compare(((Pair)o1).getKey(), ((Pair)o2).getKey())
				: c.compare(((Pair)o1).getValue(), ((Pair)o2).getValue());
		}
	}
}
