package cat.util;

import cat.io.Stdio;
import cat.types.Type;
import cat.util.charset.Char;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 杂项类库
 */
public class MiscUtil
{
	static Class inetAddressClass;

	/**
	 * 交换数组里两个元素的位置
	 * @param ary 数组
	 * @param a 下标1
	 * @param b 下标2
	 */
	public static void swap(Object ary[], int a, int b)
	{
		swap(ary, a, ary, b);
	}

	/**
	 * 交换数组里两个元素的位置
	 * @param ary1 数组1
	 * @param a 下标1
	 * @param ary2 数组2
	 * @param b 下标2
	 */
	public static void swap(Object ary1[], int a, Object ary2[], int b)
	{
		if (ary1[a] != ary2[b])
		{
			Object temp = ary1[a];
			ary1[a] = ary2[b];
			ary2[b] = temp;
		}
	}

	/**
	 * 交换列表里两个元素的位置
	 * @param list 列表
	 * @param a 下标1
	 * @param b 下标2
	 */
	public static void swap(List list, int a, int b)
	{
		swap(list, a, list, b);
	}

	/**
	 * 交换列表里两个元素的位置
	 * @param list1 列表1
	 * @param a 下标1
	 * @param list2 列表2
	 * @param b 下标2
	 */
	public static void swap(List list1, int a, List list2, int b)
	{
		if (list1.get(a) != list2.get(b))
		{
			Object temp = list1.get(a);
			list1.set(a, list2.get(b));
			list2.set(b, temp);
		}
	}

	/**
	 * 反转字符串
	 * @param s 原始字符串
	 * @return 反转后的字符串
	 */
	public static String reverse(String s)
	{
		//创建容量较之大的缓冲区
		StringBuffer a = new StringBuffer(s.length() + 20);

		//从后至前添加原始字符串中的字符
		for (int i = s.length() - 1; i >= 0; i--)
		{
			a.append(s.charAt(i));
		}

		return a.toString();
	}

	/**
	 * 反转数组
	 * @param ary 原始数组
	 */
	public static void reverse(Object ary[])
	{
		int halfLen = ary.length / 2;

		for (int i = 0; i < halfLen; i++)
		{
			MiscUtil.swap(ary, i, ary.length - i - 1);
		}
	}

	/**
	 * 反转列表
	 * @param list 原始列表
	 */
	public static void reverse(List list)
	{
		int halfLen = list.size() / 2;

		for (int i = 0; i < halfLen; i++)
		{
			MiscUtil.swap(list, i, list.size() - i - 1);
		}
	}

	/**
	 * 组合
	 * @param a 成员总数
	 * @param b 成员各组的数量
	 * @return 组合数
	 */
	public static long countGroup(int a, int b)
	{
		//如果b为负数或大于a则返回0
		if ((b < 0) || (a < b))
		{
			return 0;
		}

		//如果所选取的数量等于成员总数则只一种组合
		if ((b == a) || (b == 0))
		{
			return 1;
		}

		//分子为a递减乘到b+1，分母为(a-b)的阶乘
		long c = 1;
		// Computes a!/(b!(a-b)!) as a*(a-1)*...*(b+1) over (a-b)!, dividing at each step, e.g.
		// a=5,b=2 gives 5/1=5, 5*4/2=10, 10*3/3=10. Each step's result is a whole binomial
		// coefficient, so the division is exact and the products stay small.
		for (int i = 1, n = a; i <= a - b; i++, n--)
		{
			c = c * n / i;
		}

		return c;
	}

	/**
	 * 排列
	 * @param a 成员总数
	 * @param b 成员各组的数量
	 * @return 排列数
	 */
	public static long countArrange(int a, int b)
	{
		//如果b为负数或大于a则返回0
		if ((b < 0) || (a < b))
		{
			return 0;
		}

		//如果不选取则只有一种组合
		if (b == 0)
		{
			return 1;
		}

		long c = 1;

		//将最大数除以减掉所选取数量的值阶乘
		for (int i = a - b + 1; i <= a; i++)
		{
			// Multiplies (a-b+1)..a, e.g. a=5,b=2 gives 4*5=20.
			c *= i;
		}

		return c;
	}

