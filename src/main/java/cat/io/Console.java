/*
 * Runs a line-oriented command shell over a ConsoleInput/ConsoleOutput pair. run() prints a
 * prompt, reads a line and passes it to processInput. processInput expands %NAME% variables, takes
 * the first word as a lower-cased command name and hands the rest to invokeCommand. Lookup goes
 * first to user commands in cmds, then to the built-ins in sysCmds (gated by validSysCmd and
 * running), and otherwise to the default command. Each command is a CommandItem wrapping a
 * reflected public method. The CmdFuncs built-ins share the console's cwd, envs, running and
 * isShowPath fields, so exit ends the loop and cd changes the directory exec starts programs in.
 */
package cat.io;

import cat.util.Entity;
import cat.util.Mapping;
import cat.util.Sorter;
import cat.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <pre>
 * <b>标题: </b>控制台程序
 * <b>用法: </b>在控制台程序用此类实现控制台程序
 * 命令列表
 * cd  		设置当前目录，但不是工作目录，影响exec的当前目录
 * dir  	查看当前目录下的文件和目录列表
 * </pre>
 */
public class Console extends Entity {
    /**
     * One registered command: the resolved public method, the receiver to call it on, and whether
     * the console itself is passed as the first argument.
     */
    public static class CommandItem {
        private Method method;
        private Object src;
        private String description;
        private boolean needConsole;

        /**
         * @param src         类实例或者类
         * @param methodName  函数名
         * @param description 命令的简单说明
         */
        public CommandItem(Object src, String methodName, String description) throws SecurityException, NoSuchMethodException {
            // A null description becomes "" so toString, which help prints next to the command
            // name, never yields null.
            if (description == null) {
                description = "";
            }
            this.description = description;
            Class srcType;
            // Given a Class, the receiver stays null, so only a static method can be invoked;
            // given an instance, its runtime class is searched.
            if (src instanceof Class) {
                srcType = (Class) src;
                this.src = null;
            } else {
                srcType = src.getClass();
                this.src = src;
            }
            // The (Console, String) signature is tried first; any failure there, including a
            // missing method, silently falls through to the single-String form.
            boolean needfind = true;
            try {
                // The two Class objects are looked up once and cached in the static fields shared
                // by every CommandItem.
                Class[] atps = new Class[]{
                        consoleClass != null ? consoleClass : (consoleClass = Class.forName("cat.io.Console")),
                        stringClass != null ? stringClass : (stringClass = Class.forName("java.lang.String"))
                };
                method = srcType.getMethod(methodName, atps);
                needfind = false;
                needConsole = true;
            } catch (Exception e) {
            }
            if (needfind) {
                Class[] atps;
                try {
                    atps = new Class[]{
                            stringClass != null ? stringClass : (stringClass = Class.forName("java.lang.String"))
                    };
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                // If neither signature exists, NoSuchMethodException escapes the constructor, so a
                // bad registration fails when it is added rather than when it is typed.
                method = srcType.getMethod(methodName, atps);
                needConsole = false;
            }
        }

        /**
         * @param src        类实例或者类
         * @param methodName 函数名
         */
        public CommandItem(Object src, String methodName) throws SecurityException, NoSuchMethodException {
            this(src, methodName, "");
        }

        /**
         * Exceptions thrown by the target method reach the caller wrapped by Method.invoke, and
         * run prints them.
         */
        public void invoke(Console c, String s) throws Exception {
            if (needConsole) {
                method.invoke(src, new Object[]{c, s});
            } else {
                method.invoke(src, new Object[]{s});
            }
        }

        public String toString() {
            return description;
        }
    }

    /**
     * Lazily filled cache for CommandItem's signature lookup.
     */
    static Class consoleClass, stringClass;

    protected ConsoleInput consoleInput;
    protected ConsoleOutput consoleOutput;
    protected Logger logger;
    protected Properties envs;
    /**
     * User commands in insertion order. processInput lower-cases the typed name before the
     * exact-key lookup, so only lower-case keys can be reached from typed input.
     */
    protected Map cmds;
    /**
     * Built-in commands; the aliases ls and quit map to the very same CommandItem objects as dir
     * and exit.
     */
    private Map sysCmds;
    private CmdFuncs cmdFuncs;
    protected CommandItem defaultCMDItem = null;//默认执行的命令，非系统命令和用户定义命令时执行，一般用作查询信息等

    protected File cwd;
    private boolean isShowPath = false;//是否显示路径
    private boolean validSysCmd = true;//是否使用系统内置命令
    /**
     * Set by run and cleared by cmdExit; it also decides whether exit and quit are listed and
     * dispatched.
     */
    private boolean running = false;
    /**
     * Refreshed each time a prompt is printed, just before blocking on the next line.
     */
    private long lastActiveTime = System.currentTimeMillis();

