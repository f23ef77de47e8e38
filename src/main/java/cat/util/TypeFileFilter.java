package cat.util;

import java.io.File;
import java.io.FileFilter;

/**
 * 类别文件过滤器，即只要指定的类别文件
 */
class TypeFileFilter implements FileFilter
{
	/**
	 * 标识搜索时是否遍历子目录
	 */
	private final boolean subDir;

	/**
	 * 设置的扩展名
	 */
	private final String extName;

	/**
	 * 构造函数，设置是否包含子目录，以及文件扩展名
	 * @param containSub 是否包含子目录
	 * @param type 文件扩展名
	 */
	TypeFileFilter(boolean containSub, String type)
	{
		subDir = containSub;
		extName = type;
	}

	/**
	 * 验证需要获取的文件
	 * @param file 文件路径
	 * @return 如果是目录并且要求包括子目录时，或者后缀名与要求一致的文件时返回真
	 */
	public boolean accept(File file)
	{
		//隐藏文件不处理
		if (file.isHidden())
		{
			// Hidden files and hidden directories are never returned or descended into.
			return false;
		}

		//如果要获取目录
		if (file.isDirectory())
		{
			//有子目录模式：目录文件都合法
			//无子目录模式：目录文件都非法
			return subDir;
		}
		else
		{
			//如果是文件则只要后缀名合法即可
			if (file.isFile())
			{
				// A plain suffix test, so the type is matched case-sensitively and without adding
				// a dot.
				return file.getName().endsWith(extName);
			}
		}

		//否则为非法
		return false;
	}
}