	/**
	 * 获得组合集合
	 * @param a 外部数据集合
	 * @param b 选取的数量
	 * @return 外部数据集合的所有组合集合
	 */
	public static Set getGroupSet(Set a, int b)
	{
		//返回的集合
		HashSet c = new HashSet();

		if (a.size() == b)
		{
			//如果两者数量相等则外部数据集合为唯一的组合
			c.add(new HashSet(a));
		}
		else if (a.size() > b)
		{
			// Each group is built once for every order its members can be picked in, and the
			// HashSet of HashSets drops the repeats; cost grows far faster than the result.
			Iterator it = a.iterator();

			if (b == 1)
			{
				while (it.hasNext())
				{
					HashSet single = new HashSet();
					single.add(it.next());
					c.add(single);
				}
			}
			else if (b > 1)
			{
				while (it.hasNext())
				{
					//先从外部数据集合取一个数

					Object e = it.next();

					//除掉此数字，使用递归调用在外部数据集合剩余数据勾选出所需要的数量
					HashSet d = new HashSet(a);
					d.remove(e);

					Set f = MiscUtil.getGroupSet(d, b - 1);

					//返回所获的集合并全部加上此数据
					Iterator futem = f.iterator();

					while (futem.hasNext())
					{
						// g is freshly created by the recursive call, so adding e does not affect
						// any group already stored in c.
						HashSet g = (HashSet) futem.next();
						g.add(e);
						c.add(g);
					}
				}
			}
		}

		return c;
	}

	/**
	 * 获得排列集合
	 * @param a 外部数据集合
	 * @param b 选取的数量
	 * @return 外部数据集合的所有排列集合
	 */
	public static Set getArrangeSet(List a, int b)
	{
		//返回的集合
		HashSet c = new HashSet();

		// A b of 0 or less yields an empty set, unlike countArrange which returns 1 for b==0.
		if (a.size() >= b)
		{
			Iterator it = a.iterator();

			if (b == 1)
			{
				while (it.hasNext())
				{
					ArrayList single = new ArrayList();
					single.add(it.next());
					c.add(single);
				}
			}
			else if (b > 1)
			{
				while (it.hasNext())
				{
					//先从外部数据集合取一个数
					Object e = it.next();

					//除掉此数字，使用递归调用在外部数据集合剩余数据勾选出所需要的数量
					List d = new ArrayList(a);
					// List.remove(Object) drops only the first equal element, so duplicate values
					// in a give equal arrangements that the HashSet merges.
					d.remove(e);

					Set f = MiscUtil.getArrangeSet(d, b - 1);

					//返回所获的集合并把此数据插入最前面
					Iterator futem = f.iterator();

					while (futem.hasNext())
					{
						List g = (List) futem.next();
						g.add(0, e);
						c.add(g);
					}
				}
			}
		}

		return c;
	}

	/**
	 * 获取指定长度的连续子列表，如1234取2时返回12,23,34
	 * @param a 外部数据集合
	 * @param b 子列表长度
	 * @return 所有指定长度的连续子列表
	 */
	public static List getRangeSet(List a, int b)
	{
		//返回的集合
		ArrayList c = new ArrayList();

		// Each entry is a subList view backed by a, so later structural changes to a invalidate
		// them. b larger than a.size() gives an empty list; b of 0 or less throws once i+b goes
		// outside 0..size.
		for (int i = 0; i <= a.size() - b; i++)
		{
			c.add(a.subList(i, i + b));
		}

		return c;
	}

	/**
	 * 阶乘运算
	 * @param a 被运算数字
	 * @return 阶乘结果
	 */
	public static int countFactorial(int a)
	{
		//负数时抛去参数错误异常
		if (a < 0)
		{
			throw new IllegalArgumentException();
		}

		//0时返回1

		if (a == 0)
		{
			return 1;
		}

		//递归累乘
		return a * countFactorial(a - 1);
	}

	private static Color getRandomColor(int min, int max)
	{
		Random rand = new Random();

		if (min > 255)
		{
			min = 255;
		}

		if (max > 255)
		{
			max = 255;
		}

		// nextInt requires diff>0, so callers must pass min<max after clamping to 255 or an
		// IllegalArgumentException is thrown.
		int diff = max - min;

		return new Color(
				min + rand.nextInt(diff),
				min + rand.nextInt(diff),
				min + rand.nextInt(diff));
	}

