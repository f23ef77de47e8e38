package cat.util;

import cat.io.Stdio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Collects entry names, each mapped to a File, a byte array, or null for an entry kept from the
 * old archive; nothing is written until close().
 */
public class ZipFileWriter {
	/**
	 * Picks an unused temporary name in the given directory, giving up with an IOException after
	 * more than 10000 existing names in a row.
	 */
	static File getZipTmpFile(File dirToGetTmp) throws IOException {
		File r = new File(dirToGetTmp, "~zip-" + Random.nextInt(100000) + ".~tmp");
		int loops = 0;
		for (; r.exists(); r = new File(dirToGetTmp, "~zip-" + Random.nextInt(100000) + ".~tmp")) {
			loops ++;
			if (loops >  10000) {
				throw new IOException("获得临时文件对象失败");
			}
		}
		return r;
	}//getZipTmpFile
	
	//-----------------------------------------------
	
	private File oldFile = null;
	private File zipFile = null;
	private ZipOutputStream zos = null;
	
	//-----------------------------------------------
	
	/**
	 * @param zipFile 目标zip文件
	 * @param modify 是否保留原始zip文件的内容
	 */
	public ZipFileWriter(File zipFile, boolean modify) throws IOException {
		this(zipFile, modify, -1);
	}//ZipFileWriter

	/**
	 * @param zipFile 目标zip文件
	 * @param modify 是否保留原始zip文件的内容
	 * @param level 压缩等级(0-9),-1为系统默认级别
	 */
	public ZipFileWriter(File zipFile, boolean modify, int level) throws IOException {
		// In modify mode the old archive is renamed aside and its non-directory entry names are
		// recorded with a null value, so finish() copies them unless they were replaced or deleted
		// meanwhile.
		if (zipFile.exists() && modify) {//更新原start
			oldFile = ZipFileWriter.getZipTmpFile(zipFile.getAbsoluteFile().getParentFile());
			// The renamed copy is deleted on exit as a fallback in case finish() is never reached.
			oldFile.deleteOnExit();
			if (! zipFile.renameTo(oldFile)) {
				throw new IOException("目标文件无法访问");
			}
			
			ZipInputStream zis = null;
			try {//读入原entries
				zis = new ZipInputStream(new FileInputStream(
					oldFile
				));
				ZipEntry e = zis.getNextEntry();
				while (e != null) {
					// Names are trimmed and backslashes turned into slashes, so lookups match the
					// keys that addFile and deleteFile build.
					String entryName = e.getName().trim().replace('\\', '/');
					if ((! e.isDirectory()) && (! entryName.endsWith("/"))) {
						entries.put(entryName, null);
					}//if
					e = zis.getNextEntry();
				}//while
				zis.close();
			}
			catch (IOException x) {//失败
				if (zis != null) {
					zis.close();
				}
				// On a read failure the old archive is renamed back before rethrowing, leaving the
				// target file as it was.
				oldFile.renameTo(zipFile);
				throw x;
			}
		}//更新原end
		
		this.zipFile = zipFile;
		// The target is opened for writing only after the old archive was moved away, so modify
		// mode never truncates the content it reads from.
		zos = new ZipOutputStream(new FileOutputStream(
			zipFile
		));
		zos.setLevel(level);
	}//ZipFileWriter
	
	//------------------------------------------------
	
	/**
	 * 没有对目标流进行包装
	 */
	public ZipFileWriter(OutputStream os) {
		this(os, -1);
	}//ZipFileWriter
	
	/**
	 * 没有对目标流进行包装
	 */
	public ZipFileWriter(OutputStream os, int level) {
		// With a caller stream zipFile stays null, so the delete and restore steps in finish() are
		// skipped and getFile() returns null.
		zos = new ZipOutputStream(os);
		zos.setLevel(level);
	}//ZipFileWriter
	
	//--------------------------------------------------

	private void checkClose() throws IOException {
		// close() sets entries to null, so that value marks a closed writer.
		if (entries == null) {
			throw new IOException("对象已关闭");
		}
	}//checkClose
	
	//------------------------------------------------------
	
	/**<pre>
	 * 新的zip文件将会被以默认压缩率写入
	 * 若指定文件已经存在,则将被覆盖
	 * </pre>
	 */
	public ZipFileWriter(String zipFile) throws IOException {
		this(zipFile, false, Deflater.DEFAULT_COMPRESSION);
	}//ZipFileWriter
	
	/**<pre>
	 * 新的zip文件将会被以指定的压缩率写入
	 * 若指定文件已经存在,则将被覆盖
	 * </pre>
	 * @param optLevel Deflater.DEFAULT_COMPRESSION(默认),BEST_COMPRESSION(最佳),BEST_SPEED(速度)
	 */
	public ZipFileWriter(String zipFile, int optLevel) throws IOException {
		this(zipFile, false, optLevel);
	}//ZipFileWriter
	
