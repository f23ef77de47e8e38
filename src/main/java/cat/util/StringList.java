/*
 * Holds strings and converts between one text and its elements, using a separator that setText,
 * addText, getText and slice all read. The add, addFirst, addLast and set overrides route each
 * value through checkString, so non-string values are stored as their toString form. The
 * case-insensitive search, count, remove and retain methods treat a null element as matching only
 * null, and otherwise use equalsIgnoreCase. Constructors that take a separator set it before
 * loading any text or items.
 */
package cat.util;

import cat.types.Type;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**Additional strings handling list.
 * This class can parse a text to list and vice versa.
 * The separator can be set as other characters or set to empty string,in which case the text is not split.
 * The default separator is \r\n.**/
public class StringList extends cat.util.HandyList
{
	/**
	 * Never null once setSeparator has run; an empty separator means text is stored as one element
	 * rather than split.
	 */
	private String sep="\r\n";
	
	public StringList()
	{

	}
	
	public StringList(String sep)
	{
		setSeparator(sep);
	}
	
	public StringList(String text,String sep)
	{
		// The separator must be in place before setText, or the text would be split on the default
		// CRLF.
		setSeparator(sep);
		setText(text);
	}

	public StringList(Collection col)
	{
		setAll(col);
	}

	public StringList(Collection col,String sep)
	{
		setSeparator(sep);
		setAll(col);
	}

	public StringList(Object[] array)
	{
		setAll(array);
	}

	public StringList(Object[] array,String sep)
	{
		setSeparator(sep);
		setAll(array);
	}

	public void setSeparator(String o)
	{
		// Turning null into an empty string lets the other methods call sep.length() without a
		// null check.
		sep=(o==null)?"":o;
	}
	
	public String getSeparator()
	{
		return sep;
	}

	public void addText(String text)
	{
		if(text!=null)
		{
			// With an empty separator the whole text becomes a single element.
			if(sep.length()>0)
				addAll(Strings.splitString(text,sep));
			else
				add(text);
		}
	}

	public void addText(int index,String text)
	{
		if(text!=null)
		{
			if(sep.length()>0)
				addAll(index,Strings.splitString(text,sep));
			else
				add(index,text);
		}
	}

	public void setText(String text)
	{
		// A null or empty text leaves the current contents untouched rather than clearing the
		// list.
		if(text!=null&&text.length()>0)
		{
			if(sep.length()>0)
				setAll(Strings.splitString(text,sep));
			else
				setAll(new String[]{text});
		}
	}

	public String getText()
	{
		return Strings.join(this,sep);
	}

	public String getString(int index)
	{
		return (String)get(index);
	}

	public String getFirstString()
	{
		return (String)getFirst();
	}

	public String getLastString()
	{
		return (String)getLast();
	}

	public String removeString(int index)
	{
		return (String)remove(index);
	}

	public String removeFirstString()
	{
		return (String)removeFirst();
	}

	public String removeLastString()
	{
		return (String)removeLast();
	}
	
	public String setString(int index,Object o)
	{
		return (String)set(index,o);
	}

	public int indexOfIgnoreCase(String obj)
	{
		int index=0;
		
		// Returns the first matching position, or -1 if there is none.
		for(String elem:(Iterable<String>)this)
		{
			if(elem==null?obj==null:elem.equalsIgnoreCase(obj))
				return index;
			
			index++;
		}
		
		return -1;
	}

	public int lastIndexOfIgnoreCase(String obj)
	{
		// Walks from the last index down, so the match nearest the end is the one returned.
		int count=size()-1;
		String elem;
		
		while(count>=0)
		{
			elem=getString(count);

			if(elem==null?obj==null:elem.equalsIgnoreCase(obj))
				return count;

			count-=1;
		}

		return -1;
	}

