/*
 * Gathers host statistics (disks, memory, processes, CPU load and network traffic) by running
 * operating-system commands and parsing their text output. getSystemInfo collects all of them into
 * one Mapping, and each getX dispatcher picks a Windows or Linux variant from getOS, returning
 * null (0 for CPU) on other systems. Every command goes through readCommandOutput, and Windows
 * tables go through readWindowsWMIC, which cuts fixed-width columns at the header's positions.
 * Network and Windows process readings take two samples one second apart and report differences,
 * so each of those calls blocks for about a second.
 */
package cat.util.info;

import cat.types.Type;
import cat.types.Value;
import cat.util.Bytes;
import cat.util.DataRow;
import cat.util.DataSet;
import cat.util.Mapping;
import cat.util.StringList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class SystemInfo {

	public static final int OS_UNKNOWN = 0, OS_WINDOWS = 1, OS_LINUX = 2;

	/**
	 * Matches the lower-cased os.name prefix, so "Windows 10" gives OS_WINDOWS and any name not
	 * starting with windows or linux gives OS_UNKNOWN.
	 */
	public static int getOS() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.startsWith("windows")) {
			return OS_WINDOWS;
		} else if (os.startsWith("linux")) {
			return OS_LINUX;
		} else {
			return OS_UNKNOWN;
		}
	}

	public static Mapping getSystemInfo() throws Exception {
		Mapping m = new Mapping();

		m.put("disk-info", getDiskInfo());
		m.put("memery-info", getMemeryInfo());
		m.put("process-info", getProcessInfo());
		if (getOS() == OS_WINDOWS) {
			// Reuses the process table gathered above, so the ratio comes from the same sample
			// instead of another one-second sampling run.
			m.setDouble("cpu-ratio", getWindowsCpuRatio((DataSet) m.get("process-info")));
		} else {
			m.setDouble("cpu-ratio", getCpuRatio());
		}
		m.put("net-stat", getNetStat());

		return m;
	}

	public static Mapping getNetStat() throws Exception {
		switch (getOS()) {
			case OS_WINDOWS:
				return getWindowsNetStat();
			case OS_LINUX:
				return getLinuxNetStat();
		}
		return null;
	}

	/**
	 * Takes line index 4 of two netstat -e runs, skips its first six characters and splits the
	 * rest on whitespace; the first two numbers are the received and sent counters, and each
	 * result is the difference over one second, e.g. 1000 then 5000 gives in = 4000.
	 */
	public static Mapping getWindowsNetStat() throws Exception {
		Mapping m = new Mapping();

		StringList s = readCommandOutput("netstat -e");
		Thread.sleep(1000);
		StringList s2 = readCommandOutput("netstat -e");

		String[] ss = s.getString(4).substring(6).trim().split("[\\s]+");
		long l1 = Type.getLong(ss[0], 0), l2 = Type.getLong(ss[1], 0);
		ss = s2.getString(4).substring(6).trim().split("[\\s]+");
		long l3 = Type.getLong(ss[0], 0), l4 = Type.getLong(ss[1], 0);

		m.setLong("in", l3 - l1);
		m.setLong("out", l4 - l2);
		return m;
	}

	public static Mapping getLinuxNetStat() throws Exception {
		Mapping m = new Mapping();

		StringList s1 = readCommandOutput("cat /proc/net/dev");
		Thread.sleep(1000);
		StringList s2 = readCommandOutput("cat /proc/net/dev");
		StringList[] ss = {s1, s2};
		long[] max = new long[2], maxTotal = new long[2];

		for (int i = 0; i < ss.length; i++) {
			s1 = ss[i];
			// Lines before index 3 are skipped, and any line without a colon is not an interface
			// line.
			for (int j = 3; j < s1.size(); j++) {
				String s = s1.getString(j);
				int k = s.indexOf(':');
				if (k == -1) {
					continue;
				}
				String name = s.substring(0, k).trim();
				String data = s.substring(k + 1).trim();
				// matches needs the whole name to fit, so eth0 is counted but wlan0 or eth0.1 are
				// not.
				if (name.matches("eth\\d+")) {
					String[] s3 = data.split("[\\s]+");
					max[i] += Type.getLong(s3[0], 0);
					// In /proc/net/dev, field 0 after the colon is received bytes and field 8 is
					// transmitted bytes; max and maxTotal hold their sums per sample.
					maxTotal[i] += Type.getLong(s3[8], 0);
				}
			}
		}

		m.setLong("in", max[1] - max[0]);
		m.setLong("out", maxTotal[1] - maxTotal[0]);

		return m;
	}

	public static double getCpuRatio() throws Exception {
		switch (getOS()) {
			case OS_WINDOWS:
				return getWindowsCpuRatio();
			case OS_LINUX:
				return getLinuxCpuRatio();
		}
		return 0d;
	}

	public static double getWindowsCpuRatio() throws Exception {
		return getWindowsCpuRatio(getProcessInfo());
	}

	/**
	 * Adds the cpu percentages of every process except System and System Idle Process, giving the
	 * busy share of the sampled interval.
	 */
	private static double getWindowsCpuRatio(DataSet ds) {
		double d = 0;
		for (int i = 0; i < ds.getRowCount(); i++) {
			String s = ds.cell("name", i).getString();
			if ("System".equalsIgnoreCase(s) || "System Idle Process".equalsIgnoreCase(s)) {
				continue;
			}
			d += ds.cell("cpu", i).getDouble();
		}
		return d;
	}

	public static double getLinuxCpuRatio() throws Exception {
		StringList s = readCommandOutput("top -bi -n 1");
		double idle;

		// On 2.4 kernels, top prints idle after "iowait" on line 4. On later kernels, idle is the
		// number before "id," on line 2, printed with or without a '%'.
		if (getLinuxReleaseVersion().startsWith("2.4")) {
			String rs = s.getString(4);
			int i = rs.indexOf("iowait");
			rs = rs.substring(i + 6);
			rs = rs.substring(0, rs.indexOf("%")).trim();
			idle = Type.getDouble(rs, 0d);
		} else {
			String rs = s.getString(2);
			rs = rs.substring(0, rs.indexOf("id,")).replace('%', ' ').trim();
			// Keeps the number after the last space or comma, e.g. "%Cpu(s):  2.0 us, 96.5 id,"
			// becomes "96.5" and the method returns 3.5.
			rs = rs.substring(Math.max(rs.lastIndexOf(' '), rs.lastIndexOf(',')) + 1);
			idle = Type.getDouble(rs, 0d);
		}

		return 100d - idle;
	}

	public static DataSet getProcessInfo() throws Exception {
		switch (getOS()) {
			case OS_WINDOWS:
				return getWindowsProcessInfo();
			case OS_LINUX:
				return getLinuxProcessInfo();
		}
		return null;
	}

	public static DataSet getWindowsProcessInfo() throws Exception {
		// WMIC lists the requested columns in alphabetical order
		String[] s = {"cmd", "ktime", "name", "pid", "threads", "utime", "memery"};
		DataSet ds = readWindowsWMIC("wmic process get Name,ProcessId,ThreadCount,KernelModeTime,UserModeTime,WorkingSetSize,CommandLine"),
				ds2;
		Thread.sleep(1000);
		ds2 = readWindowsWMIC("wmic process get Name,ProcessId,ThreadCount,KernelModeTime,UserModeTime,WorkingSetSize,CommandLine");

		for (int i = 0; i < s.length; i++) {
			ds.setColumnName(i, s[i]);
		}
		for (int i = 0; i < ds.getRowCount(); i++) {
			// Re-stores each pid as an int before the ascending pid sort that the pairing loop
			// below relies on.
			ds.cell("pid", i).setInt(ds.cell("pid", i).getInt());
		}
		ds.sort("pid", true);

		for (int i = 0; i < s.length; i++) {
			ds2.setColumnName(i, s[i]);
		}
		for (int i = 0; i < ds2.getRowCount(); i++) {
			ds2.cell("pid", i).setInt(ds2.cell("pid", i).getInt());
		}
		ds2.sort("pid", true);

		long totalTime = 0;
		// Both sets are sorted by ascending pid. Rows whose pid exists in only one sample are
		// removed until the rows pair up by index.
		for (int i = 0; i < ds.getRowCount() && i < ds2.getRowCount(); i++) {
			int pid1 = ds.cell("pid", i).getInt(), pid2 = ds2.cell("pid", i).getInt();

			if (pid1 == pid2) {
				long ktime1 = ds.cell("ktime", i).getLong(),
						ktime2 = ds2.cell("ktime", i).getLong(),
						utime1 = ds.cell("utime", i).getLong(),
						utime2 = ds2.cell("utime", i).getLong();
				long addTime = (ktime2 - ktime1) + (utime2 - utime1);
				// the ktime column now holds the time used between both samples
				ds.cell("ktime", i).setLong(addTime);
				totalTime += addTime;
				continue;
			} else if (pid1 < pid2) {
				// Removing row i shifts the next row into i, and the i-- below re-examines that
				// index; e.g. ds pids 4,8,12 and ds2 pids 4,12: at i=1, 8 is removed, then 12
				// pairs with 12.
				ds.removeRow(i);
			} else if (pid1 > pid2) {
				ds2.removeRow(i);
			} else {
				continue;
			}

			i--;
		}
		// Removes every leftover row, so that every row in ds has a matching row in ds2.
		while (ds.getRowCount() > ds2.getRowCount()) {
			ds.removeRow(ds.getRowCount() - 1);
		}

		// Column 1 (ktime) now holds the kernel plus user time delta and column 5 (utime) is
		// reused for the result.
		ds.setColumnName(1, "ctime");
		ds.setColumnName(5, "cpu");
		for (int i = 0; i < ds.getRowCount(); i++) {
			Value val = ds.cell("cpu", i);
			// Per-mille is computed in long arithmetic, then divided by 10d for a percent, e.g.
			// ctime 250 of totalTime 1000 gives 250 then 25.0.
			val.setDouble(ds.cell("ctime", i).getLong() * 1000 / totalTime / 10d);
		}
		// Leaves cmd, name, pid, threads, cpu and memery, the same columns in the same order as
		// getLinuxProcessInfo.
		ds.removeColumn("ctime");

		return ds;
	}

	/**
	 * Parses ps output after dropping its header line; the final nextToken("") takes the rest of
	 * the line, so commands containing spaces stay whole.
	 */
	public static DataSet getLinuxProcessInfo() throws Exception {
		DataSet ds = DataSet.wrap();
		int cc;
		ds.addColumn("cmd");
		ds.addColumn("name");
		ds.addColumn("pid");
		ds.addColumn("threads");
		ds.addColumn("cpu");
		ds.addColumn("memery");

		cc = getLinuxProcessorCount();
		if (cc <= 0) {
			cc = 1;
		}
		StringList s = readCommandOutput("ps -eo comm,pid,thcount,pcpu,rss,cmd");
		s.removeFirstString();
		for (String rs : (Iterable<String>) s) {
			StringTokenizer st = new StringTokenizer(rs);
			String name = st.nextToken();
			String pid = st.nextToken();
			String thcount = st.nextToken();
			String pcpu = st.nextToken();
			String rss = st.nextToken();
			String cmd = st.nextToken("");
			DataRow row = ds.addRow();
			row.value("cmd").set(cmd);
			row.value("name").set(name);
			row.value("pid").setInt(Type.getInt(pid, 0));
			row.value("threads").setInt(Type.getInt(thcount, 0));
			// pcpu is per processor, so dividing by the processor count gives a share of all CPUs,
			// e.g. 200.0 on 4 processors becomes 50.0.
			row.value("cpu").setDouble(Type.getDouble(pcpu, 0d) / cc);
			// rss is in KiB; multiplying by 1024 gives bytes.
			row.value("memery").setLong(Type.getLong(rss, 0) * 1024);
		}

		return ds;
	}

	/**
	 * Counts /proc/cpuinfo lines starting with "processor", with a floor of 1 so callers can
	 * divide by it.
	 */
	public static int getLinuxProcessorCount() throws Exception {
		StringList s = readCommandOutput("cat /proc/cpuinfo");
		int cc = 0;

		for (int i = 0; i < s.size(); i++) {
			if (s.getString(i).startsWith("processor")) {
				cc++;
			}
		}
		if (cc <= 0) {
			cc = 1;
		}
		return cc;
	}

	public static String getLinuxReleaseVersion() throws Exception {
		return readCommandOutput("uname -r").getFirstString();
	}

	public static Mapping getMemeryInfo() throws Exception {
		switch (getOS()) {
			case OS_WINDOWS:
				return getWindowsMemeryInfo();
			case OS_LINUX:
				return getLinuxMemeryInfo();
		}
		return null;
	}

	public static Mapping getWindowsMemeryInfo() throws Exception {
		DataSet q = readWindowsWMIC("wmic memlogical get TotalPhysicalMemory");
		// TotalPhysicalMemory is scaled by 1024, and used is the sum of every process working set;
		// free is what remains.
		long total = q.cell(0, 0).getLong() * 1024, used = 0;

		q = readWindowsWMIC("wmic process get WorkingSetSize");
		for (int i = 0; i < q.getRowCount(); i++) {
			used += q.cell(0, i).getLong();
		}

		Mapping m = new Mapping();
		m.setLong("total", total);
		m.setLong("used", used);
		m.setLong("free", total - used);

		return m;
	}

	public static Mapping getLinuxMemeryInfo() throws Exception {
		Mapping m = new Mapping();

		StringList s = readCommandOutput("free");
		if (s.size() == 0) {
			return m;
		}
		s.removeFirstString();

		// The first line after the header is the Mem: row, with total, used, free, shared,
		// buff/cache and available, all in KiB.
		StringTokenizer st = new StringTokenizer(s.getFirstString());
		st.nextToken();
		long total = Type.getLong(st.nextToken(), 0) * 1024,
				used = Type.getLong(st.nextToken(), 0) * 1024,
				free = Type.getLong(st.nextToken(), 0) * 1024;
		// Skips the shared column.
		st.nextToken();
		// buffers and cache count as free memory
		free += Type.getLong(st.nextToken(), 0) * 1024;

		m.setLong("total", total);
		// used is recomputed as total minus free including buff/cache, so the used token read
		// above is not stored; e.g. total 8000, free 1000, buff/cache 3000 KiB gives free and used
		// of 4000 KiB each, in bytes.
		m.setLong("used", total - free);
		m.setLong("free", free);

		return m;
	}

	public static DataSet getDiskInfo() throws Exception {
		switch (getOS()) {
			case OS_WINDOWS:
				return getWindowsDiskInfo();
			case OS_LINUX:
				return getLinuxDiskInfo();
		}
		return null;
	}

	public static DataSet getWindowsDiskInfo() throws Exception {
		// DriveType 3 selects local disks; columns are renamed by position, following WMIC's
		// alphabetical header order.
		DataSet ds = readWindowsWMIC("wmic logicaldisk where DriveType='3' get DeviceID,FreeSpace,Name,Size");

		ds.setColumnName(0, "device");
		ds.setColumnName(1, "free");
		ds.setColumnName(2, "name");
		ds.setColumnName(3, "size");

		return ds;
	}

	public static DataSet getLinuxDiskInfo() throws Exception {
		DataSet ds = DataSet.wrap();
		StringList s = readCommandOutput("df -lP");
		if (s.size() == 0) {
			return ds;
		}
		s.removeFirstString();
		ds.addColumn("device");
		ds.addColumn("free");
		ds.addColumn("name");
		ds.addColumn("size");

		// Each df -P line holds filesystem, size, used, available, capacity and mount point; used
		// and capacity are skipped and size and available are converted from KiB to bytes.
		while (s.isEmpty() == false) {
			String um = s.removeFirstString();
			StringTokenizer st = new StringTokenizer(um);
			DataRow row = ds.addRow();
			row.value("device").set(st.nextToken());
			row.value("size").set(st.nextToken());
			st.nextToken();
			row.value("free").set(st.nextToken());
			st.nextToken();
			row.value("name").set(st.nextToken());

			row.value("free").setLong(row.value("free").getLong() * 1024);
			row.value("size").setLong(row.value("size").getLong() * 1024);
		}

		return ds;
	}

	public static DataSet readWindowsWMIC(String cmd) throws Exception {
		DataSet ds = DataSet.wrap();
		StringList s = readCommandOutput(cmd);

		if (s.size() == 0) {
			return ds;
		}
		String slotname = s.removeFirstString();
		// A header of ten characters or fewer is treated as no table, and an empty DataSet is
		// returned.
		if (slotname == null || slotname.length() <= 10) {
			return ds;
		}
		StringTokenizer st = new StringTokenizer(slotname.trim());
		while (st.hasMoreTokens()) {
			ds.addColumn(st.nextToken());
		}

		// column values are located by the header's byte positions
		int[] pos = new int[ds.getColumnCount()];
		for (int i = 0; i < ds.getColumnCount(); i++) {
			pos[i] = slotname.indexOf(ds.columnIndexToName(i));
		}
		int lastcol = ds.getColumnCount() - 1, lastpos = pos[lastcol];

		while (s.isEmpty() == false) {
			String l = s.removeFirstString();
			// Lines shorter than the last column's start, such as blank lines, are skipped.
			if (l.length() == 0 || l.length() < lastpos) {
				continue;
			}
			DataRow row = ds.addRow();
			for (int i = 1; i < ds.getColumnCount(); i++) {
				row.value(i - 1).set(subBytesString(l, pos[i - 1], pos[i]).trim());
			}
			row.value(lastcol).set(subBytesString(l, pos[lastcol], -1).trim());
		}

		return ds;
	}

	/**
	 * Runs the command through Runtime.exec without a shell and closes its stdin so it does not
	 * wait for input; only stdout lines are collected, and the error stream is not read.
	 */
	public static StringList readCommandOutput(String cmd) throws Exception {
		StringList s = new StringList("\n");
		Process p = Runtime.getRuntime().exec(cmd);

		if (p != null) {
			p.getOutputStream().close();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try {
				String ln;
				while ((ln = in.readLine()) != null) {
					s.add(ln);
				}
			} finally {
				p.getInputStream().close();
			}
		}

		return s;
	}

	/**
	 * Slices the default-charset bytes of s, passing start and a length of end - start; an end of
	 * zero or less means the end of the string.
	 */
	public static String subBytesString(String s, int start, int end) {
		byte[] src = s.getBytes();
		if (end <= 0) {
			end = src.length;
		}
		src = Bytes.subBytes(src, start, end - start);
		return new String(src);
	}
}
