/*
 * A DataSet that loads from and saves to delimited text, one row per line, with cells split on a
 * separator string. Three settings control both directions: the separator, trimming of cells on
 * load, and whether the first line holds column names. loadFrom and saveTo read these settings
 * when called, so set them first. Loading clears the set and adds columns whenever a line is wider
 * than the columns so far.
 */
package cat.io;

import cat.util.DataRow;
import cat.util.DataSet;
import cat.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

public class TextDataSet extends DataSet
{
	/**
	 * 默认使用 \t 做分隔符
	 */
	protected String columnSeparator = "\t";
	/**
	 * 默认自动trim掉字符串值两边的空白
	 */
	protected boolean trimValue = true;
	/**
	 * 默认第一行作为列名称
	 */
	protected boolean includeColumnName = true;
	
	public TextDataSet()
	{
		super();
	}
	
	/**
	 * The copy is made by the inherited wrapFrom.
	 */
	public TextDataSet( DataSet cloneFromSet )
	{
		wrapFrom( cloneFromSet );
	}
	
	public TextDataSet( DataSet cloneFromSet, int rowStart, int rowEnd, int columnStart, int columnEnd )
	{
		// The constructor takes row bounds first, but wrapFrom receives the column bounds first.
		wrapFrom( cloneFromSet, columnStart, columnEnd, rowStart, rowEnd );
	}
	
	public TextDataSet( File file ) throws IOException
	{
		super();
		loadFrom( file );
	}
	
	public TextDataSet( File file, String codeName, String columnSeparator, boolean trimValue, boolean includeColumnName ) throws IOException
	{
		super();
		// A null or empty separator falls back to tab. The fields are assigned before loadFrom
		// because loading reads them.
		if( columnSeparator == null || columnSeparator.length() == 0 )
		{
			columnSeparator = "\t";
		}
		this.columnSeparator = columnSeparator;
		this.trimValue = trimValue;
		this.includeColumnName = includeColumnName;
		loadFrom( file, codeName );
	}
	
	public TextDataSet( String filename ) throws IOException
	{
		super();
		loadFrom( filename );
	}
	
	public boolean isIncludeColumnName()
	{
		return includeColumnName;
	}
	
	public void setIncludeColumnName( boolean includeColumnName )
	{
		this.includeColumnName = includeColumnName;
	}
	
	public String getColumnSeparator()
	{
		return columnSeparator;
	}
	
	public void setColumnSeparator( String columnSeparator )
	{
		this.columnSeparator = columnSeparator;
	}
	
	public boolean isTrimValue()
	{
		return trimValue;
	}
	
	public void setTrimValue( boolean trimValue )
	{
		this.trimValue = trimValue;
	}
	
	public TextDataSet( String filename, String codeName, String columnSeparator, boolean trimValue, boolean includeColumnName ) throws IOException
	{
		this( new File( filename ), codeName, columnSeparator, trimValue, includeColumnName );
	}
	
	public TextDataSet( File file, String columnSeparator, boolean trimValue, boolean includeColumnName ) throws IOException
	{
		this( file, null, columnSeparator, trimValue, includeColumnName );
	}
	
	public TextDataSet( String filename, String columnSeparator, boolean trimValue, boolean includeColumnName ) throws IOException
	{
		this( filename, null, columnSeparator, trimValue, includeColumnName );
	}
	
	public TextDataSet( String filename, String codeName, String columnSeparator ) throws IOException
	{
		// These shorter constructors pass false for trimValue and includeColumnName, while the
		// single-argument File and String constructors keep both defaults true.
		this( filename, codeName, columnSeparator, false, false );
	}
	
	public TextDataSet( String filename, String columnSeparator ) throws IOException
	{
		this( filename, null, columnSeparator, false, false );
	}
	
	public TextDataSet( File file, String codeName, String columnSeparator ) throws IOException
	{
		this( file, codeName, columnSeparator, false, false );
	}
	
