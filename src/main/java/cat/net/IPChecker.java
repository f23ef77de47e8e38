/*
 * Keeps an allow list of IPv4 addresses in three forms: exact addresses in a set, inclusive
 * numeric ranges stored as two-element long arrays, and dotted patterns kept as strings. check
 * tests an address against these in that order and returns true on the first hit. Single addresses
 * are normalized by a round trip through ipToLong and longToIP before they are stored. When
 * convertRangeToIPValve is positive, the two-argument add expands small ranges into single set
 * entries. The static helpers do the parsing, formatting and pattern matching for the instance
 * methods.
 */
package cat.net;

import cat.types.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * IP合法性检测器<br>
 * 要加入合法IP库中的IP地址，可以使用多种表达式：<br>
 * <li>直接添加ip字符串<br>
 * <li>添加ip范围<br>
 * <li>添加ip模式<br>
 * 在对输入的IP进行校验时，所输入的IP将依次与IP库中的IP数据进行比较。<br>
 * IP模式的每一段可以是：<code>x</code> | <code>x-x</code> | <code>*</code>，其中<code>x</code>是小于等于255的整数<br>
 * <pre>
 * 例如：<code>checker.add("192.168.1.1", "192.168.1.128");</code><br>
 * 校验时192.168.1.1-192.168.1.128之间的IP都是合法的。
 * </pre>
 */
public class IPChecker {
	protected final Set ips = new java.util.HashSet();
	protected final List ranges = new java.util.ArrayList();
	protected final List ptns = new java.util.ArrayList();
	protected int convertRangeToIPValve = 0;
	public static long ipToLong(String ip) {
		String[] a = ip.split("\\.");
		if (a.length == 4) {
			return (((long) Type.getInt(a[0], 0)) << 24) + (((long) Type.getInt(a[1], 0)) << 16) + (((long) Type.getInt(a[2], 0)) << 8) + (long) Type
					.getInt(a[3], 0);
		}

		return 0;
	}

	public static String longToIP(long ip) {
		long mask = 0xFFFFFFFF;
		ip = ip & mask;
		StringBuffer sb = new StringBuffer(String.valueOf((ip >> 24) & 255));
		sb.append(".");
		sb.append((ip >> 16) & 255);
		sb.append(".");
		sb.append((ip >> 8) & 255);
		sb.append(".");
		sb.append(ip & 255);
		return sb.toString();
	}

	public static boolean validateIP(String ip) {
		if (!ip.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) return false;
		String[] a = ip.split("\\.");
		if (a.length != 4) return false;
		int temp = Type.getInt(a[0], 0);
		if (temp <= 0 || temp > 255) return false;
		temp = Type.getInt(a[1], 0);
		if (temp < 0 || temp > 255) return false;
		temp = Type.getInt(a[2], 0);
		if (temp < 0 || temp > 255) return false;
		temp = Type.getInt(a[3], 0);
		if (temp <= 0 || temp > 255) return false;
		return true;
	}

	public static boolean matchesIP(String ip, String pattern) {
		if (ip.equals(pattern)) return true;
		String[] a = ip.split("\\.");
		String[] b = pattern.split("\\.");
		if (a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if (!b[i].equals("*")) {
				if (a[i].equals(b[i])) continue;
				int idx = b[i].indexOf('-');
				if (idx != -1) {
					int min = Type.getInt(b[i].substring(0, idx), 0);
					int max = Type.getInt(b[i].substring(idx + 1), 0);
					if ((min < 0) || (max > 255)) return false;
					int curr = Type.getInt(a[i], 0);
					if (curr < min || curr > max) return false;
				} else return false;
			}
		}
		return true;
	}

	public IPChecker() {
	}

	public IPChecker(int convertRangeToIPValve) {
		setConvertRangeToIPValve(convertRangeToIPValve);
	}

	/**获得：将IP范围转换为独立IP的阈值（默认：0， 不转换）*/
	public int getConvertRangeToIPValve() {
		return convertRangeToIPValve;
	}

	/**设置：将IP范围转换为独立IP的阈值（默认：0， 不转换），*/
	public void setConvertRangeToIPValve(int convertRangeToIPValve) {
		this.convertRangeToIPValve = convertRangeToIPValve;
	}

	public boolean addPattern(String pattern) {
		// Accepts exactly four segments, each of which is digits, "*" or "digits-digits". Unlike
		// add, a bad pattern throws instead of returning false, and duplicates are kept in the
		// list.
		String regex = "((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))\\.((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))" + "\\.((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))\\.((\\d{1,3})|(\\*)|(\\d{1,3}-\\d{1,3}))";
		if (!pattern.matches(regex)) throw new IllegalArgumentException("invalid ip pattern! [" + pattern + "]");
		return ptns.add(pattern);
	}

	/**添加ip到ip库*/
	public boolean add(String ip) {
		ip = ip.trim();
		if (validateIP(ip)) {
			long lip = ipToLong(ip);
			// Returns false when the address is invalid or its normalized form is already in the
			// set.
			return ips.add(longToIP(lip));
		}

		return false;
	}

	/**添加ip范围到ip库*/
	public boolean add(String ipStart, String ipEnd) {
		ipStart = ipStart.trim();
		ipEnd = ipEnd.trim();
		if (validateIP(ipStart) && validateIP(ipEnd)) {
			// If both ends are equal, the call is stored as a single address; a reversed range
			// returns false.
			if (ipStart.equals(ipEnd)) return add(ipStart);

			long lStart = ipToLong(ipStart);
			long lEnd = ipToLong(ipEnd);
			if (lStart > lEnd) return false;

			if (convertRangeToIPValve > 0 && lEnd - lStart < convertRangeToIPValve) {
				for (; lStart <= lEnd; lStart++)
					add(longToIP(lStart));

				return true;
			} else return ranges.add(new long[] { lStart, lEnd });
		} else return false;
	}

	public void clearIPs() {
		ips.clear();
	}

	public void clearRanges() {
		ranges.clear();
	}

	public void clearPatterns() {
		ptns.clear();
	}

	public void clear() {
		ips.clear();
		ranges.clear();
		ptns.clear();
	}

	public Set getIPSet() {
		// The getters return copies of the collections, so changing a copy leaves the checker
		// untouched; the range arrays inside are shared.
		return new HashSet(this.ips);
	}

	public List getRangeList() {
		return new ArrayList(this.ranges);
	}

	public List getPatternList() {
		return new ArrayList(this.ptns);
	}

	public boolean isEmpty() {
		return ips.isEmpty() && ranges.isEmpty() && ptns.isEmpty();
	}

	/**校验ip是否合法*/
	public boolean check(String ip) {
		if (ips.contains(ip)) return true;

		if (ranges.size() > 0) {
			long lnip = ipToLong(ip);
			// A result of 0 marks a malformed address, and the range test is skipped for it.
			if (lnip > 0) for (int i = 0; i < ranges.size(); i++) {
				long[] is = (long[]) ranges.get(i);
				if (lnip >= is[0] && lnip <= is[1]) return true;
			}
		}

		if (ptns.size() > 0) {
			for (int i = 0; i < ptns.size(); i++)
				if (matchesIP(ip, (String) ptns.get(i))) return true;
			return false;
		} else return false;
	}
}
