/*
 * Writes timestamped log lines either to one fixed stream or writer, or to a directory of
 * date-named files, plus an optional extra "extend" writer that has its own level threshold. The
 * error/warn/info/debug methods all funnel into log, which drops closed, off or unwanted entries
 * and may prepend the caller's stack frame. It then hands off to append, which first calls
 * rollOver so file logs switch files when the formatted date changes. Last comes subAppend, which
 * formats and writes to each sink whose threshold passes. The static defaults are read only in the
 * constructors, so changing them affects later loggers only.
 */
package cat.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger{
	public final static int LOG_LEVEL_DEBUG = 0;
	public final static int LOG_LEVEL_INFO = 1;
	public final static int LOG_LEVEL_WARN = 2;
	public final static int LOG_LEVEL_ERROR = 3;
	public final static int LOG_LEVEL_OFF = 4;
	
	/**
	 * Resolved once in the static block; getCallerStack skips stack frames whose class name equals
	 * this class's name.
	 */
	static Class loggerClass;
	private final static String loggerClassName;
	
	private static String defaultNameSeparator;
	private static String defaultFileNameDateFormat;
	
	static{
		if(loggerClass == null){
			try{
				loggerClass = Class.forName("cat.io.Logger");
			}catch(ClassNotFoundException ex){
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		loggerClassName = loggerClass.getName();
	
		defaultNameSeparator = " ";
		defaultFileNameDateFormat = "yyyy-MM-dd";
	}
	public static String getDefaultNameSeparator(){
		return defaultNameSeparator;
	}
	public static void setDefaultNameSeparator(String nameSeparator){
		Logger.defaultNameSeparator = nameSeparator;
	}
	public static void setDefaultFileNameDateFormat(String defaultFileNameDateFormat){
		Logger.defaultFileNameDateFormat = defaultFileNameDateFormat;
	}
	public static String getDefaultFileNameDateFormat(){
		return defaultFileNameDateFormat;
	}
	
	/**
	 * These formatters and the shared Date are reset and used inside the synchronized rollOver and
	 * subAppend, so entries on one logger do not interleave their use.
	 */
	private final SimpleDateFormat fileNameDateFormat;
	private final SimpleDateFormat dateTimeFormat;
	private final SimpleDateFormat timeFormat;
	private final Date now;
	
	private String nameSeparator;
	private String extName;
	
	private PrintWriter out;
	private PrintWriter extOut;
	
	private String curFileName;
	
	/**
	 * A message of level L reaches the main writer when level <= L and the extend writer when
	 * extendLevel <= L. For example, with level INFO (1) and extendLevel DEBUG (0), a debug entry
	 * (0) goes only to the extend writer.
	 */
	private int level;
	private int extendLevel;
	private boolean showLogLevel;
	
	private boolean logCallerInfo;
	private int logCallerInfoLevel;
	
	private boolean isClesed;
	private final File path;
	private final String name;
	private final boolean isFileLog;
	
	/**
	 * Each field is first set to its default and then overwritten from the arguments. The stream
	 * is wrapped in a PrintWriter that flushes on every println.
	 */
	public Logger(OutputStream out, int level){
		fileNameDateFormat = new SimpleDateFormat(defaultFileNameDateFormat);
		dateTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		now = new Date();
		
		nameSeparator = defaultNameSeparator;
		extName = ".log";
		
		this.out = null;
		extOut = null;
		
		curFileName = null;
		
		this.level = LOG_LEVEL_INFO;
		extendLevel = LOG_LEVEL_DEBUG;
		showLogLevel = false;
		
		logCallerInfo = false;
		logCallerInfoLevel = LOG_LEVEL_DEBUG;
		
		this.path = null;
		this.name = "<OutputStream>";
		this.out = new PrintWriter(out, true);
		this.level = level;
		this.isFileLog = false;
	}
	public Logger(Writer out, int level){
		fileNameDateFormat = new SimpleDateFormat(defaultFileNameDateFormat);
		dateTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		now = new Date();
		
		nameSeparator = defaultNameSeparator;
		extName = ".log";
		
		this.out = null;
		extOut = null;
		
		curFileName = null;
		
		this.level = LOG_LEVEL_INFO;
		extendLevel = LOG_LEVEL_DEBUG;
		showLogLevel = false;
		
		logCallerInfo = false;
		logCallerInfoLevel = LOG_LEVEL_DEBUG;
		
		this.path = null;
		this.name = "<Writer>";
		this.out = new PrintWriter(out, true);
		this.level = level;
		this.isFileLog = false;
	}
	/**
	 * A null name becomes "", so files are named by date alone. An extension "txt" becomes ".txt",
	 * and a null or empty one keeps ".log". The final rollOver opens the first file, so a failure
	 * to open it leaves the constructor with an IOException.
	 */
	public Logger(String logPath, String name, String extName, int level) throws IOException{
		fileNameDateFormat = new SimpleDateFormat(defaultFileNameDateFormat);
		dateTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		now = new Date();
		
		nameSeparator = defaultNameSeparator;
		this.extName = ".log";
		
		this.out = null;
		extOut = null;
		
		curFileName = null;
		
		this.level = LOG_LEVEL_INFO;
		extendLevel = LOG_LEVEL_DEBUG;
		showLogLevel = false;
		
		logCallerInfo = false;
		logCallerInfoLevel = LOG_LEVEL_DEBUG;
	
		this.path = new File(logPath);
		if(!path.exists()){
			if(!path.mkdirs()) throw new IOException("无法创建日志文件路径\"" + path + "\"");
		}
		this.name = (name == null ? "" : name);
		if(extName != null && extName.length() > 0){
			this.extName = (extName.startsWith(".") ? extName :"." + extName );
		}
		this.level = level;
		this.isFileLog = true;
		rollOver();
	}
	public Logger(String name) throws IOException{
		this(".", name, LOG_LEVEL_INFO);
	}
	public Logger(String name, int level) throws IOException{
		this(".", name, level);
	}
	public Logger(String path, String name) throws IOException{
		this(path, name, LOG_LEVEL_INFO);
	}
	public Logger(String path, String name, int level) throws IOException{
		this(path, name, ".log", level);
	}
	
	public Logger(OutputStream out){
		this(out, LOG_LEVEL_INFO);
	}
	public Logger(Writer out){
		this(out, LOG_LEVEL_INFO);
	}
	public Logger(){
		this(System.out);
	}
	public Logger(int level){
		this(System.out, level);
	}
	
	public boolean isClesed(){
		return isClesed;
	}
	
	/**
	 * Only file logs close their writer. A caller-supplied stream or writer, and the extend
	 * writer, are just dropped and stay open. Any later log call throws IllegalStateException.
	 */
	public synchronized void close(){
		if(isFileLog){
			if(out != null){
				out.close();
				curFileName = null;
			}
		}
		out = null;
		extOut = null;
		isClesed = true;
	}
	
	public String getExtName(){
		return extName;
	}
	
	public String getName(){
		return name;
	}
	/**
	 * This pattern stamps every extend-writer line and the main lines of stream loggers; file
	 * loggers stamp their main lines with timeFormat instead, since the date is already in the
	 * file name.
	 */
	public void setDateTimeFormat(String dateTimeFormat){
		this.dateTimeFormat.applyPattern(dateTimeFormat);
	}
	public void setTimeFormat(String timeFormat){
		this.timeFormat.applyPattern(timeFormat);
	}
	public boolean isFileLog(){
		return isFileLog;
	}
	
	public int getLevel(){
		return level;
	}
	public void setLevel(int level){
		this.level = level;
	}
	public int getExtendLevel(){
		return extendLevel;
	}
	public void setExtendLevel(int extendLevel){
		this.extendLevel = extendLevel;
	}
	
	public void setShowLogLevel(boolean showLogLevel){
		this.showLogLevel = showLogLevel;
	}
	public boolean isShowLogLevel(){
		return showLogLevel;
	}
	
	public boolean isLogCallerInfo(){
		return logCallerInfo;
	}
	public void setLogCallerInfo(boolean logCallerInfo){
		this.logCallerInfo = logCallerInfo;
	}
	
	public int getLogCallerInfoLevel(){
		return logCallerInfoLevel;
	}
	public void setLogCallerInfoLevel(int logCallerInfoLevel){
		this.logCallerInfoLevel = logCallerInfoLevel;
	}
	
	/**
	 * Returns null for stream loggers and after close.
	 */
	public String getCurFileName(){
		return ((isClesed() || !isFileLog) ? null : curFileName);
	}
	
	public File getPath(){
		return path;
	}
	
	public synchronized void setExtendOutputStream(OutputStream extOut){
		if(extOut != null){
			this.extOut = new PrintWriter(extOut, true);
		}else{
			this.extOut = null;
		}
	}
	
	/**
	 * A PrintWriter is used as given, keeping its own flush setting; any other writer is wrapped
	 * to flush on every println.
	 */
	public synchronized void setExtendWriter(Writer extOut){
		if(extOut != null){
			if(extOut instanceof PrintWriter){
				this.extOut = (PrintWriter)extOut;
			}else{
				this.extOut = new PrintWriter(extOut, true);
			}
		}else{
			this.extOut = null;
		}
	}
	
	public PrintWriter getExtendWriter(){
		return extOut;
	}
	
	/**
	 * If rolling over fails, the error is reported on System.err and the entry still goes to the
	 * writer that is already open.
	 */
	protected void append(String message, Throwable exception, int logLevel){
		if(isFileLog){
			try{
				rollOver();
			}catch(IOException e){
				System.err.println("日志对象\"" + name + "\"日期滚动异常");
				e.printStackTrace(System.err);
			}
		}
		subAppend(message, exception, logLevel);
	}
	
	/**
	 * The name is the log name, the separator and the formatted date, then the extension. For
	 * example, name "app" with the defaults gives "app " + date + ".log", and an empty name drops
	 * the separator. A new file is opened whenever this string differs from the current one, so a
	 * date pattern with hours would roll every hour.
	 */
	protected synchronized void rollOver() throws IOException{
		if(isFileLog && !isClesed){
			now.setTime(System.currentTimeMillis());
			String fileName = (name.length() > 0 ? name + nameSeparator : "") + fileNameDateFormat.format(now) + extName;
			if(!fileName.equals(curFileName)){
				PrintWriter old = out;
				// Files are opened in append mode, so restarting on the same day adds to the
				// existing file and does not truncate it. The old writer closes only once the new
				// one is open, so a failed open is tried again with the next entry.
				out = new PrintWriter(new FileOutputStream(new File(path, fileName), true), true);
				curFileName = fileName;
				if(old != null) old.close();
			}
		}
	}
	
	/**
	 * Checks closed again under the lock, because log tests it without holding it. Lines look like
	 * "[time] LEVEL message"; the level tag appears only when showLogLevel is set. A stack trace
	 * follows on each sink whose threshold passed.
	 */
	protected synchronized void subAppend(String message, Throwable exception, int logLevel){
		if(isClesed) return;
		now.setTime(System.currentTimeMillis());
		if(level <= logLevel){
			if(isFileLog){
				out.println("[" + timeFormat.format(now) + "] " + (showLogLevel ? getLogLevelString(logLevel) : "") + message);
			}else{
				out.println("[" + dateTimeFormat.format(now) + "] " + (showLogLevel ? getLogLevelString(logLevel) : "") + message);
			}
		}
		if(extOut != null && extendLevel <= logLevel){
			extOut.println("[" + dateTimeFormat.format(now) + "] " + (showLogLevel ? getLogLevelString(logLevel) : "") + message);
		}
		if(exception != null){
			if(level <= logLevel) exception.printStackTrace(out);
			if(extOut != null && extendLevel <= logLevel) exception.printStackTrace(extOut);
		}
	}
	
	public void error(String message){
		error(message, null);
	}
	public void error(String message, Throwable exception){
		log(message, exception, LOG_LEVEL_ERROR);
	}

	public void error(String message, boolean logCallerInfo){
		error(message, null, logCallerInfo);
	}
	public void error(String message, Throwable exception, boolean logCallerInfo){
		log(message, exception, LOG_LEVEL_ERROR, logCallerInfo);
	}
	
	public void warn(String message){
		warn(message, null);
	}
	public void warn(String message, Throwable exception){
		log(message, exception, LOG_LEVEL_WARN);
	}
	
	public void warn(String message, boolean logCallerInfo){
		warn(message, null, logCallerInfo);
	}
	public void warn(String message, Throwable exception, boolean logCallerInfo){
		log(message, exception, LOG_LEVEL_WARN, logCallerInfo);
	}
	
	public void info(String message){
		info(message, null);
	}
	public void info(String message, Throwable exception){
		log(message, exception, LOG_LEVEL_INFO);
	}
	
	public void info(String message, boolean logCallerInfo){
		info(message, null, logCallerInfo);
	}
	public void info(String message, Throwable exception, boolean logCallerInfo){
		log(message, exception, LOG_LEVEL_INFO, logCallerInfo);
	}
	
	public void debug(String message){
		debug(message, null);
	}
	public void debug(String message, Throwable exception){
		log(message, exception, LOG_LEVEL_DEBUG);
	}
	
	public void debug(String message, boolean logCallerInfo){
		debug(message, null, logCallerInfo);
	}
	public void debug(String message, Throwable exception, boolean logCallerInfo){
		log(message, exception, LOG_LEVEL_DEBUG, logCallerInfo);
	}
	
	/**
	 * Caller info is added automatically only when it is enabled and logLevel <=
	 * logCallerInfoLevel. With the default DEBUG (0), only debug entries get it. The boolean
	 * overloads bypass this rule.
	 */
	public void log(String message, Throwable exception, int logLevel){
		log(message, exception, logLevel, (logLevel <= logCallerInfoLevel) && logCallerInfo);
	}
	
	/**
	 * Returns before building the caller string when no sink would take the entry. For example,
	 * with level INFO, no extend writer and a debug entry, nothing is done. Levels of OFF (4) or
	 * above are never written.
	 */
	public void log(String message, Throwable exception, int logLevel, final boolean logCallerInfo){
		if(isClesed) throw new IllegalStateException("日志对象已关闭.");
		if(logLevel >= LOG_LEVEL_OFF) return;
		if(level > logLevel && (extendLevel > logLevel || extOut == null)) return;
		
		if(logCallerInfo) message = (getCallerStack() + " " + message);
		append(message, exception, logLevel);
	}
	
	/**
	 * The first frame not belonging to this class is the code that called into the logger,
	 * rendered by StackTraceElement.toString. Returns "" if every frame belongs to this class.
	 */
	private static String getCallerStack(){
		StackTraceElement[] callStack = new Throwable().getStackTrace();
		for(int i = 0; i < callStack.length; i++){
			if(!callStack[i].getClassName().equals(loggerClassName)){
				return callStack[i].toString();
			}
		}
		return "";
	}
	
	/**
	 * Each tag ends in a space so it can sit directly before the message; unknown levels get "".
	 */
	private static String getLogLevelString(int level){
		switch(level){
			case LOG_LEVEL_ERROR:
				return "ERROR ";
			case LOG_LEVEL_WARN:
				return "WARN ";
			case LOG_LEVEL_INFO:
				return "INFO ";
			case LOG_LEVEL_DEBUG:
				return "DEBUG ";
		}
		return "";
	}
}