    /**
     * 内部命令实现类
     */
    public class CmdFuncs {

        /**
         * Fallback when no default command is set; s is the command name re-joined with its
         * arguments.
         */
        public void cmdDefault(Console c, String s) throws Exception {
            consoleOutput.println("无效命令: " + s.trim());
            consoleOutput.println("help命令查看帮助");
        }

        /**
         * Built-ins are listed only when enabled, yet help itself stays reachable because
         * invokeCommand always lets it through.
         */
        public void cmdHelp(Console c, String s) {
            if (validSysCmd) {//只有开启了系统命令才显示系统命令
                for (Map.Entry entry : (Set<Map.Entry>) sysCmds.entrySet()) {
                    String cmdn = (String) entry.getKey();
                    // exit and quit are hidden before run starts, matching invokeCommand, which
                    // only dispatches them while running.
                    if (("exit".equalsIgnoreCase(cmdn) || "quit".equalsIgnoreCase(cmdn)) && !running) {//未启动前不显示exit和quit
                        continue;
                    }
                    consoleOutput.println(Strings.fillEndString(cmdn, 20, ' ') + "\t:" + entry.getValue().toString());
                }
                consoleOutput.println("--------------------");
            }
            for (Map.Entry entry : (Set<Map.Entry>) cmds.entrySet()) {
                consoleOutput.println(Strings.fillEndString("" + entry.getKey(), 20, ' ') + "\t:" + entry.getValue().toString());
            }
        }

        /**
         * Only "on" or "off" (any case, surrounding spaces ignored) change the flag; any other
         * argument leaves it as it was.
         */
        public void cmdShowPath(Console c, String s) throws Exception {
            if (s.toLowerCase().trim().equals("on")) {
                isShowPath = true;
            }
            if (s.toLowerCase().trim().equals("off")) {
                isShowPath = false;
            }
        }

        public void cmdPInfo(Console c, String s) throws IOException {
            consoleOutput.println("JVM    : " + System.getProperty("java.runtime.name", ""));
            consoleOutput.println("VER    : " + System.getProperty("java.vm.version", ""));
        }

        /**
         * A relative argument is resolved against the console's cwd, not the JVM's, and
         * canonicalized, so "cd .." from /a/b gives /a.
         */
        public void cmdCD(Console c, String s) throws IOException {
            if (s.length() == 0) {
                consoleOutput.println("请指定目录参数");
                return;
            }
            File dir = getCWD();
            File tmp = new File(s);
            if (tmp.isAbsolute()) {
                tmp = tmp.getCanonicalFile();
            } else {
                tmp = new File(dir, s).getCanonicalFile();//根据当前命令行目录，创建目录对象
            }
            // A missing target throws and leaves cwd unchanged; run prints the stack trace.
            if (!tmp.exists() || !tmp.isDirectory()) {
                throw new IOException("路径\"" + tmp + "\"不存在");
            }
            // setCWD checks and canonicalizes again and also refreshes the "cwd" variable.
            setCWD(tmp);
        }

        public void cmdDir(Console c, String s) {
            File tmp = getCWD();
            File[] fileList = tmp.listFiles();
            // Directories come first, then names in String order.
            Sorter.sort(fileList, new fileComparator());
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    consoleOutput.println(Strings.fillEndString(fileList[i].getName(), 20, ' ') + "\t<DIR>");
                } else {
                    consoleOutput.println(Strings.fillEndString(fileList[i].getName(), 20, ' ') + "\t" + fileList[i].length() + " bytes");
                }
            }
        }

        /**
         * "exit y" (any case) quits at once; otherwise a confirmation line is read from the same
         * input, and only "y" stops the loop.
         */
        public void cmdExit(Console c, String s) throws IOException {
            if (s.toLowerCase().equals("y")) {
                running = false;
            } else {
                consoleOutput.print("确定要退出本控制台吗？(Y/N)");
                if (consoleInput.readString().trim().toLowerCase().equals("y")) {
                    running = false;
                }
            }
        }

        /**
         * 设置环境变量
         */
        public void cmdSet(Console c, String s) {
            // Splits at the first '=', so "set a=b=c" stores "b=c" under a. A line without '=' is
            // ignored, and "set a=" removes a because setEnv drops empty values.
            int p = s.indexOf('=');
            if (p == -1) return;
            setEnv(s.substring(0, p), s.substring(p + 1));
        }

