package cat.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**Generic sorter.The following sort algrithms are included:quick sort(default above 20 items),insertion sort(under 20 items),selection sort,randomSort,sort.
 * implemented by Collections.sort and Arrays.sort are called via sort methods.**/
public class Sorter
{
	/**
	 * Median-of-three partition over the inclusive range pStart..pEnd. After the three compares
	 * elements[fst] <= elements[mid] <= elements[last], so both ends already sit on the correct
	 * side of the pivot.
	 */
	private static void quickSortBak(Object[] elements,int pStart,int pEnd,Comparator comp)
	{
		if(pStart>=pEnd)
			return;
		int fst=pStart,mid=(pStart+pEnd)/2,last=pEnd;
		int pivotIndex;
		Object pivot;
		if(comp.compare(elements[fst],elements[mid])>0)
			MiscUtil.swap(elements,fst,mid);
		if(comp.compare(elements[mid],elements[last])>0)
		{
			MiscUtil.swap(elements,last,mid);
			if(comp.compare(elements[fst],elements[mid])>0)
				MiscUtil.swap(elements,fst,mid);
		}
		// The two ends are ordered by the median step, so scanning starts one inside each end;
		// three or fewer items are fully sorted at this point.
		fst++;
		last--;
		if(fst>=last)
			return;
		pivotIndex=mid;
		pivot=elements[pivotIndex];
		while(true)
		{
			while(last>=fst&&comp.compare(elements[last],pivot)>0)
				last--;
			while(fst<last&&comp.compare(elements[fst],pivot)<=0)
				fst++;
			if(fst<last)
				MiscUtil.swap(elements,fst,last);
			else
			{
				// The left call includes index fst itself, so the two recursive ranges overlap by
				// one element rather than excluding a pivot slot.
				quickSortBak(elements,pStart,fst,comp);
				fst++;
				quickSortBak(elements,fst,pEnd,comp);
				return;	
			}
		}
	}
	/**
	 * List form of the array routine above, with the same median-of-three steps and overlapping
	 * recursive ranges; index access costs follow the list implementation.
	 */
	private static void quickSortBak(List elements,int pStart,int pEnd,Comparator comp)
	{
		if(pStart>=pEnd)
			return;
		int fst=pStart,mid=(pStart+pEnd)/2,last=pEnd;
		int pivotIndex;
		Object pivot;
		if(comp.compare(elements.get(fst),elements.get(mid))>0)
			MiscUtil.swap(elements,fst,mid);
		if(comp.compare(elements.get(mid),elements.get(last))>0)
		{
			MiscUtil.swap(elements,last,mid);
			if(comp.compare(elements.get(fst),elements.get(mid))>0)
				MiscUtil.swap(elements,fst,mid);
		}
		fst++;
		last--;
		if(fst>=last)
			return;
		pivotIndex=mid;
		pivot=elements.get(pivotIndex);
		while(true)
		{
			while(last>=fst&&comp.compare(elements.get(last),pivot)>0)
				last--;
			while(fst<last&&comp.compare(elements.get(fst),pivot)<=0)
				fst++;
			if(fst<last)
				MiscUtil.swap(elements,fst,last);
			else
			{
				quickSortBak(elements,pStart,fst,comp);
				fst++;
				quickSortBak(elements,fst,pEnd,comp);
				return;	
			}
		}
	}

