/*
 * Opens a zip archive and indexes its entries by name, trimmed and with backslashes turned into
 * slashes, so lookups accept either separator. The extract methods copy one entry, a folder prefix
 * or the whole archive to disk, or read one entry into memory. Each of them resolves names the
 * same way through that map. Closing sets the map to null, which checkClose turns into an
 * IOException for later calls, and which makes a second close do nothing.
 */
package cat.util;

import cat.io.Stdio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileReader extends ZipFile{
	private Map entries=new HashMap();
	private File zipFile=null;
	private void checkClose() throws IOException{
		if(entries==null) throw new IOException("对象已关闭");
	}
	public ZipFileReader(File f) throws IOException{
		super(f);
		zipFile=f;
		for(Enumeration it=entries();it.hasMoreElements();){
			ZipEntry e=(ZipEntry)it.nextElement();
			String name=e.getName().trim();
			name=name.replace('\\','/');
			// Two entries that normalize to the same name collapse into one, and the later entry
			// wins.
			entries.put(name,e);
		}
	}
	public ZipFileReader(String path) throws IOException{ this(new File(path));  }
	public Set names() throws IOException{
		checkClose();
		return entries.keySet();
	}
	public void extract(String entryName,String target) throws IOException{
		// A null target means the current directory.
		extract(entryName,new File((target==null)?".":target));
	}
	public void extract(String entryName,File target) throws IOException{
		checkClose();
		if(target==null) target=new File(".");
		String name=entryName.trim();
		name=name.replace('\\','/');
		// An empty name extracts every entry. A name ending in '/' extracts every file entry whose
		// name starts with it; folder entries are not extracted themselves.
		if(name.length()==0){//解压全部
			Set entryFileNames=names();
			for(Iterator it=entryFileNames.iterator();it.hasNext();){
				entryName=(String)it.next();
				extract(entryName,target);
			}
		}else if(name.endsWith("/")){//解压目录下的全部文档
			Set entryFileNames=names();
			for(Iterator it=entryFileNames.iterator();it.hasNext();){
				entryName=(String)it.next();
				if(entryName.startsWith(name) && !entryName.endsWith("/")) extract(entryName,target);
			}
		}else if(entries.containsKey(name)){
			File f=new File(target,name);
			//文档不得解压到目标目录之外
			String base=target.getCanonicalPath();
			// The trailing separator stops a sibling sharing the prefix, such as "out2" beside
			// "out", from passing the check; names whose ".." parts resolve outside the target are
			// refused.
			if(!base.endsWith(File.separator)) base+=File.separator;
			if(!f.getCanonicalPath().startsWith(base))
				throw new IOException("文档路径越界"+name);
			File parent=f.getAbsoluteFile().getParentFile();
			if(!parent.exists()&&!parent.mkdirs())
				throw new IOException("无法创建目录"+parent);
			ZipEntry e=(ZipEntry)entries.get(name);
			long t=e.getTime();
			InputStream in=getInputStream(e);
			OutputStream out=new FileOutputStream(f);
			// When the copy fails, the partial file is deleted and both streams are closed before
			// the error is rethrown.
			try{ Stdio.copyStream(in,out); }catch(IOException ex){ out.close(); f.delete(); in.close(); throw ex; }
			out.close();
			// Gives the written file the entry's stored modification time.
			f.setLastModified(t);
			in.close();
		}else throw new IOException("没有"+name+"这个文档");
	}
	public byte[] extract(String entryName) throws IOException{
		InputStream in=getInputStream(entryName);
		// A null stream means the name is missing, ends in "/" or names a directory entry, and it
		// is passed on as a null result.
		if(in!=null){
			byte[] buf=Stdio.readStream(in);
			return buf;
		}
		return null;
	}
	public InputStream getInputStream(String entryName) throws IOException{
		checkClose();
		String name=entryName.trim();
		name=name.replace('\\','/');
		if(name.endsWith("/")||!entries.containsKey(name)) return null;
		ZipEntry e=(ZipEntry)entries.get(name);
		if(e.isDirectory()) return null;
		return getInputStream(e);
	}
	public File getFile(){ return zipFile; }
	public void close() throws IOException{
		if(entries!=null){
			super.close();
			entries=null;
		}
	}
}