	/**<pre>
	 * 以默认压缩率写入新文件或更改文件
	 * 若modify为false,已存在的zipFile将被覆盖
	 * 若modify为true,zipFile如果已经存在将被修改(添加,删除,替换entries)
	 * </pre>
	 * @param modify True为更改zipFile,False将覆盖现有文件
	 */
	public ZipFileWriter(String zipFile, boolean modify) throws IOException {
		this(zipFile, modify, Deflater.DEFAULT_COMPRESSION);
	}//ZipFileWriter
	
	/**<pre>
	 * 以指定的压缩率写入新文件或更改文件
	 * 若modify为false,已存在的zipFile将被覆盖
	 * 若modify为true,zipFile如果已经存在将被修改(添加,删除,替换entries)
	 * </pre>
	 * @param modify True为更改zipFile,False将覆盖现有文件
	 * @param optLevel Deflater.DEFAULT_COMPRESSION(默认),BEST_COMPRESSION(最佳),BEST_SPEED(速度)
	 */
	public ZipFileWriter(String zipFile, boolean modify, int optLevel) throws IOException {
		this(new File(zipFile), modify, optLevel);
	}//ZipFileWriter
	
	//---------------------------------------
	
	/**<pre>
	 * 新的zip文件将会被以默认压缩率写入
	 * 若指定文件已经存在,则将被覆盖
	 * </pre>
	 */
	public ZipFileWriter(File zipFile) throws IOException {
		this(zipFile, false, Deflater.DEFAULT_COMPRESSION);
	}//ZipFileWriter

	/**<pre>
	 * 新的zip文件将会被以指定的压缩率写入
	 * 若指定文件已经存在,则将被覆盖
	 * </pre>
	 * @param optLevel Deflater.DEFAULT_COMPRESSION(默认),BEST_COMPRESSION(最佳),BEST_SPEED(速度)
	 */
	public ZipFileWriter(File zipFile, int optLevel) throws IOException {
		this(zipFile, false, optLevel);
	}//ZipFileWriter
	
	//---------------------------------------------------------

	public File getFile() {
		return zipFile;
	}//getFile
	
	//--------------------------------------------------------
	
	private Map entries = new HashMap();

	/**<pre>
	 * 该方法只负责添加文件的路径记录
	 * 真正产生作用是在ZipFileWriter对象调用了close()方法时
	 * </pre>
	 * 
	 * @param file 文件
	 * @param dir zip中的父路径,参数可以为null,此时相当于在根下
	 */
	public void addFile(String file, String dir) throws IOException {
		addFile(new File(file), dir);
	}//addFile
	
	/**<pre>
	 * 该方法只负责添加文件的路径记录,
	 * 真正产生作用是在ZipFileWriter对象调用了close()方法时
	 * </pre>
	 * 
	 * @param file 文件
	 * @param dir zip中的父路径,参数可以为null,此时相当于在根下
	 */
	public void addFile(File file, String dir) throws IOException {
		checkClose();
		
		if (dir == null) {
			dir = "";
		}
		else {
			dir = dir.trim().replace('\\', '/');
		}//if & else
		// A non-empty dir gets a trailing slash, e.g. "a\\b" becomes "a/b/", so dir plus name
		// forms "a/b/x.txt".
		if ((dir.length() > 0) && (!dir.endsWith("/"))) {
			dir += "/";
		}
		if (! file.exists()) throw new IOException("文件" + file + "不存在");
		// Directories recurse with their own name appended to the path; only files get entries, so
		// an empty directory leaves no trace in the archive.
		if (file.isDirectory()) {
			addFile(file.listFiles(), dir + file.getName());
		}
		else {
			// A repeated path overwrites the earlier value, including a null left from the old
			// archive, so the latest addition wins.
			entries.put(dir + file.getName(), file);
		}
	}//addFile
	
	/**<pre>
	 * 该方法只负责添加文件的路径记录,
	 * 真正产生作用是在ZipFileWriter对象调用了close()方法时
	 * </pre>
	 * 
	 * @param file 文件
	 * @param dir zip中的父路径,参数可以为null,此时相当于在根下
	 */
	public void addFile(String[] file, String dir) throws IOException {
		File[] f = new File[file.length];
		for (int i = 0; i < f.length; i ++) {
			f[i] = new File(file[i]);
		}//for
		addFile(f, dir);
	}//addFile
	
	/**<pre>
	 * 该方法只负责添加文件的路径记录,
	 * 真正产生作用是在ZipFileWriter对象调用了close()方法时
	 * </pre>
	 * 
	 * @param file 文件
	 * @param dir zip中的父路径,参数可以为null,此时相当于在根下
	 */
	public void addFile(File[] file, String dir) throws IOException {
		for (int i = 0; i < file.length; i ++) {
			addFile(file[i], dir);
		}//for
	}//addFile

	//------------------------------------------
	