	/**
	 * 随机生成验证码
	 * @param code 验证码字符串
	 * @return 绘制好的验证码图片
	 */
	public static BufferedImage makeCheckImage(String code)
	{
		return makeCheckImage(code, null);
	}

	/**
	 * 随机生成验证码
	 * @param code 验证码字符串
	 * @param font 验证码字符串的字体
	 * @return 绘制好的验证码图片
	 */
	public static BufferedImage makeCheckImage(String code, Font font)
	{
		// Seeding with time and the code text varies the picture for the same code between calls.
		Random rand = new Random(System.currentTimeMillis() ^ code.hashCode());

		if (font == null)
		{
			boolean hasCdj = false;
			for (int i = 0; i < code.length(); i++)
			{
				if (Char.isCJK(code.charAt(i)))
				{
					hasCdj = true;
					break;
				}
			}

			font = new Font(hasCdj ? "隶书" : "Times New Roman",
							(rand.nextBoolean() ? Font.ITALIC : Font.PLAIN),
							18);
		}

		//使用字体尺寸计算图片尺寸
		Graphics temp = (new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)).getGraphics();
		temp.setFont(font);
		FontMetrics metrics = temp.getFontMetrics();
		// Width is 4px margin each side plus the 2px gap added after every character but the last,
		// matching drawX below.
		int cw = 8 + (code.length() - 1) * 2 +
				 metrics.stringWidth(code);
		int ch = metrics.getHeight();

		//生成一个指定尺寸的数据映像缓冲图
		BufferedImage img = new BufferedImage(cw, ch,
											  BufferedImage.TYPE_INT_RGB);

		Graphics g = img.getGraphics();

		//设置背景为亮色，以区分前景
		g.setColor(getRandomColor(180, 250));
		g.setFont(font);
		g.fillRect(0, 0, cw, ch);

		//绘制干扰噪点
		g.setColor(getRandomColor(140, 180));
		// Noise line count is an eighth of the pixel area, e.g. 80x20 image draws 200 lines.
		for (int i = 0, num = (cw * ch) / 8; i < num; i++)
		{
			final int x = rand.nextInt(cw), y = rand.nextInt(ch);
			g.drawLine(x, y,
					   x + rand.nextInt(12), y + rand.nextInt(12));
		}

		//绘制字符
		for (int i = 0, drawX = 4; i < code.length(); i++)
		{
			final String c = code.substring(i, i + 1);
			// Foreground color range stays darker than the background range 180..250 so characters
			// stay readable.
			g.setColor(getRandomColor(10 + rand.nextInt(50), 110 + rand.nextInt(60)));
			g.drawString(c, drawX, ch - 5);
			drawX += metrics.stringWidth(c) + 2;
		}

		g.dispose();

