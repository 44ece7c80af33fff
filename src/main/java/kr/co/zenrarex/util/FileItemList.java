/*
 * An ArrayList that casts each element to FileItem and keeps running totals without walking the
 * list. It counts non-folder items and folders and sums item lengths. Only add, both addAll
 * overloads, remove(int) and clear update these totals. Other ArrayList mutators, such as set or
 * remove(Object), are not overridden and leave the totals as they were.
 */
package kr.co.zenrarex.util;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.zenrarex.flyingfile.domain.FileItem;

public class FileItemList<T> extends ArrayList<T>
{
	private static final long serialVersionUID = -2758593542624976295L;
	int nTotalCntNotFolder = 0;
	int nTotalFolderCnt = 0;
	long totalsize = 0;
	
	public int getnTotalCntNotFolder()
	{
		return nTotalCntNotFolder;
	}
	public int getFolderCnt()
	{
		return this.nTotalFolderCnt;
	}
	public long getTotalsize()
	{
		return totalsize;
	}
	
	/**
	 * The cast to FileItem means any other element type throws ClassCastException before anything
	 * is added. Example: adding an item of length 100 and then a folder gives counts 1 and 1 and
	 * totalsize 100.
	 */
	@Override
	public boolean add(T object)
	{
		FileItem oFileItem = (FileItem)object;
		if( oFileItem.isDirectory() == false )
		{
			totalsize += oFileItem.length();
			this.nTotalCntNotFolder += 1;
		}
		else this.nTotalFolderCnt++;
		return super.add(object);
	}
	
	@Override
	public void clear()
	{
		this.totalsize = 0;
		this.nTotalCntNotFolder = 0;
		this.nTotalFolderCnt = 0;
		super.clear();
	}
	@Override
	public T remove(int index)
	{
		FileItem oFileItem = (FileItem)this.get(index);
		if( oFileItem.isDirectory() == false )
		{
			this.nTotalCntNotFolder -= 1;
			this.totalsize -= oFileItem.length();
		}
		else
			this.nTotalFolderCnt--;
		return super.remove(index);
	}
	
	/**
	 * Another FileItemList contributes its stored totals directly instead of being re-scanned. Any
	 * other collection is walked item by item.
	 */
	@Override
	public boolean addAll(Collection<? extends T> collection)
	{
		if( collection instanceof FileItemList )
		{
			FileItemList<? extends T> oAddList = (FileItemList<? extends T>)collection;
			this.nTotalCntNotFolder += oAddList.getnTotalCntNotFolder();
			this.totalsize += oAddList.getTotalsize();
			this.nTotalFolderCnt += oAddList.getFolderCnt();
		}
		else
		{
			for( T object : collection )
			{
				FileItem oFileItem = (FileItem)object;
				if( oFileItem.isDirectory() == false )
				{
					totalsize += oFileItem.length();
					this.nTotalCntNotFolder += 1;
				}
				else this.nTotalFolderCnt++;
			}
		}
		return super.addAll(collection);
	}
	
	/**
	 * This overload always casts, so a collection that is not a FileItemList throws
	 * ClassCastException before anything is inserted.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends T> collection)
	{
		FileItemList<? extends T> oAddList = (FileItemList<? extends T>)collection;
		this.nTotalCntNotFolder += oAddList.getnTotalCntNotFolder();
		this.totalsize += oAddList.getTotalsize();
		this.nTotalFolderCnt += oAddList.getFolderCnt();
		return super.addAll(index, collection);
	}
}
