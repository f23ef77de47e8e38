/*
 * Static file and stream helpers: creating uniquely named files, splitting extensions off file
 * names, reading and writing streams, files and URLs as bytes, text or lines, copying and deleting
 * directory trees, and searching them. The byte readers are built on readStream(InputStream,
 * byte[], int, int), which loops until the buffer is full or the stream ends. copyStream,
 * readStream(InputStream) and copyFile are layered on top of it. Every line reader goes through
 * readStreamByLine, which hands lines to a ReadLineCallBack until it returns false. Methods that
 * open a stream themselves close it in a finally block.
 */
package cat.io;

import cat.util.Bytes;
import cat.util.DateTime;
import cat.util.HandyList;
import cat.util.Random;
import cat.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

public class Stdio
{
	/**
	 * Accepts directories only. searchDirs lists with it, so its recursion never sees plain files.
	 */
	public static final FileFilter DIR_FILTER = new FileFilter()
	{
		public boolean accept( File file )
		{
			return file.isDirectory();
		}
	};
	
	/**
	 * Each try builds a stamp from the time in the yyyyMMddHHmmssSSS pattern followed by a random
	 * number below 1000 passed through Strings.fillHeadString. The file goes in a subfolder named
	 * by the stamp's first timelength characters, with the full stamp between fnhead and extname.
	 * A name that is already taken starts a new try, and the 10001st collision throws IOException.
	 */
	private static File createTimelyFile( File path, String fnhead, String extname, int timelength ) throws IOException
	{
		int i = 0;
		while( true )
		{
			String now = DateTime.getDateTime( "yyyyMMddHHmmssSSS" );
			int r = Random.nextInt( 1000 );
			String rs = String.valueOf( r );
			rs = Strings.fillHeadString( rs, 3, '0' );
			now = now + rs;
			
			String sp = now.substring( 0, timelength );
			File p = new File( path, sp );
			if( p.exists() == false )
			{
				if( p.mkdirs() == false )
				{
					throw new IOException( "无法创建目录：" + p );
				}
			}
			
			String fn = fnhead + now + extname;
			File f = new File( p, fn );
			if( f.exists() == false )
			{  // 文件不存在，可以创建
				f.createNewFile();
				return f;
			}
			
			if( i++ >= 10000 )
			{
				throw new IOException( path + "中无法创建唯一文件" );
			}
		}
	}
	
	public static File createYearlyFile( File path, String fnhead, String extname ) throws IOException
	{
		// Four characters of the stamp are the year digits, so each year gets its own subfolder.
		return createTimelyFile( path, fnhead, extname, 4 );
	}
	
	public static File createMonthlyFile( File path, String fnhead, String extname, int year ) throws IOException
	{
		// Six characters cover the year and month.
		return createTimelyFile( path, fnhead, extname, 6 );
	}
	
	public static File createDailyFile( File path, String fnhead, String extname ) throws IOException
	{
		// Eight characters cover the year, month and day.
		return createTimelyFile( path, fnhead, extname, 8 );
	}
	
	public static File createHourlyFile( File path, String fnhead, String extname ) throws IOException
	{
		// Ten characters cover the date and the hour.
		return createTimelyFile( path, fnhead, extname, 10 );
	}
	
	/**
	 * Uses the same stamp and retry limit as createTimelyFile, but the file goes directly in path
	 * with no subfolder. If path does not exist, createNewFile throws IOException.
	 */
	public static File createTimesliceFile( File path, String fnhead, String extname ) throws IOException
	{
		int i = 0;
		while( true )
		{
			String now = DateTime.getDateTime( "yyyyMMddHHmmssSSS" );
			int r = Random.nextInt( 1000 );
			String rs = String.valueOf( r );
			rs = Strings.fillHeadString( rs, 3, '0' );
			now = now + rs;
			
			File f = new File( path, fnhead + now + extname );
			if( f.exists() == false )
			{  // 文件不存在，可以创建
				f.createNewFile();
				return f;
			}
			
			if( i++ >= 10000 )
			{
				throw new IOException( path + "中无法创建唯一文件" );
			}
		}
	}
	
	/**
	 * The name is fnhead, a random int passed through Strings.toHexString, then extname. The retry
	 * limit is the same as the stamped variants.
	 */
	public static File createUniqueFile( File path, String fnhead, String extname ) throws IOException
	{
		int i = 0;
		while( true )
		{
			File f = new File( path, fnhead + Strings.toHexString( Random.nextInt() ) + extname );
			if( f.exists() == false )
			{  // 文件不存在，可以创建
				f.createNewFile();
				return f;
			}
			
			if( i++ >= 10000 )
			{
				throw new IOException( path + "中无法创建唯一文件" );
			}
		}
	}
	
