/*
 * Holds configuration as string key/value pairs in a Properties object filled from a file, a map
 * or setters, and writes them back to a file. Getters fall back to a default, ints going through
 * Type.getInt.
 */
package cat.util;

import cat.types.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;


public class IniConfig  
{
    private Properties prop = null;

    public IniConfig ()
    {
        prop = new Properties ();
    }

    public IniConfig (File inifile) throws IOException
    {
        prop = new Properties ();
        load (inifile);
    }

    public IniConfig (Map config)
    {
        prop = new Properties ();
        prop.putAll (config);
    }

    public IniConfig (String filename) throws IOException
    {
        this (new File (filename));
    }
    /**
     * Properties.load adds to the entries already held rather than replacing them; the finally
     * block closes the stream even when reading fails.
     */
    public synchronized void load (File inifile) throws IOException
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream (inifile);
            prop.load (fis);
        }
        finally
        {
        	if(fis!=null) fis.close();
        }
    }
    public synchronized void save (File inifile) throws IOException
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream (inifile);
            prop.store (fos, "Modified by IniConfig");
        }
        finally
        {
        	if(fos!=null) fos.close();
        }
    }

    public Properties getProperties ()
    {
        return prop;
    }

    /**
     * The array is sized from size() and filled by toArray, so every key must be a String, as keys
     * from files and setters are.
     */
    public String [] ConfigNames ()
    {
        String [] keys = new String [prop.size ()];
        prop.keySet ().toArray (keys);
        return keys;
    }

    public void clear ()
    {
        prop.clear ();
    }
    
    public String getConfigString (String key)
    {
        return getConfigString (key, "");
    }
    
    /**
     * getProperty returns the default both when the key is absent and when its value is not a
     * String.
     */
    public String getConfigString (String key, String defaultvalue)
    {
        String value = prop.getProperty (key, defaultvalue);
        return value;
    }
    public void setConfigString (String key, String value)
    {
        prop.setProperty (key,value);
    }

    public int getConfigInt (String key)
    {
        return getConfigInt (key, 0);
    }

    /**
     * The raw string, null for an absent key, goes to Type.getInt with the default.
     */
    public int getConfigInt (String key, int defaultvalue)
    {
        int value;
        value = Type.getInt (prop.getProperty (key), defaultvalue);
        return value;
    }

    public void setConfigInt (String key, int value)
    {
        prop.setProperty (key, value + "");
    }

}