	public TextDataSet( File file, String columnSeparator ) throws IOException
	{
		this( file, null, columnSeparator, false, false );
	}
	
	public void loadFrom( String filename ) throws IOException
	{
		loadFrom( new File( filename ) );
	}
	
	public void loadFrom( String filename, String codeName ) throws IOException
	{
		loadFrom( new File( filename ), codeName );
	}
	
	public void loadFrom( File file ) throws IOException
	{
		loadFrom( file, null );
	}
	
	public void loadFrom( File file, String codeName ) throws IOException
	{
		InputStreamReader isr;
		// A null or empty codeName reads with the platform default charset.
		if( codeName == null || codeName.length() <= 0 )
		{
			isr = new InputStreamReader( new FileInputStream( file ) );
		}
		else
		{
			isr = new InputStreamReader( new FileInputStream( file ), codeName );
		}
		try
		{
			this.clear();
			BufferedReader reader = new BufferedReader( isr );
			String line;
			String sp[];
			if( includeColumnName )
			{
				line = reader.readLine();
				// An empty file leaves the set cleared, with no columns and no rows.
				if( line == null )
				{
					reader.close();
					return;
				}
				// The separator is taken as it is written, so "|" or "." split as themselves. split
				// drops trailing empty fields, so "a\tb\t\t" yields two values.
				sp = line.split( Pattern.quote( columnSeparator ) );
				for( int i = 0; i < sp.length; i++ )
				{
					String v;
					if( trimValue )
					{
						v = sp[ i ].trim();
					}
					else
					{
						v = sp[ i ];
					}
					this.addColumn( v );
				}
			}
			
			while( true )
			{
				line = reader.readLine();
				if( line == null )
				{
					break;
				}
				// A line wider than the columns so far adds unnamed columns: header "a\tb" then
				// "1\t2\t3" adds a third column. A shorter line leaves its trailing cells as
				// addRow created them. An empty line still splits into one empty cell, so it
				// becomes a row.
				sp = line.split( Pattern.quote( columnSeparator ) );
				while( sp.length > getColumnCount() )
				{
					this.addColumn();
				}
				DataRow row = this.addRow();
				for( int i = 0; i < sp.length; i++ )
				{
					String v;
					if( trimValue )
					{
						v = sp[ i ].trim();
					}
					else
					{
						v = sp[ i ];
					}
					row.value( i ).set( v );
				}
			}
			
			reader.close();
		}
		catch( IOException e )
		{
			// The reader is closed only on IOException, then the exception is rethrown.
			isr.close();
			throw e;
		}
	}
	
	public void saveTo( String filename ) throws IOException
	{
		saveTo( new File( filename ) );
	}
	
	public void saveTo( String filename, String codeName ) throws IOException
	{
		saveTo( new File( filename ), codeName );
	}
	
	public void saveTo( File file ) throws IOException
	{
		saveTo( file, null );
	}
	
	public void saveTo( File file, String codeName ) throws IOException
	{
		OutputStreamWriter osw;
		// A null or empty codeName writes with the platform default charset.
		if( codeName == null || codeName.length() <= 0 )
		{
			osw = new OutputStreamWriter( new FileOutputStream( file ) );
		}
		else
		{
			osw = new OutputStreamWriter( new FileOutputStream( file ), codeName );
		}
		try
		{
			BufferedWriter writer = new BufferedWriter( osw );
			// The line separator comes from the system property, with "\r\n" as the fallback.
			String sln = System.getProperty( "line.separator", "\r\n" );
			if( includeColumnName )
			{
				writer.write( Strings.join( getColumnNames(), columnSeparator ) );
				writer.write( sln );
			}
			for( int i = 0; i < getRowCount(); i++ )
			{
				// Values are joined with no quoting, so a value that contains the separator reads
				// back as extra cells.
				writer.write( Strings.join( row( i ).toArray(), columnSeparator ) );
				writer.write( sln );
			}
			writer.close();
		}
		catch( IOException e )
		{
			osw.close();
			throw e;
		}
	}
	
}