        /**
         * 列出环境变量
         */
        public void cmdEnvs(Console c, String s) {
            // Lines come out as KEY=value in the order the Properties key set yields them.
            String es[] = joinEnvs(envs);
            if (es.length > 0) {
                consoleOutput.println("当前环境变量:");
                for (int i = 0; i < es.length; i++) {
                    consoleOutput.println(es[i]);
                }
            } else {
                consoleOutput.println("没有设置任何环境变量");
            }
        }

        /**
         * Lines starting with '#' are routed here by processInput.
         */
        public void cmdCommand(Console c, String s) throws Exception {
            consoleOutput.println("暂时不支持此命令");
        }

        public void cmdExec(Console c, String s) throws Exception {
            s = s.trim();
            if (s.length() == 0) {
                return;
            }
            // Arguments are split on whitespace only; quotes get no special treatment.
            String cmds[] = parseArguments(s);
            File cwd = getCWD();
            File f = new File(cwd, cmds[0]);
            // The first token is tried as given, then with .com, .bat and .exe appended, all
            // relative to the console's cwd. The first match becomes an absolute path; with no
            // match the name is left for the system to resolve.
            if (f.exists() || (f = new File(cwd, cmds[0] + ".com")).exists() ||
                    (f = new File(cwd, cmds[0] + ".bat")).exists() || (f = new File(cwd, cmds[0] + ".exe")).exists()) {
                cmds[0] = f.getAbsolutePath();
            }
            try {
                // The envs array replaces the inherited environment and cwd becomes the process
                // directory. The process is started but neither waited for nor has its output
                // read.
                Runtime.getRuntime().exec(cmds, joinEnvs(envs), cwd);
            } catch (Exception ex) {
                ex.printStackTrace(consoleOutput);
                consoleOutput.println("执行外部程序失败");
            }

        }
    }

    public Console() {
        // Reads from System.in with a 40960-character buffer.
        consoleInput = new ConsoleInput(40960);
        consoleOutput = new ConsoleOutput();
        init();
    }

    public Console(ConsoleInput in, ConsoleOutput out) {
        if (in == null || out == null) {
            // Throwing null raises a NullPointerException, so neither stream may be null.
            throw null;
        }
        consoleInput = in;
        consoleOutput = out;
        init();
    }

    public Console(InputStream in, int inBufferSize, OutputStream out, boolean outAutoFlush) {
        consoleInput = new ConsoleInput(in, inBufferSize);
        consoleOutput = new ConsoleOutput(out, outAutoFlush);
        init();
    }

    public Console(InputStream in, int inBufferSize, String inCharset, OutputStream out, boolean outAutoFlush, String outCharset) throws UnsupportedEncodingException {
        consoleInput = new ConsoleInput(in, inBufferSize, inCharset);
        consoleOutput = new ConsoleOutput(out, outAutoFlush, outCharset);
        init();
    }

    public Console(InputStream in, OutputStream out) {
        consoleInput = new ConsoleInput(in, 40960);
        consoleOutput = new ConsoleOutput(out);
        init();
    }

    /**
     * Order matters here: envs must exist before setEnv, and consoleOutput before the Logger. If
     * user.dir is unset the path falls back to ".", and a failed canonicalization keeps the
     * absolute path. A failed registration is printed rather than thrown, leaving the later
     * built-ins unregistered.
     */
    protected void init() {
        envs = new Properties();
        sysCmds = new LinkedHashMap();
        cmds = new LinkedHashMap();
        logger = new Logger(consoleOutput);
        cwd = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        try {
            cwd = cwd.getCanonicalFile();
        } catch (Exception e) {
        }
        setEnv("cwd", cwd.getPath());
        try {
            // CmdFuncs is an inner class, so its methods read and write this console's fields.
            cmdFuncs = (this).new CmdFuncs();
            sysCmds.put("cd", new CommandItem(cmdFuncs, "cmdCD", "改变当前控制目录（并非工作目录）"));
            sysCmds.put("dir", new CommandItem(cmdFuncs, "cmdDir", "列出当前控制目录的所有文件夹和目录,dir与ls等效"));
            sysCmds.put("ls", sysCmds.get("dir"));
            sysCmds.put("showpath", new CommandItem(cmdFuncs, "cmdShowPath", "输入提示行是否显示路径信息"));
            sysCmds.put("exec", new CommandItem(cmdFuncs, "cmdExec", "执行外部应用程序"));
            sysCmds.put("set", new CommandItem(cmdFuncs, "cmdSet", "设置环境变量"));
            sysCmds.put("envs", new CommandItem(cmdFuncs, "cmdEnvs", "列出当前设置的环境变量"));
            sysCmds.put("pinfo", new CommandItem(cmdFuncs, "cmdPInfo", "显示当前JVM进程ID和启动命令行字符串"));
            sysCmds.put("exit", new CommandItem(cmdFuncs, "cmdExit", "退出,quit等效"));
            sysCmds.put("quit", sysCmds.get("exit"));
            sysCmds.put("help", new CommandItem(cmdFuncs, "cmdHelp", "帮助"));
        } catch (Exception ex) {
            ex.printStackTrace(consoleOutput);
        }

    }

    public ConsoleInput getInput() {
        return consoleInput;
    }

    public ConsoleOutput getOutput() {
        return consoleOutput;
    }

    public Logger getLogger() {
        return logger;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public File getCWD() {
        return cwd;
    }

    /**
     * A relative string is resolved by File against the JVM working directory, not against the
     * console's cwd.
     */
    public void setCWD(String path) throws IOException {
        setCWD(new File(path));
    }

    public void setCWD(File f) throws IOException {
        if (f == null) {
            throw null;
        }
        if (!f.exists() || !f.isDirectory()) {
            throw new IOException("目录\"" + f + "\"无效");
        }
        // The canonical path is mirrored into the "cwd" variable so that %cwd% expands to it.
        cwd = f.getCanonicalFile();
        setEnv("cwd", cwd.getPath());
    }

    public void setShowPath(boolean showPath) {
        isShowPath = showPath;
    }

    /**
     * When false, built-ins are not dispatched except help, and exit/quit while running, and '#'
     * lines are no longer special.
     */
    public void validateSysCmd(boolean validSysCmd) {
        this.validSysCmd = validSysCmd;
    }

    public void setEnv(String key, String value) {
        // A null or empty value deletes the key, so envs never holds empty strings.
        if (value == null || value.length() == 0) {
            envs.remove(key);
        } else {
            envs.setProperty(key, value);
        }

    }

    public String getEnv(String key) {
        // A missing key yields "" rather than null.
        return envs.getProperty(key, "");
    }

    public Map envs() {
        return new Mapping(envs);
    }

    /**
     * 添加默认命令，未定义的命令时执行此命令
     *
     * @param instance   类实例或者类
     * @param methodName 方法名
     */
    public void setDefaultCommand(Object instance, String methodName) throws SecurityException, NoSuchMethodException {
        // The default command receives the whole line, as "name args", in its string argument.
        defaultCMDItem = new CommandItem(instance, methodName, "默认命令");
    }

    /**
     * 移除默认函数
     */
    public void removeDefaultCommand() {
        defaultCMDItem = null;
    }

    /**
     * 添加函数
     *
     * @param command    命令名
     * @param instance   类实例或者类
     * @param methodName 方法名
     */
    public void addCommand(String command, Object instance, String methodName) throws SecurityException, NoSuchMethodException {
        addCommand(command, instance, methodName, "");
    }

    /**
     * 添加函数
     *
     * @param command     命令名
     * @param instance    类实例或者类
     * @param methodName  方法名
     * @param description 描述
     */
    public void addCommand(String command, Object instance, String methodName, String description) throws SecurityException, NoSuchMethodException {
        // Re-adding a name replaces the old entry. A user command also shadows a built-in of the
        // same name, because invokeCommand checks cmds first.
        cmds.put(command, new CommandItem(instance, methodName, description));
    }

    /**
     * 移除函数
     *
     * @param command 命令名
     */
    public void removeCommand(String command) {
        cmds.remove(command);
    }

    /**
     * 清除函数
     */
    public void clearCommand() {
        cmds.clear();
    }

    public void close() throws IOException {
        consoleInput.close();
        consoleOutput.close();
    }

    /**
     * 执行命令行，有系统自动调度执行的命令实现
     *
     * @param cmd  命令
     * @param argv 参数
     */
    public void invokeCommand(String cmd, String argv) throws Exception {
        // Precedence is user command, then allowed built-in, then default. For example, with
        // validSysCmd false, "dir x" goes to the default handler as "dir x", while "help" still
        // runs.
        if (cmds.containsKey(cmd)) {
            ((CommandItem) cmds.get(cmd)).invoke(this, argv);
        } else if (sysCmds.containsKey(cmd) && (validSysCmd || "help".equalsIgnoreCase(cmd) || (("exit".equalsIgnoreCase(cmd) || "quit".equalsIgnoreCase(cmd)) && running))) {
            ((CommandItem) sysCmds.get(cmd)).invoke(this, argv);
        } else {
            if (defaultCMDItem != null) {
                // argv arrives trimmed, so "foo   bar" reaches the handler as "foo bar".
                defaultCMDItem.invoke(this, cmd + (argv.length() > 0 ? (" " + argv) : ""));
            } else {
                cmdFuncs.cmdDefault(this, cmd + (argv.length() > 0 ? (" " + argv) : ""));
            }
        }
    }

    /**
     * 处理输入的命令行文本
     *
     * @param input 输入的命令行
     * @return 没有命令时返回false，否则true
     */
    public boolean processInput(String input) throws Exception {
        // Returns false for null or blank input so that run skips the blank line after the prompt.
        if (input == null) {
            return false;
        }
        String commandStr = input.trim();
        if (commandStr.length() == 0) {
            return false;
        }
        // Variables are expanded before splitting, so a value can supply the command name or add
        // arguments. An unmatched % throws here.
        commandStr = replaceEnvs(commandStr);
        if (validSysCmd && commandStr.startsWith("#")) {
            cmdFuncs.cmdCommand(this, commandStr.substring(1).trim());
            return true;
        }
        String cmd;
        String argv = "";
        // Only a space separates the name, so a tab stays part of the command name.
        int pos = commandStr.indexOf(' ');//获取第一个空格的位置
        if (pos == -1) {
            // Only the command name is lower-cased; the arguments keep their case.
            cmd = commandStr.toLowerCase();
        } else {
            cmd = commandStr.substring(0, pos).toLowerCase();
            argv = commandStr.substring(pos + 1).trim();
        }
        invokeCommand(cmd, argv);
        return true;
    }

    /**
     * 循环等待处理用户输入命令
     */
    public void run() {
        // The loop ends when running is cleared, the read throws, or input ends. A command's
        // exception is printed and the loop goes on.
        running = true;
        while (running) {
            String path = getCWD().getPath();
            path = isShowPath ? path : "";
            consoleOutput.print(path + ">");
            lastActiveTime = System.currentTimeMillis();
            String inputs;
            try {
                inputs = consoleInput.readString();
            } catch (Exception ex) {
                break;
            }
            if (inputs == null) {//输入流已结束
                break;
            }
            try {
                // A blank line skips the extra empty line printed after each command.
                if (!processInput(inputs)) {
                    continue;
                }
            } catch (Exception ex) {
                ex.printStackTrace(consoleOutput);
            }
            consoleOutput.println();
        }
    }

    /**
     * StringTokenizer's default delimiters are space, tab, newline, carriage return and form feed.
     * Blank input gives a zero-length array.
     */
    public static String[] parseArguments(String s) {
        StringTokenizer st = new StringTokenizer(s.trim());
        List<String> ret = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            ret.add(st.nextToken());
        }
        String[] rets = new String[ret.size()];
        ret.toArray(rets);
        return rets;
    }

    /**
     * 连接所有环境变量字符串
     */
    private static String[] joinEnvs(Properties envs) {
        List<String> es = new ArrayList<String>();
        Set<String> tks = (Set<String>) (Set) envs.keySet();
        for (String key : tks) {
            es.add(key + "=" + envs.getProperty(key, ""));
        }
        String rets[] = new String[es.size()];
        es.toArray(rets);
        return rets;
    }

    /**
     * 使用环境变量代替命令行中使用环境变量的命令
     */
    private String replaceEnvs(String line) throws Exception {//语法为%NAME%
        StringBuffer sb = new StringBuffer();
        int off = 0, e;
        while (off < line.length() && (e = line.indexOf('%', off)) != -1) {
            int e2 = line.indexOf('%', e + 1);
            if (e2 == -1) {
                throw new Exception("通配符%使用不正确");
            }
            sb.append(line.substring(off, e));//追加%之前的内容
            String name = line.substring(e + 1, e2).trim();
            if (name.length() == 0) {//%% 用来表述一个%
                sb.append('%');
            } else {
                sb.append(envs.getProperty(name, name));
            }
            off = e2 + 1;
        }
        // Copies whatever follows the last %...% pair.
        if (off < line.length()) {
            sb.append(line.substring(off));
        }
        return sb.toString();
    }

    /**
     * Directories sort before files; within each group String.compareTo is case-sensitive, so "B"
     * comes before "a".
     */
    private static class fileComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            File f1 = (File) obj1;
            File f2 = (File) obj2;
            if (f1.isDirectory() && !f2.isDirectory()) {
                return -1;
            } else if (!f1.isDirectory() && f2.isDirectory()) {
                return 1;
            }
            return f1.getName().compareTo(f2.getName());
        }
    }
}
