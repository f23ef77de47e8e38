/*
 * Stores values under separator-delimited path keys as a tree of nested Hashtables, so both "a"
 * and "a/b" can hold a value. Each node is a two-slot Object array: slot 0 holds the node's value
 * and slot 1 its child map, which is created only when a deeper key is first set. Every public
 * method hands the key to a static recursive helper. The helper splits the key at the first
 * separator, looks up the head in the current map and recurses into that child map with the rest.
 */
package cat.util;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class Tree { //树形字符串数据
	private Map dbase=new Hashtable();
	private String sep="/";
	/**
	 * Setting null never creates nodes: on a missing path it returns early. On an existing leaf it
	 * clears slot 0 but keeps the node and its children, so exists still reports true.
	 */
	private static void set(Map dbase,String sep,String key,Object v){
		int i=key.indexOf(sep);
		if(i==-1){
			Object a[]=(Object[])dbase.get(key);
			if(a==null){
				if(v==null) return;
				a=new Object[2];
				a[0]=v;
				dbase.put(key,a);
			}else a[0]=v; //覆盖老数据
		}else{
			String ck=key.substring(0,i);
			// For "a/b/c" with separator "/", ck is "a" and ek is "b/c"; a longer separator such
			// as "::" is skipped over in full.
			String ek=key.substring(i+sep.length());
			Object a[]=(Object[])dbase.get(ck);
			if(a==null){
				if(v==null) return;
				a=new Object[2];
				a[1]=new Hashtable();
				dbase.put(ck,a);
			}else{
				if(a[1]==null){
					if(v==null) return;
					a[1]=new Hashtable();
				}
			}
			Map cdba=(Map)a[1];
			set(cdba,sep,ek,v);
		}
	}
	private static Object get(Map dbase,String sep,String key){
		int i=key.indexOf(sep);
		if(i==-1) {
			Object a[]=(Object[])dbase.get(key);
			if(a!=null) return a[0];
			else return null;
		}else{
			String ck=key.substring(0,i);
			String ek=key.substring(i+sep.length());
			Object a[]=(Object[])dbase.get(ck);
			if(a==null||a[1]==null) return null;
			Map cdba=(Map)a[1];
			return get(cdba,sep,ek);
		}
	}
	private static void remove(Map dbase,String sep,String key){
		int i=key.indexOf(sep);
		// Removing a node drops its whole entry, so every key below it disappears too; a missing
		// path is ignored.
		if(i==-1) dbase.remove(key);
		else{
			String ck=key.substring(0,i);
			String ek=key.substring(i+sep.length());
			Object a[]=(Object[])dbase.get(ck);
			if(a==null||a[1]==null) return;
			Map cdba=(Map)a[1];
			remove(cdba,sep,ek);
		}
	}
	private static boolean hasChildren(Map dbase,String sep,String key){
		int i=key.indexOf(sep);
		if(i==-1) {
			Object a[]=(Object[])dbase.get(key);
			if(a!=null&&a[1]!=null) return true;
			else return false;
		}else{
			String ck=key.substring(0,i);
			String ek=key.substring(i+sep.length());
			Object a[]=(Object[])dbase.get(ck);
			if(a==null||a[1]==null) return false;
			Map cdba=(Map)a[1];
			return hasChildren(cdba,sep,ek);
		}
	}
	private static boolean exists(Map dbase,String sep,String key){
		int i=key.indexOf(sep);
		// True whenever the node exists, even if its value was set to null.
		if(i==-1) return (Object[])dbase.get(key)!=null;
		else{
			String ck=key.substring(0,i);
			String ek=key.substring(i+sep.length());
			Object a[]=(Object[])dbase.get(ck);
			if(a==null||a[1]==null) return false;
			Map cdba=(Map)a[1];
			return exists(cdba,sep,ek);
		}
	}
	private static Set childrenNames(Map dbase,String sep,String key){
		int i=key.indexOf(sep);
		if(i==-1) {
			Object a[]=(Object[])dbase.get(key);
			// Returns the child map's live key set, so later set or remove calls show through it;
			// null means there is no such node or it has no children.
			if(a!=null&&a[1]!=null) return ((Map)a[1]).keySet();
			else return null;
		}else{
			String ck=key.substring(0,i);
			String ek=key.substring(i+sep.length());
			Object a[]=(Object[])dbase.get(ck);
			if(a==null||a[1]==null) return null;
			Map cdba=(Map)a[1];
			return childrenNames(cdba,sep,ek);
		}
	}



	public Tree(){
	}
	public Tree(String sep){
		setSeparator(sep);
	}
	public void setSeparator(String sep){
		if(sep==null) throw new NullPointerException();
		// An empty separator is refused because indexOf("") is 0 for every key, which would split
		// off an empty head on every recursion without end.
		if(sep.length()==0) throw new IllegalArgumentException();
		this.sep=sep;
	}
	public String getSeparator(){ return sep; }

	public void set(String key,Object v){
		set(dbase,sep,key,v);
	}
	public Object get(String key){
		return get(dbase,sep,key);
	}
	public void remove(String key){
		remove(dbase,sep,key);
	}
	public boolean hasChildren(String key){
		return hasChildren(dbase,sep,key);
	}
	public boolean exists(String key){
		return exists(dbase,sep,key);
	}
	public Set childrenNames(String key){
		return childrenNames(dbase,sep,key);
	}
}
