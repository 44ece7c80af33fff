/*
 * An ArrayList of File that keeps a count and summed length of its non-directory entries through
 * add, remove(int) and clear. Each call reads the directory test and the length from disk at that
 * moment, so remove subtracts the file's current length.
 */
package kr.co.zenrarex.util;

import java.io.File;
import java.util.ArrayList;

public class FileList extends ArrayList<File>
{
	private static final long serialVersionUID = -2758593542624976295L;
	long totalsize = 0;
	int nTotalCntNotFolder = 0;
	
	public int getnTotalCntNotFolder()
	{
		return nTotalCntNotFolder;
	}
	
	public long getTotalsize()
	{
		return totalsize;
	}
	
	@Override
	public boolean add(File object)
	{
		if( object.isDirectory() == false )
		{
			totalsize += object.length();
			this.nTotalCntNotFolder += 1;
		}
		return super.add(object);
	}
	
	@Override
	public void clear()
	{
		this.totalsize = 0;
		this.nTotalCntNotFolder = 0;
		super.clear();
	}
	@Override
	public File remove(int index)
	{
		File oFileItem = this.get(index);
		if( oFileItem.isDirectory() == false )
		{
			this.totalsize -= oFileItem.length();
			this.nTotalCntNotFolder -= 1;
		}
		return super.remove(index);
	}
}
