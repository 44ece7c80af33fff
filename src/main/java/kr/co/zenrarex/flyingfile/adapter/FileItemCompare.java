/*
 * Holds shared sort orders for FileItem lists by name, size, last-modified time and date taken,
 * each in ascending and descending form. Each descending comparator negates its ascending
 * comparison, so equal items still compare as 0.
 */
package kr.co.zenrarex.flyingfile.adapter;

import java.util.Comparator;

import kr.co.zenrarex.flyingfile.domain.FileItem;

public class FileItemCompare {
	
	/**
	 * Both names are lowercased first, so case does not decide the order. For example, "a" and "B"
	 * compare raw as 97 against 66, which would put "B" first, but lowercased they compare 'a'
	 * against 'b', which puts "a" first. A null name throws.
	 */
	public static Comparator<? super FileItem> nameAsc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return String.valueOf(item1.getName().toLowerCase()).compareTo(item2.getName().toLowerCase());
		}
	};
	
	public static Comparator<? super FileItem> nameDesc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			// Negating cannot overflow, because String.compareTo returns a difference of two chars
			// or of two lengths, and neither can reach Integer.MIN_VALUE.
			return (-1)*String.valueOf(item1.getName().toLowerCase()).compareTo(item2.getName().toLowerCase());
		}
	};
	
	public static Comparator<? super FileItem> sizeAsc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			// Boxing to Long avoids the overflow that subtracting two long lengths could cause.
			// The result is always -1, 0 or 1.
			return Long.valueOf(item1.length()).compareTo(Long.valueOf(item2.length()));
		}
	};
	
	public static Comparator<? super FileItem> sizeDesc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return (-1)*Long.valueOf(item1.length()).compareTo(Long.valueOf(item2.length()));
		}
	};
	
	public static Comparator<? super FileItem> lastModifiedAsc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return Long.valueOf(item1.lastModified()).compareTo(Long.valueOf(item2.lastModified()));
		}
	};
	
	public static Comparator<? super FileItem> lastModifiedDesc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return (-1)*Long.valueOf(item1.lastModified()).compareTo(Long.valueOf(item2.lastModified()));
		}
	};
	
	/**
	 * Newest date taken first; here the descending comparator is declared before its ascending
	 * pair.
	 */
	public static Comparator<? super FileItem> dateTakenDesc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return (-1)*Long.valueOf(item1.getDateTaken()).compareTo(Long.valueOf(item2.getDateTaken()));
		}
	};
	
	public static Comparator<? super FileItem> dateTakenAsc = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem item1, FileItem item2) {
			return Long.valueOf(item1.getDateTaken()).compareTo(Long.valueOf(item2.getDateTaken()));
		}
	};

}
