/*
 * Keeps named values in a Properties table, plus an id and a name that toString joins. Setters for
 * primitives box the value and store it through the Object setter. Typed getters pass the stored
 * object and a caller default to the matching Type converter.
 */
package cat.util;

import cat.types.Type;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

public class Entity {
   /**
    * Properties is a Hashtable, so a null name or value makes put or get throw
    * NullPointerException.
    */
   private Properties props = new Properties();
   /**
    * The id is the hex form of hashCode() at construction. The name is the runtime class name, so
    * a subclass shows as its own class.
    */
   private String id = Integer.toHexString(hashCode()), name = getClass().getName();

   public final void setProperty(String name,Object val) {
     props.put(name,val);
   }
   public final void setProperty(String name,int val) {
     setProperty(name,new Integer(val));
   }
   public final void setProperty(String name,long val) {
     setProperty(name,new Long(val));
   }
   public final void setProperty(String name,float val) {
     setProperty(name,new Float(val));
   }
   public final void setProperty(String name,double val) {
     setProperty(name,new Double(val));
   }
   public final boolean hasProperty(String name) {
     return props.containsKey(name);
   }
   public final void removeProperty(String name) {
     props.remove(name);
   }
   public final Object getProperty(String name) {
     return props.get(name);
   }
   public final String getProperty(String name,String dstring) {
     return Type.getString(getProperty(name),dstring);
   }
   
   public final Date getProperty(String name,Date ddate) {
      return Type.getDate(getProperty(name),ddate);
   }
   /**
    * Overloads are chosen by the default's static type: getProperty(n, 0) goes to getInt, while 0L
    * goes to getLong.
    */
   public final int getProperty(String name,int dval) {
     return Type.getInt(getProperty(name),dval);
   }
   public final long getProperty(String name,long dval) {
     return Type.getLong(getProperty(name),dval);
   }
   public final float getProperty(String name,float dval) {
     return Type.getFloat(getProperty(name),dval);
   }
   public final double getProperty(String name,double dval) {
     return Type.getDouble(getProperty(name),dval);
   }
   public final Enumeration getPropertyNames() {
     return props.propertyNames();
   }
   public final void clearProperties() {
     props.clear();
   }
   /**
    * Returns the live table, not a copy, so changes made through it show up in every accessor.
    */
   public final Properties getProperties() {
     return props;
   }
   public String getId() { return id; }
   /**
    * A null id is stored as an empty string, so toString never prints "null".
    */
   protected void setId(String id) { this.id = id == null?"":id; }
   public String getName() { return name; }
   protected void setName(String name) { this.name = name == null?"":name; }
   public String toString() {
     return getName() + "@" + getId();
   }
}
