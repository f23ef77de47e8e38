/*
 * Extends a raw linked list with array-based bulk operations, counting and removal helpers,
 * slicing into new lists, and sorting through cat.util.Sorter. Most array overloads turn the array
 * into a list with Type.arrayToList and reuse the collection methods. Slices and copies return new
 * HandyList instances, while the other methods change this list in place.
 */
package cat.util;

import cat.types.Type;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.ListIterator;


public class HandyList extends LinkedList {
  

	public HandyList(){
		super();
	}

	public HandyList(Collection c){
		super(c);
	}

	public HandyList(Object[] os){
		super();
		setAll(os);
	}

	public boolean setAll(Collection c){
		clear();
		return addAll(c);
	}


	public boolean setAll(Object[] os){
		clear();
		return addAll(os);
	}

	public boolean addAll(Object[] os){
		return addAll(size(), os);
	}

	/**
	 * Inserting at index+j keeps the array's order at the insertion point; an empty array returns
	 * false and leaves the list unchanged.
	 */
	public boolean addAll(int index, Object[] os){
		boolean result=false;
		for(int j=0;j<os.length;j++){
			add(index+j, os[j]);
			if(!result) result=true;
		}
		return result;
	}



	public boolean addAll(int index, Collection c){
		boolean result=false;
		int i =index;
		for (Iterator it = c.iterator();it.hasNext(); i++){
			add(i, it.next());
			if(!result) result=true;
		}
		return result;
	}

	 public boolean removeAll(Object os[]) {
		  return removeAll(Type.arrayToList(os));
     }


  	public boolean containsAll(Object[] os){
  		return containsAll(Type.arrayToList(os));
  	}
  	public boolean retainAll(Object os[]) {
		  return  retainAll(Type.arrayToList(os));
     }
    public void removeNull(){
    	Iterator it=this.iterator();
    	while(it.hasNext()){
    		if(it.next()==null){
    			it.remove();
    		}
    	}
    }
     /**
      * An insertion-ordered set keeps the first occurrence of each equal element and drops later
      * ones, so [b, a, b, c, a] becomes [b, a, c].
      */
     public void makeUnique(){
     	LinkedHashSet s=new LinkedHashSet(this);
     	this.clear();
     	this.addAll(s);
     }
     public int countElement(Object o){
     	return countElement(o,0, size());
     }
     public int countElement(Object o, int startIndex)
   	{ return countElement(o, startIndex, size()); }

   	/**
   	 * Counts Type.objectEquals matches in [startIndex, endIndex); for [a, b, a] with startIndex 1
   	 * only index 2 matches, giving 1. An out-of-range startIndex makes listIterator throw, and an
   	 * endIndex not above startIndex gives 0.
   	 */
   	public int countElement(Object o, int startIndex, int endIndex)
   	{
   		if (endIndex < 0 || endIndex > this.size())
   			throw new IndexOutOfBoundsException("Index: "+endIndex+", Size: "+this.size());

   		ListIterator iterator = this.listIterator(startIndex);
   		int result = 0;
   		while ( iterator.nextIndex() < endIndex) {
   			if (Type.objectEquals(iterator.next(),o))
   			result++;
   		}
   		return result;
   	}
    
    public boolean removeAllElement(Object o){
    	LinkedList l=new LinkedList();
    	l.add(o);
    	return removeAll(l);
    }
    /**
     * Removes one occurrence per element of c, so an element listed twice can remove two copies;
     * returns how many removals succeeded.
     */
    public int removeElements(Collection c){
    	int i=0;
    	for (Iterator it=c.iterator(); it.hasNext();  ){
    		if(remove(it.next())) i++;
    	}
    	return i;
    }
    public int removeElements(Object[] arr){
    	return removeElements(Type.arrayToList(arr));
    }
    
		/**
		 * subList is only a view, so its elements are copied into a new list whose structure is
		 * independent of this one.
		 */
		public HandyList slice( int pos1, int pos2)
		{ return new HandyList(subList( pos1, pos2)); }

		public HandyList startSlice( int length)
		{ return slice(0, length); }

		/**
		 * A length above size() gives a negative start, and subList throws.
		 */
		public HandyList endSlice( int length)
		{ return slice( size() - length, size());}

		public HandyList copy()	{
			return (HandyList)
			this.clone();
		}
    public void removeRange(int fromIndex, int toIndex){
    	super.removeRange(fromIndex, toIndex);
    }
    public void sort(){
    	cat.util.Sorter.sort(this);
    }
    public void sort(Comparator comparator){
    	cat.util.Sorter.sort(this, comparator);
    }
    public void sort(boolean desc){
    	cat.util.Sorter.sort(this, desc);
    }
    public void sort(Comparator comparator, boolean desc){
    	cat.util.Sorter.sort(this, comparator, desc);
    }
}
