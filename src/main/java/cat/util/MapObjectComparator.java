package cat.util;

import cat.types.Type;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by the value under key: ascending when desc is false, descending when desc is true.
 */
public class MapObjectComparator implements Comparator {

	boolean desc=false;
	String key;
	public MapObjectComparator(String key, boolean desc){
		this.key=key;
		this.desc=desc;
	}
    
    public int compare(Object o1, Object o2) {
        Object a = ((Map)o1).get(key);
        Object b = ((Map)o2).get(key);
        if(desc)
        	return Type.objectCompares(b, a);
        else
        	return Type.objectCompares(a, b);               
    }
}