		return img;
	}

	/**
	 * 获取包名
	 * @param classPath 类名
	 * @return 包名
	 */
	public static String getPackageName(String classPath)
	{
		//获取最后一个.
		int pos = classPath.lastIndexOf('.');

		//如果没有找到.则没有包名存在则返回空字符串
		if (pos == -1)
		{
			return "";
		}
		else
		{
			return classPath.substring(0, pos);
		}
	}

	/**
	 * 获取不带内部类支持的主类名称
	 * @param classPath 类名
	 * @return 主类名
	 */
	public static String getBaseClassName(String classPath)
	{
		//获取第一个$的位置
		int pos = classPath.indexOf('$');

		//如果没有找到则返回全类名
		if (pos == -1)
		{
			return classPath;
		}
		else
		{
			//如果找到则返回第一个$之前的全类名
			return classPath.substring(0, pos);
		}
	}

	/**
	 * 去除冗余的类路径
	 * @param classPath 类路径
	 * @return 去除冗余后的路径
	 */
	public static String trimClassPath(String classPath)
	{
		return trimClassPath(classPath, null);
	}

	/**
	 * 去除冗余的类路径
	 * @param classPath 类路径
	 * @param dir 用于补全相对路径的上级目录
	 * @return 去除冗余后的路径
	 */
	public static String trimClassPath(String classPath, File dir)
	{
		if ((classPath == null) ||
			(classPath.length() == 0))
		{
			return "";
		}

		// Splits on the platform path separator, with ";" when the property is unset; the value is
		// used as a regex.
		String ps = System.getProperty("path.separator", ";");
		String paths[] = classPath.split(ps);

		StringList pathlist = new StringList();
		pathlist.setSeparator(ps);

		for (int i = 0; i < paths.length; i++)
		{
			paths[i] = paths[i].trim();

			if (paths[i].length() > 0)
			{
				//转换为标准文件，供过滤
				File curpath = new File(paths[i]);

				//如果有上级目录，则使用上级目录补全相对路径
				if ((!curpath.isAbsolute()) &&
					(dir != null))
				{
					curpath = new File(dir, paths[i]);
				}

				try
				{
					// Entries whose canonical path cannot be resolved are dropped without notice.
					pathlist.add(curpath.getCanonicalPath());
				}
				catch (Exception er)
				{
					;
				}
			}
		}
		return pathlist.toString();
	}

	/**
	 * 将类路径转换为文件组
	 * @param classPath 类路径
	 * @return 类路径组合中各项目的文件组
	 */
	public static File[] classPathToFiles(String classPath)
	{
		if ((classPath == null) || (classPath.length() == 0))
		{
			return new File[]
				   {};
		}

		String paths[] = classPath.split(System.getProperty("path.separator", ";"));
		LinkedList files = new LinkedList();

		for (int i = 0; i < paths.length; i++)
		{
			paths[i] = paths[i].trim();

			if (paths[i].length() > 0)
			{
				files.add(new File(paths[i]));
			}
		}

		File urlArray[] = new File[files.size()];
		files.toArray(urlArray);

		return urlArray;
	}

	/**
	 * 将类路径转换为URL组
	 * @param classPath 类路径
	 * @return 类路径所有项目的URL组
	 */
	public static URL[] classPathToURLs(String classPath)
	{
		if ((classPath == null) || (classPath.length() == 0))
		{
			return new URL[]
				   {};
		}

		String paths[] = classPath.split(System.getProperty("path.separator", ";"));
		LinkedList urls = new LinkedList();

		for (int i = 0; i < paths.length; i++)
		{
			paths[i] = paths[i].trim();

			if (paths[i].length() > 0)
			{
				//URL必须为标准URL，所以File先转换一次
				try
				{
					// Entries that fail URL conversion are dropped without notice.
					urls.add(new File(paths[i]).toURL());
				}
				catch (MalformedURLException ex)
				{
					;
				}
			}
		}

		URL urlArray[] = new URL[urls.size()];
		urls.toArray(urlArray);

		return urlArray;
	}

	/**
	 * 搜索类路径下的类名
	 * @param classPath 类路径
	 * @param packageName 类所在的包
	 * @param subPackage 是否遍历子包
	 * @return 类名数组
	 */
	public static String[] searchPackageClasses(String classPath, String packageName, boolean subPackage)
	{
		//先将类路径转成URL类型，搜索出所有包内的类名
		return searchPackageClasses(
				classPathToURLs(
				classPath), packageName, subPackage);
	}

	/**
	 * 搜索类路径地址下的类名
	 * @param urls 类路径URL
	 * @param packageName 类所在的包
	 * @param subPackage 是否遍历子包
	 * @return 类名数组
	 */
	public static String[] searchPackageClasses(URL urls[], String packageName, boolean subPackage)
	{
		LinkedList filelist = new LinkedList();

		//只处理file协议并且文件存在的路径
		for (int i = 0; i < urls.length; i++)
		{
			if ("file".equalsIgnoreCase(urls[i].getProtocol()))
			{
				//URL地址转成File对象（toURI也处理windows下/D:XXXX样式的盘符，且不改变路径的大小写）
				File curdir;
				try { curdir = new File(urls[i].toURI()); } catch (Exception e) { continue; }

				if (curdir.exists())
				{
					filelist.add(curdir);
				}
			}
		}

		//LinkedList转数组

		File dirList[] = new File[filelist.size()];
		filelist.toArray(dirList);

		//将文件组交给搜索文件目录的方法处理
		return searchPackageClasses(dirList, packageName, subPackage);
	}

	/**
	 * 搜索类路径文件
	 * @param filelist 类路径
	 * @param packageName 类所在的包
	 * @param subPackage 是否遍历子包
	 * @return 类名数组
	 */
	public static String[] searchPackageClasses(File[] filelist, String packageName, boolean subPackage)
	{
		StringList classes = new StringList();

		String packagePath = packageName.replace('.', '/');

		ClassFileFilter filter = new ClassFileFilter(subPackage);

		for (int i = 0; i < filelist.length; i++)
		{
			File curdir = filelist[i];

			if (!curdir.exists())
			{
				continue;
			}

			String filename = curdir.getName().toLowerCase();

			//是jar包或zip包再处理
			if ((curdir.isFile()) &&
				((filename.endsWith(".jar")) || (filename.endsWith(".zip"))))
			{
				try
				{
					//使用ZipFile类导入此类的所有zip文档
					ZipFile jarFile = new ZipFile(curdir);

					Enumeration entrys = jarFile.entries();
					while (entrys.hasMoreElements())
					{
						//列出类路径各类，根据包路径匹配
						String entryName = ((ZipEntry) entrys.nextElement()).getName();

						if ((entryName.endsWith(".class")) &&
							(entryName.startsWith(packagePath + "/")))
						{
							//转换为标准类名

							String className = Stdio.removeExtName(entryName.substring(packagePath.length() + 1));

							if (subPackage)
							{
								classes.add(packageName + "." + className.replace('/', '.'));
							}
							else
							{
								//一部分视为子包形式
								//过滤后只取根下的类
								if (className.indexOf('/') == -1)
								{
									classes.add(packageName + "." + className);
								}
							}
						}
					}

					// An exception inside the loop skips this close, leaving the ZipFile open.
					jarFile.close();
				}
				catch (IOException ex)
				{
					;
				}
			}
			else if (curdir.isDirectory()) //普通文件夹直接寻找

			{
				File pkgDir = new File(curdir, packagePath);

				//匹配到文件夹
				if (pkgDir.exists())
				{
					//将符合条件的子文件、目录列出

					File subs[] = pkgDir.listFiles(filter);

					String classPrefix = packageName + ".";

					for (int j = 0; j < subs.length; j++)
					{
						//如果匹配到的也是文件夹则以子包名递归调用本身

						if (subs[j].isDirectory())
						{
							// A subdirectory is searched again from the same root with the longer
							// package name, always with subPackage true.
							classes.addAll(
									MiscUtil.searchPackageClasses(
									new File[]
									{
									curdir
									}
							, classPrefix + subs[j].getName(), true));
						}
						else
						{
							classes.add(classPrefix + Stdio.removeExtName(subs[j].getName()));
						}
					}
				}
			}
		}

		return classes.toStringArray();
	}

	/**
	 * 搜索目录下特定扩展名文件
	 * @param dir 所在目录
	 * @param type 扩展名
	 * @param containSub 是否包含子包文件
	 * @return 目录下所有类型的文件
	 * @exception IOException 获取目录的标准路径失败时抛出
	 */
	public static File[] searchTypeFiles(File dir, String type, boolean containSub) throws IOException
	{
		//生成文件列表器

		TypeFileFilter filter = new TypeFileFilter(containSub, type);

		//将目录转为标准路径形式
		dir = dir.getCanonicalFile();

		//确保存在此目录
		if ((!dir.exists()) ||
			(!dir.isDirectory()))
		{
			return new File[0];
		}

		//列出所有目录下所有满足条件的文件

		File list[] = dir.listFiles(filter);

		//需要包含子目录时应该重新创建装载，以含有子目录的文件
		if (containSub)
		{
			HandyList vfList = new HandyList();

			for (int i = 0; i < list.length; i++)
			{
				//如果是文件夹形式则要递归调用此函数以装入

				if (list[i].isDirectory())
				{
					// Recursion follows every accepted subdirectory, so a directory cycle through
					// links is bounded only by the canonical path step above.
					vfList.addAll(
							MiscUtil.searchTypeFiles(
							new File(dir, list[i].getName()), type, containSub));
				}
				else //其他直接装入

				{
					vfList.add(list[i]);
				}
			}

			//数组化整个列表器

			list = new File[vfList.size()];
			vfList.toArray(list);
		}

		return list;
	}

	/**
	 * 添加URL参数
	 * @param url URL地址
	 * @param paramName 参数名
	 * @param value 参数值
	 * @return 合并后的URL地址
	 */
	public static String addURLQueryParam(String url, String paramName, String value)
	{
		paramName = paramName.trim();
		value = value.trim();

		return (paramName.length() != 0) ?
			   addURLQueryParam(url, paramName + '=' + value) : url;
	}

	/**
	 * 添加URL参数
	 * @param url URL地址
	 * @param param 完整的URL参数，如xx=xxx
	 * @return 合并后的URL地址
	 */
	public static String addURLQueryParam(String url, String param)
	{
		url = url.trim();
		param = param.trim();

		//不能为空参
		if (param.indexOf('=') < 1)
		{
			return url;
		}

		//获取url参数标识符所在
		int pos = url.indexOf('?');

		//如果没有则加上参数标识符
		if (pos == -1)
		{
			return url + '?' + param;
		}

		String pre = url.substring(0, pos + 1).trim();
		String suf = url.substring(pos + 1).trim();

		// Keeps an existing query, e.g. "a?x=1" plus "y=2" gives "a?x=1&y=2"; "a?" gives "a?y=2".
		return pre + (suf.length() > 0 ? (suf + '&' + param) : param);
	}

	/**
	 * 拼凑URL的query参数
	 * @param map 参数映射表
	 * @return 拼凑好的参数
	 */
	public static String joinURLQueryParams(Map map)
	{
		return joinURLQueryParams(map, "");
	}

	/**
	 * 拼凑URL的query参数
	 * @param map 参数映射表
	 * @param charset query编码
	 * @return 拼凑好的参数
	 */
	public static String joinURLQueryParams(Map map, String charset)
	{
		StringBuffer query = new StringBuffer();

		Iterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			String key = (String) it.next();
			String value = Type.getString(map.get(key), "");

			// Only values are encoded; keys are written as they are. An empty charset leaves
			// values raw.
			if (charset.length() > 0)
			{
				value = urlEncode(value, charset);
			}

			if (query.length() > 0)
			{
				query.append('&');
			}
			query.append(key).append('=').append(value);
		}

		return query.toString();
	}

	/**
	 * 解析URL里的query参数为映射表
	 * @param paramString 完整的query字符串，如a=xxx&b=xxxx
	 * @param charset query编码
	 * @return 解析好的映射表
	 */
	public static Mapping parseURLQueryParams(String paramString, String charset)
	{
		Mapping result = new Mapping();

		if (paramString.length() > 0)
		{
			//分割每个参数

			String keyPairs[] = paramString.split("&");

			for (int i = 0; i < keyPairs.length; i++)
			{
				String curpair = keyPairs[i].trim();

				if (curpair.length() > 0)
				{
					int pos = curpair.indexOf('=');

					if (pos != -1)
					{
						//尝试截取等号前后

						String key = curpair.substring(0, pos).trim();
						String value = curpair.substring(pos + 1).trim();

						if (charset.length() > 0)
						{
							value = urlDecode(value, charset);
						}

						// A repeated key keeps the last value; keys are never decoded.
						result.put(key, value);
					}
					else
					{
						//如果没有等号则整个参数作为key，值为空
						result.put(curpair, "");
					}
				}
			}
		}

		return result;
	}

	/**
	 * URL编码，同urlEncode(data, "utf-8")
	 * @param data 待编码的内容
	 * @return 编码好的字符串
	 */
	public static String urlEncode(String data)
	{
		return urlEncode(data, "utf-8");
	}

	/**
	 * URL编码
	 * @param data 待编码的内容
	 * @param encoding 使用的编码
	 * @return 编码好的字符串
	 */
	public static String urlEncode(String data, String encoding)
	{
		//尝试使用给定的字符集编码URL，在错误时使用当前平台相应的字符集编码
		try
		{
			try
			{
				return URLEncoder.encode(data, encoding);
			}
			catch (UnsupportedEncodingException ex)
			{
				// The single-argument form uses the platform default charset.
				return URLEncoder.encode(data);
			}
		}
		catch (Exception ex)
		{
			// Any other failure returns the input unchanged rather than throwing.
			return data;
		}
	}

	/**
	 * URL解码，同urlDecode(data, "utf-8")
	 * @param data 待解码的内容
	 * @return 解码好的字符串
	 */
	public static String urlDecode(String data)
	{
		return urlDecode(data, "utf-8");
	}

	/**
	 * URL解码
	 * @param data 待解码的内容
	 * @param encoding 使用的编码
	 * @return 解码好的字符串
	 */
	public static String urlDecode(String data, String encoding)
	{
		//尝试使用给定的字符集解码URL

		try
		{
			try
			{
				return URLDecoder.decode(data, encoding);
			}
			catch (UnsupportedEncodingException ex)
			{
				return URLDecoder.decode(data);
			}
		}
		catch (Exception ex)
		{
			return data;
		}
	}

	/**
	 * 归并，或称叠加两个数组
	 * @param a 数组1
	 * @param b 数组2
	 * @return 两个数组的和值
	 */
	public static int[] mergeIntArray(int[] a, int[] b)
	{
		//获得a，b中较大一方作结果容器

		int c[] = new int[a.length > b.length? a.length: b.length];

		//将ab的成员相加装入c
		for (int i = 0; i < c.length; i++)
		{
			if (i < a.length)
			{
				c[i] += a[i];
			}

			if (i < b.length)
			{
				c[i] += b[i];
			}
		}

		return c;
	}

	/**
	 * 归并，或称叠加两个数组
	 * @param a 数组1
	 * @param b 数组2
	 * @return 两个数组的和值
	 */
	public static long[] mergeLongArray(long[] a, long[] b)
	{
		//获得a，b中较大一方作结果容器

		long c[] = new long[a.length > b.length? a.length: b.length];

		//将ab的成员相加装入c
		for (int i = 0; i < c.length; i++)
		{
			if (i < a.length)
			{
				c[i] += a[i];
			}

			if (i < b.length)
			{
				c[i] += b[i];
			}
		}

		return c;
	}

	/**
	 * 清除域名服务器缓存
	 * @param domain 域名
	 * @exception Exception 反射访问缓存失败时抛出异常
	 */
	public static void clearDNSCache(String domain) throws Exception
	{
		// The Class object is looked up once and kept in a static field; calls from several
		// threads may each look it up, which only repeats the same assignment.
		if (inetAddressClass == null)
		{
			try
			{
				inetAddressClass = Class.forName("java.net.InetAddress");
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}

		// Reaches into InetAddress's private cache by reflection, so the field names
		// "addressCache", "policy" and "cache" must exist in the running JDK or getDeclaredField
		// throws NoSuchFieldException to the caller.
		Field addressCahceField =
			  inetAddressClass.getDeclaredField("addressCache");

		addressCahceField.setAccessible(true);

		Object addressCaheObj = addressCahceField.get(inetAddressClass);

		Class clsCache = addressCaheObj.getClass();

		Field policyField = clsCache.getDeclaredField("policy");
		Field cacheField = clsCache.getDeclaredField("cache");

		policyField.setAccessible(true);
		cacheField.setAccessible(true);

		Map cache = (Map) cacheField.get(addressCaheObj);
		// Only the exact key passed in is removed; the cache's key spelling, such as case, is not
		// normalised here.
		cache.remove(domain);
	}

	/**
	 * 以比较器的大小在列表中插入一新对象
	 * @param list 原始列表
	 * @param o 新对象
	 * @param comparator 用来比较大小的比较器
	 */
	public static void insertIntoSortedList(List list, Object o, Comparator comparator)
	{
		//原列表大小
		int listSize = list.size();

		//如果列表为空那么直接放入最前端立即返回

		if (listSize == 0)
		{
			list.add(o);
			return;
		}

		//有序范围
		int low = 0, high = listSize - 1;

		//欲插入的位置
		int index;

		//无限循环通过二分法查找适合的插入点
		for (;;)
		{
			//中间值所在坐标
			index = (low + high) / 2;

			//备用比较值
			int compVal = 0;

			//比较当前对象和插入对象的大小
			compVal = comparator.compare(list.get(index), o);

			//如果大于则调整坐标重算在前半部分的中点
			if (compVal > 0)
			{
				high = index - 1;

				// 防止不可插入问题
				if (low > high)
				{
					break;
				}
			}

			//如果小于同理为后半部分
			else if (compVal < 0)
			{
				low = index + 1;

				// 防止不可插入问题
				if (low > high)
				{
					// When the last probe was smaller than o, the insertion point is just after
					// it, e.g. list [1,3], o=4 gives low=2, so o is appended.
					index = low;
					break;
				}
			}

			//如果相等则此时为插入位置
			else
			{
				break;
			}
		}

		//有时需要正确的插入位置，即与不对等情况下正确的插入
		while ((index < listSize) && //不能判定完全等值只能到这里为止
			   (comparator.compare(list.get(index), o) == 0))
		{
			// Steps past every element equal to o so the new object goes after existing equals,
			// keeping equal items in insertion order.
			index++;
		}

		//插入到列表的相应位置

		list.add(index, o);
	}

	/**
	 * 使用两个比较器分别进行排序二分和比较值对比查找
	 * @param dataList 原始有序列表
	 * @param cpo 被比较的对象
	 * @param orderComparator 排序二分使用的比较器，和匹配用比较器对比
	 * @param cpComparator 搜索匹配度用的比较器，和排序二分比较器对比
	 * @return 从原始有序列表中搜索到的最佳匹配值
	 */
	@SuppressWarnings("unchecked")
	public static int binarySearchObject(
			List dataList, Object cpo, Comparator orderComparator, Comparator cpComparator)
	{
		//先使用排序二分进行定位，再找出完全匹配值

		int best, nextPos, backPos;

		//找出夹值的数据
		best = Collections.binarySearch(dataList, cpo, orderComparator);

		//二分找到一个排序条件的等值
		//提升等值匹配度，此时也可以是相似匹配，所以还应采用匹配比较器进行精确二次搜寻
		if (best >= 0)
		{
			//最佳为匹之等值

			if (cpComparator.compare(cpo, dataList.get(best)) == 0)
			{
				return best;
			}

			//向后定位可能值
			for (nextPos = best + 1; nextPos < dataList.size(); nextPos++)
			{
				Object nextObj = dataList.get(nextPos);

				//按排序如不相等则后面的都无法匹配，直接退出
				if (orderComparator.compare(cpo, nextObj) != 0)
				{
					// Elements equal under orderComparator sit next to each other in a sorted
					// list, so the first unequal one ends this side.
					break;
				}

				// 比较值
				if (cpComparator.compare(cpo, nextObj) == 0)
				{
					return nextPos;
				}
			}

			//向前定位可能值
			for (backPos = best - 1; backPos >= 0; backPos--)
			{
				Object nextObj = dataList.get(backPos);

				//按排序如不相等则前面的都无法匹配，直接退出
				if (orderComparator.compare(cpo, nextObj) != 0)
				{
					break;
				}

				//比较值
				if (cpComparator.compare(cpo, nextObj) == 0)
				{
					return backPos;
				}
			}

			//继续向后寻找可能的匹配值，此时排序条件已不同
			for (; nextPos < dataList.size(); nextPos++)
			{
				// 比较值
				if (cpComparator.compare(cpo, dataList.get(nextPos)) == 0)
				{
					return nextPos;
				}
			}

			//继续向前寻找可能的匹配值，同上
			for (; backPos >= 0; backPos--)
			{
				// 比较值
				if (cpComparator.compare(cpo, dataList.get(backPos)) == 0)
				{
					return backPos;
				}

			}
		}
		else //同样用匹配等级进行相似匹配

		{
			for (int i = 0; i < dataList.size(); i++)
			{
				if (cpComparator.compare(cpo, dataList.get(i)) == 0)
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * 获取调用栈内容
	 * @param stackLevel 调用栈深度，在本方法中为0
	 * @return 调用栈信息
	 */
	public static String getCallerStack(int stackLevel)
	{
		// Index 0 is this method and 1 is its caller; a level at or past the stack depth throws
		// ArrayIndexOutOfBoundsException.
		return new Throwable().getStackTrace()[stackLevel].toString();
	}
}