	/**
	 * Backslashes count as separators only when locating the last one, and a dot before that
	 * separator belongs to a folder. So "a.b/c" gives "" and "dir/x.tar.gz" gives ".gz", dot
	 * included. replace keeps the length, so the index j also fits the original string.
	 */
	public static String getExtName( String filename )
	{
		
		String expfn = filename.replace( '\\', '/' );
		int i = expfn.lastIndexOf( '/' );
		int j = expfn.lastIndexOf( '.' );
		if( j == -1 || j < i )
		{
			return "";
		}
		return filename.substring( j );
	}
	
	/**
	 * Uses the same dot rule as getExtName: "dir/x.tar.gz" becomes "dir/x.tar", and "a.b/c" is
	 * returned unchanged.
	 */
	public static String removeExtName( String filename )
	{
		String expfn = filename.replace( '\\', '/' );
		int i = expfn.lastIndexOf( '/' );
		int j = expfn.lastIndexOf( '.' );
		if( j == -1 || j < i )
		{
			return filename;
		}
		return filename.substring( 0, j );
	}
	
	/**
	 * A missing leading dot is added, so "txt" and ".txt" both turn "a.log" into "a.txt".
	 */
	public static String changeExtName( String filename, String extname )
	{
		if( extname.startsWith( "." ) == false )
		{
			extname = "." + extname;
		}
		return removeExtName( filename ) + extname;
	}
	
	public static int readStream( InputStream input, byte buf[] ) throws IOException
	{
		return readStream( input, buf, 0, buf.length );
	}
	
	/**
	 * Loops until length bytes are in buf starting at start, or the stream ends, so a count below
	 * length means end of stream. A read of 0 bytes waits 20 ms and tries again, and an interrupt
	 * during that wait returns what has been read so far. With length 0 the do-while still makes
	 * one read, which returns 0 and costs one sleep.
	 */
	public static int readStream( InputStream input, byte buf[], int start, int length ) throws IOException
	{
		int readTotal = 0;
		do
		{
			int aread = input.read( buf, start + readTotal, length - readTotal );
			if( aread <= 0 )
			{
				if( aread < 0 )
				{
					break;
				}
				else
				{
					try
					{
						Thread.sleep( 20 );
					}
					catch( Exception e )
					{
						break;
					}
				}
			}
			else
			{
				readTotal += aread;
			}
		}
		while( readTotal < length );
		
		return readTotal;
	}
	
	/**
	 * When the stream ends early, the buffer and the count actually read are passed to
	 * Bytes.subBytes.
	 */
	public static byte[] readStream( InputStream input, int length ) throws IOException
	{
		byte buf[] = new byte[ length ];
		int readLength = readStream( input, buf );
		if( readLength < length )
		{
			buf = Bytes.subBytes( buf, 0, readLength );
		}
		return buf;
	}
	
	/**
	 * A null or empty codeName uses the platform default charset, and a bufferSize of 0 or less
	 * uses BufferedReader's default size. The count includes the line on which the callback
	 * returned false. input is left open for the caller to close.
	 */
	public static int readStreamByLine( InputStream input, String codeName, int bufferSize, ReadLineCallBack callback ) throws IOException
	{
		InputStreamReader in;
		if( codeName == null || codeName.length() <= 0 )
		{
			in = new InputStreamReader( input );
		}
		else
		{
			in = new InputStreamReader( input, codeName );
		}
		BufferedReader buff = bufferSize > 0 ? new BufferedReader( in, bufferSize ) : new BufferedReader( in );
		int lineNum = 0;
		
		while( true )
		{
			String line = buff.readLine();
			if( line == null )  break;
			
			lineNum++;
			if( callback.onReadLine( line ) == false )
			{
				break;
			}
		}
		return lineNum;
	}
	
	public static int readStreamByLine( InputStream input, String codeName, ReadLineCallBack callback ) throws IOException
	{
		return readStreamByLine( input, codeName, 0, callback );
	}
	
	public static int readStreamByLine( InputStream input, ReadLineCallBack callback ) throws IOException
	{
		return readStreamByLine( input, null, 0, callback );
	}
	
