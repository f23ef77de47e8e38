/*
 * A growable array list whose slots are Value wrappers, with List methods taking Value objects
 * beside variants taking raw objects. Incoming elements are not stored as given: adds, sets and
 * copies put a new Value around the raw object, taken from get() when a Value is passed, so a
 * caller's Value stays separate from the list. Capacity grows through ensureCapacity, size counts
 * the live slots, and modCount is raised by structural changes for AbstractList's iterators.
 * RangeCheck guards reads and replacements, and RangeCheckForAdd guards inserts, where an index
 * equal to size appends.
 */
package cat.util;

import cat.types.Type;
import cat.types.Value;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public class ValueList extends AbstractList
	implements List,RandomAccess,Cloneable{
	private transient Value[] values=null;
	private int size=0;
	
	public ValueList(int capacity){
		super();
		if(capacity<0) throw new IllegalArgumentException(
			"Illegal Capacity: "+capacity);
		this.values=new Value[capacity];
	}
	public ValueList(Collection c){
		size=c.size(); //实际数量
		// Capacity is 110% of the element count, capped at Integer.MAX_VALUE: 20 elements give 22
		// slots, and the long arithmetic keeps size*11 from overflowing int.
		int cc=((size*11L)/10L)>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)((size*11L)/10L); //增加10%容量
		values=new Value[cc];
		int n=0;//数量
		for(Iterator it=c.iterator();it.hasNext();)
			values[n++]=new Value(((Value)it.next()).get());//创建新的Value并赋值
	}
	public ValueList(Object[] a){
		size=a.length; //实际数量
		int cc=((size*11L)/10L)>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)((size*11L)/10L); //增加10%容量
		values=new Value[cc];
		// Here the array holds raw objects, each wrapped directly, unlike the Collection
		// constructor, which unwraps Values first.
		for(int n=0;n<size;n++) values[n]=new Value(a[n]);//创建新的Value并赋值
	}
	public ValueList(){
		this(10);
	}
	/**
	 * The primitive-array forms box through Type.toObjectArray and then reuse the Object[]
	 * constructor.
	 */
	public ValueList(byte[] v){ this(Type.toObjectArray(v)); }
	public ValueList(char[] v){ this(Type.toObjectArray(v)); }
	public ValueList(short[] v){ this(Type.toObjectArray(v)); }
	public ValueList(int[] v){ this(Type.toObjectArray(v)); }
	public ValueList(long[] v){ this(Type.toObjectArray(v)); }
	public ValueList(float[] v){ this(Type.toObjectArray(v)); }
	public ValueList(double[] v){ this(Type.toObjectArray(v)); }

	public void ensureCapacity(int minCapacity){//容量倍数增长
		modCount++;
        Value oldValues[] = this.values;
        int oldCapacity = oldValues.length;
        if (minCapacity > oldCapacity) {
            // Grows by half plus one: capacity 10 becomes 16, and 0 becomes 1, so a list built
            // from an empty collection can still grow; a larger request is used as is.
            int newCapacity = (oldCapacity * 3)/2 + 1;
        	if (newCapacity < minCapacity) newCapacity = minCapacity;
        	this.values = new Value[newCapacity];
	        // Only the first size slots are copied; the rest of the new array stays null.
	        System.arraycopy(oldValues, 0, this.values, 0, size);
        }
    }

	public void trimToSize(){
		modCount++;
        Value oldValues[] = this.values;
        int oldCapacity = oldValues.length;
        if (size < oldCapacity) {
        	// Shrinks the array to exactly size slots; a later add grows it again through
        	// ensureCapacity.
        	this.values = new Value[size];
	        System.arraycopy(oldValues, 0, this.values, 0, size);
        }
    }

	public int size(){ return size; }

    public boolean isEmpty(){ return size==0; }

    public boolean contains(Object o){ return indexOf(o)>=0; }
    
    public int indexOf(Object o){ return indexOf(o,0); }
    public int indexOf(Object o, int index){
	    for(int i=index;i<size;i++)
    		if(values[i].equals(o)) return i;
	    return -1;
    }
    
	public int lastIndexOf(Object o){ return lastIndexOf(o,size-1); }
	public int lastIndexOf(Object o, int index){
        for(int i=index;i>=0;i--)
	        if(values[i].equals(o)) return i;
        return -1;
    }
    
    public Object clone(){
    	try {
		    // Each slot gets a fresh Value around the same content, so the clone's wrappers can
		    // change without touching this list; its capacity equals size and its modCount starts
		    // at zero.
		    ValueList v=(ValueList)super.clone();
			v.values=new Value[size];
			for(int i=0;i<size;i++) v.values[i]=new Value(values[i].get());
		    v.modCount=0;
		    return v;
		}catch(java.lang.CloneNotSupportedException e){
		    throw new InternalError();
		}
    }
    
    /**
     * Returns the stored Value instances themselves; toObjectArray gives the unwrapped contents
     * instead.
     */
    public Object[] toArray(){ return (Object[])toValueArray(); }//Value对象
    public Object[] toArray(Object a[]){
		if(a.length<size)
		    a=(Object[])java.lang.reflect.Array.newInstance(
			a.getClass().getComponentType(),size);
		System.arraycopy(values,0,a,0,size);
		// A larger array gets a null just past the last element, marking the end for the caller.
		if(a.length>size) a[size]=null;
		return a;
    }
    public Value[] toValueArray(){ return (Value[])toArray(new Value[size]); } //Value对象
    public Object[] toObjectArray(){ return toObjectArray(new Object[size]); } //Object数据
    public Object[] toObjectArray(Object a[]){//Object数据
		if(a.length<size)
		    a=(Object[])java.lang.reflect.Array.newInstance(
			a.getClass().getComponentType(),size);
		for(int n=0;n<size;n++) a[n]=values[n].get();
		if(a.length>size) a[size]=null;
		return a;
    }
    public List toObjectList(){ return toObjectList(new ArrayList(size)); }//Object数据
    public List toObjectList(List l){//Object数据
		for(int i=0;i<size;i++) l.add(values[i].get());
		return l;
    }
    public Object get(int index){ return getValue(index); }
    public Value getValue(int index){
    	RangeCheck(index);
    	return values[index];
    }
    
    public Object set(int index,Object element){
    	// The element must be a Value; only its content is kept, and the list's former wrapper is
    	// returned.
    	return setValue(index,(Value)element);
    }
    public Value setValue(int index,Value o){
    	return setObject(index,o.get());
    }
    public Value setObject(int index,Object o){
    	RangeCheck(index);
    	Value oldVal=values[index];
    	values[index]=new Value(o);
    	return oldVal;
    }
    public boolean add(Object o){ return addValue((Value)o); }
    public boolean addValue(Value o){ return addObject(o.get()); }
    public boolean addObject(Object o){
    	ensureCapacity(size+1);
    	values[size++]=new Value(o);
    	return true;
    }
    /**
     * Appends an empty Value and returns that same instance, so the caller fills the slot in
     * place.
     */
    public Value addValue(){
    	Value v=new Value();
    	ensureCapacity(size+1);
    	values[size++]=v;
    	return v;
    }

    public void add(int index, Object element){
    	addValue(index,(Value)element);
    }
    public void addValue(int index, Value o){
    	addObject(index,o.get());
    }
    public void addObject(int index, Object o){
    	RangeCheckForAdd(index);
    	ensureCapacity(size+1);
    	// Shifts the tail one slot right first: with size 4, inserting at 1 moves slots 1..3 to
    	// 2..4.
    	System.arraycopy(values,index,values,index+1,size-index);
    	values[index]=new Value(o);
    	size++;
    }
    public Value addValue(int index){
    	RangeCheckForAdd(index);
    	Value v=new Value();
    	ensureCapacity(size+1);
    	System.arraycopy(values,index,values,index+1,size-index);
    	values[index]=v;
    	size++;
    	return v;
    }
    
    public Object remove(int index){ return removeValue(index); }
    public Value removeValue(int index){
    	RangeCheck(index);
    	modCount++;
    	Value oldVal=values[index];
    	// nm counts the elements after index; removing the last one moves nothing and only clears
    	// the freed slot so it can be collected.
    	int nm=size-index-1;
        if(nm>0) System.arraycopy(values,index+1,values,index,nm);
        values[--size]=null;
        return oldVal;
    }
    
    public void resize(int newsize){
    	if(newsize<0) throw new IllegalArgumentException(
			"Illegal Size: "+newsize);
		modCount++;
		if(newsize<size){
			// Shrinking clears the dropped slots; growing fills the new slots with empty Values,
			// so every live slot stays non-null.
			Arrays.fill(values,newsize,size,null);
			size=newsize;
		}else if(newsize>size){
			ensureCapacity(newsize);
			for(int n=size;n<newsize;n++) values[n]=new Value();
			size=newsize;
		}
    }
    
    public void clear(){
    	modCount++;
    	for(int i=0;i<size;i++) values[i]=null;
    	size=0;
    }
    
    public boolean addAll(Object[] a){
    	// Every element is checked before anything is appended, so a null fails with no partial
    	// insertion.
    	for(int i=0;i<a.length;i++) NullCheck((Value)a[i]);//null值的后果
    	int aLen=a.length;
    	ensureCapacity(size+aLen);
    	for(int i=0;i<a.length;i++){
    		Value oldVal=(Value)a[i];
    		values[size++]=new Value(oldVal.get());
    	}
    	return aLen!=0;
    }
    
    public boolean addAll(Collection c){
    	for(Iterator it=c.iterator();it.hasNext();) NullCheck((Value)it.next());//null值的后果
    	 int cSize=c.size();
    	ensureCapacity(size+cSize);
    	for(Iterator it=c.iterator();it.hasNext();){
    		Value oldVal=(Value)it.next();
    		values[size++]=new Value(oldVal.get());
    	}
    	return cSize!=0;
    }
    
    public boolean addAll(int index, Collection c){
    	RangeCheckForAdd(index);
    	for(Iterator it=c.iterator();it.hasNext();) NullCheck((Value)it.next());//null值的后果
    	int cSize=c.size();
    	ensureCapacity(size+cSize);
    	int nm=size-index;
        // Opens a gap of cSize slots at index: size 5, index 2, cSize 3 moves slots 2..4 to 5..7,
        // then the new Values fill 2..4.
        if(nm>0) System.arraycopy(values,index,values,index+cSize,nm);
    	for(Iterator it=c.iterator();it.hasNext();){
    		Value oldVal=(Value)it.next();
    		values[index++]=new Value(oldVal.get());
    	}
    	size+=cSize;
    	return cSize!=0;
    }
    
    public ValueList sliceValueList(int fromIndex, int toIndex){
    	int size2=toIndex-fromIndex;
    	ValueList vl=new ValueList(size2);
    	// resize fills every slot with an empty Value, which the loop then sets from the source
    	// range, so the source Values are not shared.
    	vl.resize(size2);
    	for(int from=fromIndex,to=0;from<toIndex;from++,to++) vl.values[to].set(values[from].get());
    	return vl;
    }
    
    protected void removeRange(int fromIndex, int toIndex){
    	modCount++;
        int i2=size-toIndex;
        // Example: with size 10, from 2 and to 5, slots 5..9 are copied down to 2..6, then the
        // loop nulls 7..9 and leaves size at 7.
        System.arraycopy(values,toIndex,values,fromIndex,i2);
        int newSize=size-(toIndex-fromIndex);
		while(size!=newSize) values[--size]=null;
    }
    
    public void sort(boolean ignoreCase){
    	sort(Sorter.getSimpleComparator(),ignoreCase);
    }
    public void sort(Comparator cp, boolean ignoreCase){
    	// Sorter gets inclusive bounds 0..size-1, so the unused capacity beyond size is never
    	// touched.
    	Sorter.sort(values,0,size-1,cp,ignoreCase);
    }
    public String toString(){
    	StringBuffer sb=new StringBuffer();
    	// Only the first 100 elements are printed, with no marker for the rest.
    	for(int i=0;i<size&&i<100;i++) {
    		if(i>0) sb.append(',');
    		sb.append(values[i].toString());
    	}
    	return sb.toString();
    }
	private void RangeCheckForAdd(int index){
		if(index>size||index<0)
		    throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	}
	private void RangeCheck(int index){
		if(index>=size)
		    throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	}
	private void NullCheck(Object v){
		if(v==null) throw new NullPointerException();
	}
}