	public boolean removeIgnoreCase(String os)
	{
		Iterator it=this.iterator();
		String elem;

		while(it.hasNext())
		{
			elem=(String)it.next();
	
			// Only the first matching element is removed, after which the method returns.
			if(elem==null?os==null:elem.equalsIgnoreCase(os))
			{
				it.remove();
				return true;
			}
		}
			
		return false;
	}

	public boolean removeAllIgnoreCase(Collection col)
	{
	    Iterator it=iterator();
	    boolean isModified=false;
	    String elem;
	    Iterator ct;
	    Object o;
	    
	    while(it.hasNext())
	    {
	    	elem=(String)it.next();
	    	
	    	// A null element is removed only when the collection contains null. A non-null element
	    	// is compared only with the collection's String members, ignoring case.
	    	if(elem==null)
	    	{
	    		if(col.contains(elem))
		    	{
		    		it.remove();
		    		isModified=true;
		    	}
	    		
	    		continue;
	    	}
	    	
	    	ct=col.iterator();

		    while(ct.hasNext())
		    {
		    	o=ct.next();

		    	if(cat.types.Type.isString(o)&&elem.equalsIgnoreCase((String)o))
		    	{
		    		it.remove();
		    		isModified=true;
		    		break;
		    	}
		    }
	    }
	    
	    return isModified;
	}
	
	public boolean removeAllIgnoreCase(Object[] os)
	{
		return removeAllIgnoreCase(Type.arrayToList(os));
	}

	public boolean removeAllElementIgnoreCase(String os)
	{
		// Wrapping the single string in a list removes every case-insensitive match, and every
		// null when os is null.
		LinkedList list=new LinkedList();
		list.add(os);
		return removeAllIgnoreCase(list);
	}

	/**
	 * Each collection entry removes at most one element. For the list [a, A, a] and the collection
	 * [a], the count is 1 and the list becomes [A, a]. Entries that are not strings are removed by
	 * exact equality.
	 */
	public int removeElementsIgnoreCase(Collection col)
	{
		Iterator cs=col.iterator();
		Object o;
		int amount=0;

		while(cs.hasNext())
		{
			o=cs.next();
			
			if(cat.types.Type.isString(o))
			{
				if(removeIgnoreCase((String)o))
					amount+=1;
			}
			else
			{
				if(remove(o))
					amount+=1;
			}
		}

		return amount;
	}
	
	public int removeElementsIgnoreCase(Object[] os)
	{
		return removeElementsIgnoreCase(Type.arrayToList(os));
	}

	public int countElementIgnoreCase(String o)
	{
		return countElementIgnoreCase(o,0,size());
	}
	
	/**count the occurrences of the string,ignoring case,from specified start index to the end of this list.
	 * @param o the element to be counted.
	 * @param startFrom the start index(inclusive) for counting.
	 * @return the number of occurrences.**/
	public int countElementIgnoreCase(String o,int startFrom)
	{
		return countElementIgnoreCase(o,startFrom,size());
	}

	/**count the occurrences of the string,ignoring case,before specified end index from specified start index in this list.
	 * @param o the element to be counted.
	 * @param start the start index(inclusive) for counting.
	 * @param end the end index(exclusive) for counting.
	 * @return the number of occurrences.**/
	public int countElementIgnoreCase(String o,int start,int end)
	{
		// listIterator checks start; end is checked next, and the half-open range [start, end) is
		// counted. For the list [x, X, y], o = "x", start 1 and end 3, the result is 1.
		ListIterator iter=listIterator(start);
	
		if(end<0||end>size())
			throw new IndexOutOfBoundsException("Index: "+end+", Size: "+size());
	
		int count=0;
		String elem;
	
		while(iter.nextIndex()<end)
		{
			elem=(String)iter.next();
	
			if(elem==null?o==null:elem.equalsIgnoreCase(o))
				count+=1;
		}

		return count;
	}

