/*
 * Forwards every map operation to an inner map m when one is set and to the inherited Mapping
 * storage otherwise, with an optional defaults map consulted only by get; writes never reach
 * defaults.
 */
package cat.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class MapWrapper extends Mapping 
{
	protected Map defaults = null;
	protected Map m = null;
	
	public MapWrapper ()
	{
		super ();
	}
	
	public MapWrapper (Map map)
	{
		setInnerMap (map);
	}
	
	public MapWrapper (Map map, Map defaults)
	{
		setInnerMap (map);
		setDefaults (defaults);
	}
	
	public Map getMap () {
		return m;
	}
	
	public Map getInnerMap () {
		return m;
	}
	
	public Map getDefaults () {
		return defaults;
	}
	
	/**
	 * Switching maps copies no entries; setting null sends later calls back to the inherited
	 * storage.
	 */
	public void setInnerMap (Map map) {
		this.m = map;
	}
	
	public void setDefaults (Map defaults) {
		this.defaults = defaults;
	}
	
	
	public Object put (Object name,Object value)
	{
		if (m != null) return m.put (name, value);
		return super.put (name, value);
	}

	public void putAll (Map im) {
		if (m != null) m.putAll (im);
		else super.putAll (im);
	}
	
	/**
	 * The key is tested with containsKey first, so a key stored with a null value returns null
	 * rather than the default; defaults answer only for keys absent from the active storage.
	 */
	public Object get (Object name) {
		if (m != null) {
			if (m.containsKey (name))
				return m.get (name);
			else if (defaults != null)
				return defaults.get (name);
			return null;
		}
		else
		{
			if (super.containsKey(name))
				return super.get(name);
			else if (defaults != null)
				return defaults.get(name);
			return null;
		}
	}
	
	public Object remove (Object key)
	{
		if (m != null) return m.remove (key);
		return super.remove (key);
	}

	public Set entrySet ()
	{
		if (m != null) return m.entrySet ();
		return super.entrySet ();
	}
	
	public Set keySet () 
	{
		if (m != null) return m.keySet ();
		return super.keySet ();
	}
	
	public Collection values ()
	{
		if (m != null) return m.values ();
		return super.values ();
	}

	public int size ()
	{
		if (m != null) return m.size ();
		return super.size ();
	}
	
	/**
	 * containsKey, size, keySet and the other views ignore defaults, so a key that get can answer
	 * may still be reported absent here.
	 */
	public boolean containsKey (Object name)
	{
		if (m != null) return m.containsKey (name);
		return super.containsKey (name);
	}

	public boolean containsValue (Object value)
	{
		if (m != null) return m.containsValue (value);
		return super.containsValue (value);
	}
	
	public boolean isEmpty ()
	{
		if (m != null) return m.isEmpty ();
		return super.isEmpty ();
	}
	
	public void clear ()
	{
		if (m != null) m.clear ();
		else super.clear ();
	}
}