	/**
	 * Reads to end of stream and holds everything in memory.
	 */
	public static byte[] readStream( InputStream input ) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyStream( input, bos );
		byte b[] = bos.toByteArray();
		return b;
	}
	
	/**
	 * readStream fills all 4096 bytes unless the stream ends, so a shorter read marks the end. An
	 * 8192-byte stream takes three reads: 4096, 4096, then 0, and the 0 is not written. output is
	 * neither flushed nor closed.
	 */
	public static void copyStream( InputStream input, OutputStream output ) throws IOException
	{
		byte buf[] = new byte[ 4096 ];
		int aread;
		do
		{
			aread = readStream( input, buf );
			if( aread > 0 )
			{
				output.write( buf, 0, aread );
			}
		}
		while( aread >= buf.length );
	}
	
	public static void writeFile( String filepath, byte buf[] ) throws IOException
	{
		writeFile( new File( filepath ), buf );
	}
	
	public static void writeFile( File file, byte buf[] ) throws IOException
	{
		writeFile( file, buf, false );
	}
	
	public static void writeFile( String filepath, byte buf[], boolean append ) throws IOException
	{
		writeFile( new File( filepath ), buf, append );
	}
	
	/**
	 * append false replaces any existing content. Parent folders are not created, so
	 * FileOutputStream throws if they are missing.
	 */
	public static void writeFile( File file, byte buf[], boolean append ) throws IOException
	{
		FileOutputStream bos = null;
		try
		{
			bos = new FileOutputStream( file, append );
			bos.write( buf );
		}
		finally
		{
			if( bos != null )
			{
				bos.close();
			}
		}
	}
	
	public static byte[] readFile( String filepath ) throws IOException
	{
		return readFile( new File( filepath ) );
	}
	
	/**
	 * The array is sized from file.length(), cast to int, before the single read call.
	 */
	public static byte[] readFile( File file ) throws IOException
	{
		FileInputStream bis = null;
		try
		{
			bis = new FileInputStream( file );
			byte buf[] = new byte[ (int)file.length() ];
			bis.read( buf );
			return buf;
		}
		finally
		{
			if( bis != null )
			{
				bis.close();
			}
		}
	}
	
	public static int readFileByLine( File file, String codeName, int bufferSize, ReadLineCallBack callback ) throws IOException
	{
		InputStream input = null;
		try
		{
			input = new FileInputStream( file );
			return readStreamByLine( input, codeName, bufferSize, callback );
		}
		finally
		{
			if( input != null )
			{
				input.close();
			}
		}
	}
	
	public static int readFileByLine( File file, String codeName, ReadLineCallBack callback ) throws IOException
	{
		return readFileByLine( file, codeName, 0, callback );
	}
	
	public static int readFileByLine( File file, ReadLineCallBack callback ) throws IOException
	{
		return readFileByLine( file, null, 0, callback );
	}
	
	public static void writeTextFile( String filepath, String text ) throws IOException
	{
		writeTextFile( new File( filepath ), text );
	}
	
	public static void writeTextFile( File file, String text ) throws IOException
	{
		writeTextFile( file, text, false );
	}
	
	public static void writeTextFile( String filepath, String text, boolean append ) throws IOException
	{
		writeTextFile( new File( filepath ), text, append );
	}
	
	/**
	 * FileWriter encodes with the platform default charset, so readTextFile matches it only on the
	 * same platform setting.
	 */
	public static void writeTextFile( File file, String text, boolean append ) throws IOException
	{
		FileWriter writer = null;
		try
		{
			writer = new FileWriter( file, append );
			writer.write( text );
		}
		finally
		{
			if( writer != null )
			{
				writer.close();
				writer = null;
			}
		}
	}
	
	public static String readTextFile( String filepath ) throws IOException
	{
		return readTextFile( new File( filepath ) );
	}
	
	/**
	 * Appends 1024-char chunks until read returns -1.
	 */
	public static String readTextFile( File file ) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		char buf[] = new char[ 1024 ];
		FileReader reader = null;
		try
		{
			reader = new FileReader( file );
			while( true )
			{
				int j = reader.read( buf );
				if( j == -1 )
				{
					break;
				}
				sb.append( buf, 0, j );
			}
			return sb.toString();
		}
		finally
		{
			if( reader != null )
			{
				reader.close();
				reader = null;
			}
		}
	}
	
	/**
	 * maxTry is the total number of attempts. With 3, the first two failures print a message and
	 * wait waitMillis, and the third failure rethrows its IOException. A value of 1 or less
	 * rethrows on the first failure. An interrupted wait is ignored and the next attempt starts at
	 * once.
	 */
	public static byte[] readURL( URL url, int maxTry, long waitMillis ) throws IOException
	{
		int tryCount = 0;
		while( true )
		{
			try
			{
				InputStream input = url.openStream();
				try
				{
					return readStream( input );
				}
				finally
				{
					input.close();
				}
			}
			catch( IOException e )
			{
				if( ++tryCount >= maxTry )
				{
					throw e;
				}
				try
				{
					System.out.println( "Fetch " + url + " fail, waiting to retry..." );
					if( waitMillis > 0 )
					{
						Thread.sleep( waitMillis );
					}
				}
				catch( InterruptedException e1 )
				{
				}
			}
		}
	}
	
	/**
	 * Opens the URL once with no retry, unlike readURL, and closes it after the callback loop.
	 */
	public static int readUrlByLine( URL url, String codeName, int bufferSize, ReadLineCallBack callback ) throws IOException
	{
		InputStream input = null;
		try
		{
			input = url.openStream();
			return readStreamByLine( input, codeName, bufferSize, callback );
		}
		finally
		{
			if( input != null )
			{
				input.close();
				input = null;
			}
		}
	}
	
	public static int readUrlByLine( URL url, String codeName, ReadLineCallBack callback ) throws IOException
	{
		return readUrlByLine( url, codeName, 0, callback );
	}
	
	public static int readUrlByLine( URL url, ReadLineCallBack callback ) throws IOException
	{
		return readUrlByLine( url, null, 0, callback );
	}
	
	public static void copyFile( String srcfn, String destfn ) throws IOException
	{
		copyFile( new File( srcfn ), new File( destfn ) );
	}
	
	/**
	 * For a directory source, destfile is the folder to copy into: a folder of the same name is
	 * made under it, and each child is copied into that folder recursively. A destination equal to
	 * the source or inside it, compared by canonical path, throws, since the copy would grow
	 * inside itself; copying /a into /a/b is refused.
	 */
	public static void copyFile( File srcfile, File destfile ) throws IOException
	{
		if( srcfile.isDirectory() )
		{  // 目录
			// 判断重叠递归
			String srcp = srcfile.getCanonicalPath();
			String dstp = destfile.getCanonicalPath();
			if( dstp.equals( srcp ) || dstp.startsWith( srcp + File.separator ) )
			{
				throw new IOException( "重叠递归复制" + srcp + " -> " + dstp );
			}
			
			File subpath = new File( destfile, srcfile.getName() );
			if( subpath.isDirectory() == false && subpath.mkdirs() == false )
			{
				throw new IOException( "无法创建目录" + subpath );
			}
			File subs[] = srcfile.listFiles();
			for( int i = 0; i < subs.length; i++ )
			{
				copyFile( subs[ i ], subpath );
			}
		}
		else
		{  // 一般文件
			InputStream input = null;
			try
			{
				// The source is opened before the destination is resolved, so a missing source
				// fails before any folder is created.
				input = new FileInputStream( srcfile );
				if( destfile.isDirectory() )
				{
					destfile = new File( destfile, srcfile.getName() );
				}
				else
				{
					// destfile is a file path here, so its missing parent folders are made first.
					File parent = destfile.getParentFile();
					if( parent != null && parent.exists() == false )
					{
						if( parent.mkdirs() == false )
						{
							throw new IOException( "无法创建目录" + parent );
						}
					}
				}
				// 判断源文件和目标文件相同
				if( srcfile.getCanonicalFile().equals( destfile.getCanonicalFile() ) == false )
				{
					// Reached only when source and destination are different canonical files.
					// Opening the output on the same file would empty it before the copy.
					OutputStream output = null;
					try
					{
						output = new FileOutputStream( destfile );
						copyStream( input, output );
					}
					finally
					{
						if( output != null )
						{
							output.close();
							output = null;
						}
					}
				}
			}
			finally
			{
				if( input != null )
				{
					input.close();
					input = null;
				}
			}
		}
	}
	
	public static void removeFile( String filepath )
	{
		removeFile( new File( filepath ) );
	}
	
	/**
	 * Directories are emptied through clearDir first, which calls back here for each child,
	 * because File.delete removes only empty directories. Delete results are not checked.
	 */
	public static void removeFile( File file )
	{
		if( file.isDirectory() )
		{
			clearDir( file );
		}
		file.delete();
	}
	
	public static void clearDir( String path )
	{
		clearDir( new File( path ) );
	}
	
	/**
	 * Removes everything inside path but keeps path itself. A non-directory is left alone.
	 */
	public static void clearDir( File path )
	{
		if( path.isDirectory() == false )  return;
		File subs[] = path.listFiles();
		for( int i = 0; i < subs.length; i++ )
		{
			removeFile( subs[ i ] );
		}
	}
	
	/**
	 * 深度优先搜索抽象目录树，根据过滤器获取匹配的文件<br>
	 * 注意：这里处理过滤器要使用fileFilter.accept( path )来过滤文件，如果过滤器不处理对路径的过滤，将不能过滤路径
	 * @param path
	 * @param fileFilter 文件过滤器，过滤掉的文件或路径不会被加入到res中，如果为null表示不过滤
	 * @param res 搜索得到的文件路径
	 */
	public static void searchFiles( File path, FileFilter fileFilter, List res )
	{
		File fs[];
		if( fileFilter == null )
		{
			fs = path.listFiles();
		}
		else
		{
			fs = path.listFiles( fileFilter );
		}
		
		// listFiles returns null for an unreadable directory or a non-directory, which holds
		// nothing to find.
		if( fs == null ) return;
		// Only non-directories go into res. A directory that passes the filter is searched depth
		// first, and one the filter rejects is never listed at all.
		for( int i = 0; i < fs.length; i++ )
		{
			if( fs[ i ].isDirectory() )
			{
				searchFiles( fs[ i ], fileFilter, res );
			}
			else
			{
				res.add( fs[ i ] );
			}
		}
	}
	
	/**
	 * Collects results into a new HandyList.
	 */
	public static List searchFiles( File path, FileFilter fileFilter )
	{
		List res = new HandyList();
		searchFiles( path, fileFilter, res );
		return res;
	}
	
	/**
	 * 搜索符合名字的文件
	 * @param path 起始搜索目录
	 * @param namePattern 文件名模式，使用 * 和 ? 作为通配符
	 * @param recursion 是否递归搜索子目录
	 * @param res 搜索得到的列表
	 * @return 结果总数
	 */
	public static int searchFilesByName( File path, String namePattern, boolean recursion, List res )
	{
		// Turns the wildcards into a regex anchored at both ends: "*.txt" becomes "^.*\.txt$". "?"
		// becomes ".?", so it matches zero or one character: "a?.log" matches both "a.log" and
		// "ab.log".
		String regex = namePattern.replace( '.', '#' ).replaceAll( "#", "\\\\." );  // "." -> "\\."
		regex = regex.replace( '*', '#' ).replaceAll( "#", ".*" );  // "*" -> ".*"
		regex = regex.replace( '?', '#' ).replaceAll( "#", ".?" );  // "?" -> ".?"
		Pattern pat = Pattern.compile( "^" + regex + "$" );
		
		File fs[] = path.listFiles();
		// Directories are never matched themselves. With recursion, the counts from subfolders are
		// added, and each call rebuilds the regex from namePattern.
		int count = 0;
		if( fs == null ) return count;
		for( int i = 0; i < fs.length; i++ )
		{
			if( fs[ i ].isDirectory() )
			{
				if( recursion )
				{
					count += searchFilesByName( fs[ i ], namePattern, recursion, res );
				}
			}
			else
			{
				if( pat.matcher( fs[ i ].getName() ).matches() )
				{
					res.add( fs[ i ] );
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Collects results into a new HandyList.
	 */
	public static List searchFilesByName( File path, String namePattern, boolean recursion )
	{
		List res = new HandyList();
		searchFilesByName( path, namePattern, recursion, res );
		return res;
	}
	
	/**
	 * 深度优先搜索抽象目录树，根据过滤器获取匹配的目录<br>
	 * 注意：这里处理过滤器要使用fileFilter.accept( parent, path )来判断路径是否被接受，如果过滤器不处理对路径的过滤，将不能过滤路径
	 * @param path
	 * @param fileFilter 路径过滤器，过滤掉的路径不会被加入到res中，如果为null表示不过滤
	 * @param res 搜索得到的文件路径
	 */
	public static void searchDirs( File path, FilenameFilter fileFilter, List res )
	{
		File fs[];
		
		// Every directory below path is visited whatever the filter says. The filter only decides
		// which ones are added, and it gets each one's parent and name, parents before children.
		fs = path.listFiles( DIR_FILTER );
		
		for( int i = 0; i < fs.length; i++ )
		{
			if( fileFilter == null || fileFilter.accept( fs[ i ].getParentFile(), fs[ i ].getName() ) )
			{
				res.add( fs[ i ] );
			}
			searchDirs( fs[ i ], fileFilter, res );
		}
	}
	
	/**
	 * Collects results into a new HandyList.
	 */
	public static List searchDirs( File path, FilenameFilter fileFilter )
	{
		List res = new HandyList();
		searchDirs( path, fileFilter, res );
		return res;
	}
}
