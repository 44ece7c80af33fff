package kr.co.zenrarex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * List of absolute paths, the String twin of FileItemList: adding a path of a file counts it and
 * adds its length, adding a folder counts the folder. Used to expand a selection before a
 * phone-to-phone send.
 */
public class FileItemStringList<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 4011796224511369217L;
	int nTotalCntNotFolder = 0;
	int nTotalFolderCnt = 0;
	long totalsize = 0;

	public int getnTotalCntNotFolder()
	{
		return nTotalCntNotFolder;
	}

	public int getFolderCnt()
	{
		return nTotalFolderCnt;
	}

	public long getTotalsize()
	{
		return totalsize;
	}

	@Override
	public boolean add(T object)
	{
		count(object, 1);
		return super.add(object);
	}

	@Override
	public void add(int index, T object)
	{
		count(object, 1);
		super.add(index, object);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection)
	{
		for (T item : collection)
		{
			count(item, 1);
		}
		return super.addAll(collection);
	}

	@Override
	public T remove(int index)
	{
		T item = super.remove(index);
		count(item, -1);
		return item;
	}

	@Override
	public void clear()
	{
		totalsize = 0;
		nTotalCntNotFolder = 0;
		nTotalFolderCnt = 0;
		super.clear();
	}

	private void count(Object object, int sign)
	{
		if (object == null)
		{
			return;
		}
		File file = new File(object.toString());
		if (file.isDirectory())
		{
			nTotalFolderCnt += sign;
		}
		else
		{
			nTotalCntNotFolder += sign;
			totalsize += sign * file.length();
		}
	}
}
