/*
 * Used to list a package directory while searching for classes. In sub-package mode, directories
 * other than META-INF (in any case) pass so the caller can recurse into them; otherwise only
 * regular .class files pass.
 */
package cat.util;

import java.io.File;
import java.io.FileFilter;

//文件过滤器

class ClassFileFilter implements FileFilter
{
	private final boolean subPackage;

	ClassFileFilter(boolean subPackage)
	{
		this.subPackage = subPackage;
	}

	public boolean accept(File pathname)
	{
		//分为有子包和根单独两种不同状态
		if (subPackage)
		{
			//有子目录模式过滤条件为子包或.class
			//不过需要去除META-INF特殊目录
			if (((pathname.isDirectory()) &&
				 (!pathname.getName().equalsIgnoreCase("META-INF"))) ||
				(pathname.getName().endsWith(".class")))
			{
				return true;
			}
		}
		else
		{
			//只有根：过滤条件为.class文件
			if ((pathname.isFile()) &&
				(pathname.getName().endsWith(".class")))
			{
				return true;
			}
		}

		return false;
	}
}