	/**quick sort an object array between indices start and end using given comparator.
	 * @param a the object array to be sorted.
	 * @param start the start index of an array(inclusive).
	 * @param end the end index of an array(inclusive).
	 * @param comp the comparator to determine the order.
	 * @param desc the direction of the sorting algrithm.**/
	public static void quickSort(Object[] a,int start,int end,Comparator comp,boolean desc)
	{
		// Ranges are inclusive, so start == end is a single item and an empty array (end = -1)
		// also returns here.
		if (start >= end)
			return;

		// Spans of under 20 steps (for example 0..19 is 20 items) are handed to insertion sort,
		// which avoids recursion overhead on small ranges.
		if (end - start < 20)
		{
			insertionSort(a,start,end,comp,desc);
			return;
		}

		// The middle element is moved to the front and is the pivot, so already ordered input
		// splits in halves.
		MiscUtil.swap(a,start,(start+end)>>>1);
		Object pivot=a[start];

		// Invariant: a[start+1..left] holds items strictly before the pivot in the requested
		// direction, and a[left+1..right-1] holds the rest.
		int left=start, right=start+1;

		while (right<=end)
		{
			if (desc ? comp.compare(a[right],pivot)>0 : comp.compare(a[right],pivot)<0)
			{
				left++;
				MiscUtil.swap(a,left,right);
			}
	
			right++;
		}

		// Moves the pivot between the two regions so that index left is final and both recursive
		// calls can exclude it.
		MiscUtil.swap(a,start,left);

		quickSort(a,start,left-1,comp,desc);
		quickSort(a,left+1,end,comp,desc);
	}
	/**
	 * List form of quickSort; the comparator is called once per element and its result is reused
	 * for both directions.
	 */
	public static void quickSort(List a,int start,int end,Comparator comp,boolean desc)
	{
		if (start >= end)
			return;

		if (end - start < 20)
		{
			insertionSort(a,start,end,comp,desc);
			return;
		}

		MiscUtil.swap(a,start,(start+end)>>>1);
		Object pivot = a.get(start);

		int left=start, right=start+1;
		int diff;
		while (right<=end)
		{
			diff = comp.compare(a.get(right),pivot);
			
			if (desc ? diff>0 : diff<0)
			{
				left++;
				MiscUtil.swap(a,left,right);
			}
	
			right++;
		}

		MiscUtil.swap(a,start,left);

		quickSort(a,start,left-1,comp,desc);
		quickSort(a,left+1,end,comp,desc);
	}
	public static void quickSort(Object[] a,Comparator comp,boolean desc)
	{
		quickSort(a,0,a.length-1,comp,desc);
	}
	public static void quickSort(Object[] a,Comparator comp)
	{
		quickSort(a,comp,false);
	}
	public static void quickSort(List a,Comparator comp,boolean desc)
	{
		quickSort(a,0,a.size()-1,comp,desc);
	}
	public static void quickSort(List a,Comparator comp)
	{
		quickSort(a,comp,false);
	}
	/**insertion sort an object array between indices start and end using given comparator.
	 * @param a the object array to be sorted.
	 * @param start the start index of an array(inclusive).
	 * @param end the end index of an array(inclusive).
	 * @param comp the comparator to determine the order.
	 * @param desc the direction of the sorting algrithm.**/
	public static void insertionSort(Object[] a,int start,int end,Comparator comp,boolean desc)
	{
		int i,j;
		Object value;

		for (i=start+1;i<=end;i++)
		{
			value=a[i];

			// Equal items are shifted past value as well, so insertion goes before earlier equal
			// items and equal elements are not kept in their original order.
			for (j=i-1;j>=start&&(desc ? comp.compare(a[j],value)<=0 : comp.compare(a[j],value)>=0);j--)
				a[j+1]=a[j];

			a[j+1]=value;
		}
	}
	public static void insertionSort(List a,int start,int end,Comparator comp,boolean desc)
	{
		int i,j;
		Object value;
		int diff;
		for (i=start+1;i<=end;i++)
		{
			value=a.get(i);

			// Equal items do not break the loop, so they are shifted past value, matching the
			// array version.
			for (j=i-1;j>=start;j--)
			{
				diff = comp.compare(a.get(j), value);
				if (desc ? diff>0 : diff<0)
				{
					break;
				}
				else
				{
					a.set(j+1, a.get(j));
				}
			}

			a.set(j+1, value);
		}
	}
	public static void insertionSort(Object[] a,Comparator comp,boolean desc)
	{
		insertionSort(a,0,a.length-1,comp,desc);
	}
	public static void insertionSort(Object[] a,Comparator comp)
	{
		insertionSort(a,comp,false);
	}
	public static void insertionSort(List a,Comparator comp,boolean desc)
	{
		insertionSort(a,0,a.size()-1,comp,desc);
	}
	public static void insertionSort(List a,Comparator comp)
	{
		insertionSort(a,0,a.size()-1,comp,false);
	}

	public static void selectionSort(Object[] a,Comparator comp,boolean desc)
	{
		int length=a.length;

		if (length<2)
			return;

		int i,j,min;
		for(i=0;i<length-1;i++)
		{
			min=i;
			for(j=i+1;j<length;j++)
			{
				// The comparison is strict, so among equal items the first one found stays
				// selected.
				if (desc ? comp.compare(a[j],a[min])>0 : comp.compare(a[j],a[min])<0)
					min=j;
			}
			if(min!=i)
				MiscUtil.swap(a,min,i);
		}
	}
	public static void selectionSort(List a,Comparator comp,boolean desc)
	{
		int length=a.size();

		if (length<2)
			return;

		int i,j,min;
		for(i=0;i<length-1;i++)
		{
			min=i;
			for(j=i+1;j<length;j++)
			{
				if (desc ? comp.compare(a.get(j),a.get(min))>0 : comp.compare(a.get(j),a.get(min))<0)
					min=j;
			}
			if(min!=i)
				MiscUtil.swap(a,min,i);
		}
	}

	public static void selectSort(Object[] a,Comparator comp)
	{
		selectionSort(a,comp,false);
	}
	public static void selectSort(List a,Comparator comp)
	{
		selectionSort(a,comp,false);
	}

