/*
 * Orders maps numerically by the value under key, converted with Type.getDouble using 0 as the
 * default; values 2 and 10 put 2 first ascending and 10 first when desc is true, unlike a string
 * comparison.
 */
package cat.util;

import cat.types.Type;

import java.util.Comparator;
import java.util.Map;

public class MapValueComparator implements Comparator {

	boolean desc=false;
	String key;
	public MapValueComparator(String key, boolean desc){
		this.key=key;
		this.desc=desc;
	}
    
    public int compare(Object o1, Object o2) {
        double a=Type.getDouble(((Map)o1).get(key), 0d);
        double b=Type.getDouble(((Map)o2).get(key), 0d);
        if(desc){
        	if (a > b) 
	            return -1; 
	        else if (a < b) 
	            return 1; 
	        else 
	            return 0; 
        }else{
	        if (a > b) 
	            return 1; 
	        else if (a < b) 
	            return -1; 
	        else 
	            return 0; 
        }
    }
}
