/*
 * Saves one object to a file with Java serialization and reads it back. Each String overload turns
 * its path into a File and calls the File version. Errors are printed and never thrown: a save
 * reports them by returning false and a restore by returning null, so a null restore can mean a
 * missing file or a failed read.
 */
package cat.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectSave
{
	
	public static boolean saveObject( Object obj, String path )
	{
		if( obj == null || path == null )  return false;
		return saveObject( obj, new File( path ) );
	}
	
	public static boolean saveObject( Object obj, File file )
	{
		if( obj == null || file == null )  return false;
		
		File path = file.getParentFile();
		// A bare file name has no parent and is saved in the working folder.
		if( path != null && path.exists() == false && path.mkdirs() == false )  return false;
		
		FileOutputStream fos = null;
		// r is set only after both writeObject and close succeed, so a file that was partly
		// written still returns false.
		boolean r = false;
		try
		{
			fos = new FileOutputStream( file );
			ObjectOutputStream oos = new ObjectOutputStream( fos );
			oos.writeObject( obj );
			oos.close();
			r = true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( fos != null )
			{
				try
				{
					fos.close();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		return r;
	}
	
	public static Object restoreObject( String path )
	{
		if( path == null )  return null;
		return restoreObject( new File( path ) );
	}
	
	public static Object restoreObject( File file )
	{
		if( file == null )  return null;
		// A missing file returns null before any stream is opened, so no stack trace is printed
		// for it.
		if( file.exists() == false )
		{
			return null;
		}
		
		Object o = null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream( file );
			ObjectInputStream ois = new ObjectInputStream( fis );
			o = ois.readObject();
			ois.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( fis != null )
			{
				try
				{
					fis.close();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		return o;
	}
	
}