	public boolean containsIgnoreCase(String obj)
	{
		String elem;

		for(Iterator it=this.iterator();it.hasNext();) 
		{
			elem=(String)it.next();
			
            if(elem==null?obj==null:elem.equalsIgnoreCase(obj)) 
                return true;
        }

        return false;
	}

	public boolean containsAllIgnoreCase(Collection col)
	{
		Iterator it=col.iterator();

		while(it.hasNext())
		{
	    	// Each member of col is cast to String, so any member that is neither a String nor
	    	// null throws ClassCastException.
	    	if(!containsIgnoreCase((String)it.next()))
		    	return false;
	    }
	    
	    return true;
	}

	public boolean containsAllIgnoreCase(Object[] os)
	{
		return containsAllIgnoreCase(Type.arrayToList(os));
	}

	public boolean retainAllIgnoreCase(Collection col)
	{
	    Iterator it=iterator();
	    String elem;
	    boolean isModified=false,isIgnored;
	    Iterator ct;
	    Object o;

	    while(it.hasNext())
	    {
	    	elem=(String)it.next();
    	
	    	if(elem==null)
	    	{
	    		// A null element stays only if the collection contains null.
	    		if(col.contains(elem))
		    		isIgnored=true;
		    	else
		    		isIgnored=false;
	    		
		    	if(!isIgnored)
		    	{
		    		it.remove();
		    		isModified=true;
		    	}
	    		
	    		continue;
	    	}

	    	ct=col.iterator();
	    	isIgnored=false;

	    	while(ct.hasNext())
	    	{
	    		o=ct.next();

	    		// The loop keeps scanning after a match; this changes only the number of
	    		// comparisons, not the result.
	    		if(cat.types.Type.isString(o)&&elem.equalsIgnoreCase((String)o))
	    			isIgnored=true;
	    	}

	    	if(!isIgnored)
	    	{
	    		it.remove();
	    		isModified=true;
	    	}
	    }
	    
	    return isModified;
	}

	public boolean retainAllIgnoreCase(Object[] os)
	{
		return retainAllIgnoreCase(Type.arrayToList(os));
	}
	
	public void trim()
	{
		ListIterator it=listIterator();
		String elem;
		
		while(it.hasNext())
		{
			elem=(String)it.next();
			
			// Null elements are left as they are, and empty strings are skipped because trimming
			// would not change them.
			if(elem!=null&&elem.length()>0)
				it.set(elem.trim());
		}
	}
	
	public void nullToEmpty()
	{
		ListIterator it=listIterator();
		
		while(it.hasNext())
		{
			if(it.next()==null)
				it.set("");
		}
	}
	
	public void removeEmpty()
	{
		Iterator it=iterator();
		String elem;
		
		while(it.hasNext())
		{
			elem=(String)it.next();
			
			if(elem==null||elem.length()==0)
				it.remove();
		}
	}

	public String[] toStringArray()
	{
		String[] os=new String[size()];
		// The array is sized to the list, so toArray fills it in place and the same array is
		// returned.
		toArray(os);
		return os;
	}

	public HandyList slice(int start,int endBefore)
	{
		// The slice keeps this list's separator, and its elements are loaded into a new StringList
		// through the collection constructor.
		return new StringList(subList(start,endBefore),sep);
	}
	
	public String toString()
	{
		return getText();
	}
	
	public void add(int index,Object o)
	{
		super.add(index,checkString(o));
	}

	public boolean add(Object o)
	{
		return super.add(checkString(o));
	}

	public void addFirst(Object o)
	{
		super.addFirst(checkString(o));
	}

	public void addLast(Object o)
	{
		super.addLast(checkString(o));
	}

	public Object set(int index,Object o)
	{
		return super.set(index,checkString(o));
	}

	private static Object checkString(Object o)
	{
		// null is kept as null and Strings are stored unchanged; any other object is stored as its
		// toString, so an Integer 5 becomes "5".
		if(o==null)
			return o;
		
		if(o instanceof String)
			return o;
		
		return o.toString();
	}
}