	/**<pre>
	 * 将该字节数组作为一个entry加入到zip中
	 * </pre>
	 * 
	 * @param b 字节数组,不能为null
	 * @param dirAndFileName 将作为一个entry,包含完整的路径
	 */
	public void addFile(byte[] b, String dirAndFileName) throws IOException {
		checkClose();

		if (b == null) throw new NullPointerException();
		dirAndFileName = dirAndFileName.trim().replace('\\', '/');
		if (dirAndFileName.length() == 0) throw new IllegalArgumentException();
		// A name ending in "/" is silently ignored rather than stored as a directory entry.
		if (! dirAndFileName.endsWith("/")) {
			entries.put(dirAndFileName, b);
		}
	}//addFile
	
	//-----------------------------------------
	
	/**<pre>
	 * 删除该对象,以便加入zip中entry
	 * </pre>
	 */
	public void deleteFile(String dirAndFileName) throws IOException {
		dirAndFileName = dirAndFileName.trim().replace('\\', '/');
		// A name ending in "/" removes every key starting with that prefix, e.g. "a/" removes
		// "a/x" and "a/b/y"; the keys are copied to an array first so removing them does not
		// disturb the iteration.
		if (dirAndFileName.endsWith("/")) {//删除某一个目录
			String[] s = new String[entries.size()];
			entries.keySet().toArray(s);
			for (int i = 0; i < s.length; i ++) {
				if (s[i].startsWith(dirAndFileName)) {
					deleteFile(s[i]);
				}
			}//for
			entries.remove(dirAndFileName);
		}
		else {//删除某一个文件
			String[] s = new String[entries.size()];
			entries.keySet().toArray(s);
			for (int i = 0; i < s.length; i ++) {
				if (s[i].equals(dirAndFileName)) {
					entries.remove(s[i]);
				}
			}//for
		}//if & else
	}//deleteFile
	
	//-----------------------------------------------
	
	public Set names() {
		// Returns the live key set, so removals through it change what close() writes.
		return entries.keySet();
	}//names
	
	//----------------------------------------
	
	/**<pre>
	 * 完成全部zip操作,并关闭
	 * </pre>
	 */
	private void finish() throws IOException {
		// New entries are written first; copied old entries follow in the second pass below.
		try {//写入新entries
			Iterator it = entries.keySet().iterator();
			byte[] buf = new byte[4096];
			String en = null;
			while (it.hasNext()) {
				en = (String) it.next();
				Object o = entries.get(en);
				if (o instanceof File) {
					File f = (File) o;
					ZipEntry zipEntry = new ZipEntry(en);
					zipEntry.setTime(f.lastModified());
					zos.putNextEntry(zipEntry);
					InputStream is = new FileInputStream(f);
					try {
						int i = 0;
						do {
							i = is.read(buf);
							if (i > 0) {
								zos.write(buf, 0, i);
							}
						} while (i >= 0);
					} finally {
						is.close();
					}
				}
				else if (o instanceof byte[]) {
					ZipEntry zipEntry = new ZipEntry(en);
					zos.putNextEntry(zipEntry);
					zos.write((byte[]) o);
				}
				else {
					// Null values are entries kept from the old archive; they are copied in the
					// second pass, not here.
					continue;
				}
				zos.flush();
			}//while
		}
		catch (IOException x) {
			// On failure the partial archive is deleted and the old one renamed back.
			zos.close();
			if (zipFile != null) {
				zipFile.delete();
			}
			if (oldFile != null) {
				oldFile.renameTo(zipFile);
			}
			throw x;
		}
		
		if (oldFile != null) {//拷贝原entries
			ZipInputStream zis = null;
			try {
				zis = new ZipInputStream(new FileInputStream(
					oldFile
				));
				ZipEntry e = zis.getNextEntry();
				while (e != null) {
					String entryName = e.getName().trim().replace('\\', '/');
					// Only names still mapped to null are copied, so replaced or deleted entries
					// never come back from the old archive.
					if (entries.containsKey(entryName)) {
						if (entries.get(entryName) == null) {
							if ((! e.isDirectory()) && (! entryName.endsWith("/"))) {
								// The original ZipEntry is reused, keeping its time and its stored
								// name even when the key was normalized.
								zos.putNextEntry(e);
								Stdio.copyStream(zis, zos);
							}
						}
					}//if
					e = zis.getNextEntry();
				}//while
				zos.flush();
				zis.close();
				oldFile.delete();
			}
			catch (IOException x) {//失败
				if (zis != null) {
					zis.close();
				}
				zos.close();
				zipFile.delete();
				oldFile.renameTo(zipFile);
				// zipFile is cleared, so getFile() returns null after a failed copy.
				zipFile = null;
				throw x;
			}
		}//if
		//--
		zos.close();
	}//finish
	
	/**
	 * Only the first call writes anything; later calls return at once, also after finish() threw,
	 * since a failed finish() has already closed the stream and put the old archive back.
	 */
	public void close() throws IOException {
		if (entries != null) {
			try {
				finish();
			} finally {
				entries = null;
			}
		}
	}//close
}//ZipFileWriter