	/**sort a list with simple comparator in ascending order.
	 * @param list list to be sorted.**/
	public static void sort(List list)
	{
		sort(list,false);
	}
	public static void sort(List list,boolean desc)
	{
		sort(list,new SimpleComparator(),desc);
	}
	public static void sort(List list,Comparator comp)
	{
		sort(list,comp,false);
	}	
	/**
	 * The stable sort keeps equal items in order, but reversing afterwards also reverses the
	 * order of equal items in descending mode. It sorts a copy and writes it back, as
	 * Collections.sort would; Collections.sort itself calls List.sort, which HandyList overrides
	 * with a call back here.
	 */
	public static void sort(List list,Comparator comp,boolean desc)
	{
		Object[] a=list.toArray();
		Arrays.sort(a,comp);
		java.util.ListIterator it=list.listIterator();
		for(int i=0;i<a.length;i++){ it.next(); it.set(a[i]); }
		
		if(desc)
			MiscUtil.reverse(list);
	}
	/**
	 * Spans over 100 steps use quickSort, which itself switches to insertion sort below 20. Both
	 * bounds are inclusive.
	 */
	public static void sort(List list,int from,int to,Comparator comp,boolean desc)
	{
		if((to-from)>100)
			quickSort(list,from,to,comp,desc);
		else
			insertionSort(list,from,to,comp,desc);
	}
	public static void sort(Object[] os)
	{
		sort(os,false);
	}
	public static void sort(Object[] os,boolean desc)
	{
		sort(os,new SimpleComparator(),desc);
	}
	public static void sort(Object[] os,Comparator comp)
	{
		sort(os,comp,false);
	}	
	/**
	 * The array version follows the same rule: a stable Arrays.sort, then a reverse for descending
	 * order.
	 */
	public static void sort(Object[] os,Comparator comp,boolean desc)
	{
		Arrays.sort(os,comp);
		
		if(desc)
			MiscUtil.reverse(os);
	}
	public static void sort(Object[] os,int from,int to,Comparator comp,boolean desc)
	{
		if((to-from)>100)
			quickSort(os,from,to,comp,desc);
		else
			insertionSort(os,from,to,comp,desc);
	}
	
	public static void randomSort(List list)
	{
		int ln=list.size();
		
		if(ln<=1)
			return;
		
		// The seed mixes the clock with the list's hash, so two calls in the same millisecond on
		// lists with different content get different sequences.
		Random rd=new Random(System.currentTimeMillis()^list.hashCode());
		int index;
		
		// Each position is swapped with a random index in 0..ln-1, which gives a non-uniform
		// permutation. The second pass adds ln further random pair swaps.
		for(int i=0;i<ln;i++)
		{
			index=rd.nextInt(ln);
			
			if(i!=index)
				MiscUtil.swap(list,i,index);
		}
		
		int indx,indy;
		
		for(int i=0;i<ln;i++)
		{
			indx=rd.nextInt(ln);
			indy=rd.nextInt(ln);
			
			if(indx!=indy)
				MiscUtil.swap(list,indx,indy);
		}
	}
	public static void randomSort(Object[] os)
	{
		int ln=os.length;
		
		if(ln<=1)
			return;
		
		// The array's identity hash is used here, not a hash of its content.
		Random rd=new Random(System.currentTimeMillis()^os.hashCode());
		int index;
		
		for(int i=0;i<ln;i++)
		{
			index=rd.nextInt(ln);
			
			if(i!=index)
				MiscUtil.swap(os,i,index);
		}
		
		int indx,indy;
		
		for(int i=0;i<ln;i++)
		{
			indx=rd.nextInt(ln);
			indy=rd.nextInt(ln);
			
			if(indx!=indy)
				MiscUtil.swap(os,indx,indy);
		}
	}
	
	public static class SimpleComparator implements Comparator
	{
		/**
		 * Holds the sign, either 1 or -1, that multiplies the result of Type.objectCompares.
		 */
		private int desc;
		
		public SimpleComparator()
		{
			this(false);
		}
		
		public SimpleComparator(boolean desc)
		{
			this.desc=desc?-1:1;
		}

		public int compare(Object x,Object y)
		{
			return desc*cat.types.Type.objectCompares(x,y);
		}
	}

	public static class RandomComparator implements Comparator
	{
		private Random rd=new Random(System.currentTimeMillis()^this.hashCode());
		private Map keys=new IdentityHashMap();
		
		public int compare(Object x,Object y)
		{
			// Each object draws one random key when first met, so repeated comparisons agree and
			// library sorts shuffle without breaking the comparator contract.
			if(!keys.containsKey(x)) keys.put(x,Integer.valueOf(rd.nextInt()));
			if(!keys.containsKey(y)) keys.put(y,Integer.valueOf(rd.nextInt()));
			return ((Integer)keys.get(x)).compareTo((Integer)keys.get(y));
		}
	}

	public static Comparator getSimpleComparator()
	{
		return new SimpleComparator();
	}

	public static Comparator getSimpleComparator(boolean desc)
	{
		return new SimpleComparator(desc);
	}

	public static Comparator getRandomComparator()
	{
		return new RandomComparator();
	}
}
