/*
 * Backs a RecyclerView of PC-side file entries kept in a list supplied by the caller. Each row
 * shows a check button, a type icon, the name, the size and the date. The adapter keeps running
 * totals of item count and size, and of the selected count and size. The check button toggles an
 * item and reports new selection totals to the callback, while taps on the icon or content area go
 * to the item-click listener, which must be set before any tap. Of the list-changing calls, only
 * clearCheck calls notifyDataSetChanged, so callers must notify the adapter after add, remove,
 * clear, addAll, selectAll or a sort.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.callback.WithAgentPCTabFragmentCallback;
import kr.co.zenrarex.flyingfile.domain.FileInfoItem_PC;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.util.UnitTransfer;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) public class PCFilelistAdapter extends RecyclerView.Adapter<PCFilelistAdapter.ViewHolder>
{
	/**
	 * Caches the child views of view_filelist_item, so that binding does not repeat findViewById;
	 * several views are null-checked during binding.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		LinearLayout ll_Background;
		FrameLayout fl_FileInfoLayout;
		ImageButton ib_FileCheck;
		ImageView iv_Icon;
		LinearLayout ll_Divider;
		TextView tv_FileDate;
		TextView tv_FileMemory;
		TextView tv_FileName;
		FrameLayout fl_view_filelist_content;

		public ViewHolder(View view) {
			super(view);
			ll_Background = (LinearLayout) view.findViewById(R.id.LinearLayout_Background);
			fl_FileInfoLayout = (FrameLayout) view.findViewById(R.id.FrameLayout_FileInfoLayout);
			ib_FileCheck = (ImageButton) view.findViewById(R.id.ImageButton_FileCheck);
			iv_Icon = (ImageView) view.findViewById(R.id.ImageView_Icon);
			ll_Divider = (LinearLayout) view.findViewById(R.id.LinearLayout_Divider);
			tv_FileDate = (TextView) view.findViewById(R.id.TextView_FileDate);
			tv_FileMemory = (TextView) view.findViewById(R.id.TextView_FileMemory);
			tv_FileName = (TextView) view.findViewById(R.id.TextView_FileName);
			fl_view_filelist_content = (FrameLayout) view.findViewById(R.id.fl_view_filelist_content);
		}
	}

	/**
	 * Decoded once in the constructor and shared by every row, so binding never decodes a bitmap.
	 */
	private Bitmap bitmap_Check = null, bitmap_Uncheck = null;
	LayoutInflater inflater = null;
	private int res = 0;
	/**
	 * Selection totals, changed by the check button, selectAll and clearCheck; the item totals
	 * below are changed by add, addAll, remove and clear.
	 */
	private int nCurrentSelectedItemCnt = 0;
	private long nCurrentSelectedItemSize = 0;
	private int nTotalItemCnt = 0;
	private long nTotalItemSize = 0;
	/**
	 * The caller's list itself, not a copy, so changes made here are visible to the caller; the
	 * totals start at zero whatever the list already holds.
	 */
	ArrayList<FileInfoItem_PC> contentData = null;

	WithAgentPCTabFragmentCallback listener = null;

	public PCFilelistAdapter(Context context, int resource, WithAgentPCTabFragmentCallback main_Activity_Listener, ArrayList<FileInfoItem_PC> arrayFileInfoItem_Local) {
		this.res = resource;
		this.contentData = arrayFileInfoItem_Local;
		bitmap_Check = BitmapFactory.decodeResource(context.getResources(), R.drawable.fileview_check);
		bitmap_Uncheck = BitmapFactory.decodeResource(context.getResources(), R.drawable.fileview_uncheck);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = main_Activity_Listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_filelist_item, viewGroup, false);
		ViewHolder holder = new ViewHolder(view);
		return holder;
	}

	public FileInfoItem_PC getItem(int index) {
		return this.contentData.get(index);
	}

	public int getSize() {
		return this.contentData.size();
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {

		if (holder.ll_Background != null) {
			// Rows alternate backgrounds: even positions get the blue selector and odd positions
			// the white one.
			if (position % 2 == 0)
				holder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_blue);
			else
				holder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_white);
		}
		if (holder.ll_Divider != null)
			holder.ll_Divider.setVisibility(LinearLayout.VISIBLE);

		// The button is hidden first and made visible or invisible again by the type branches
		// below, because holders are recycled between rows.
		holder.ib_FileCheck.setVisibility(ImageButton.GONE);
		holder.ib_FileCheck.setFocusable(false);
		holder.ib_FileCheck.setFocusableInTouchMode(false);
		if (getItem(position).isCheck())
			holder.ib_FileCheck.setImageBitmap(bitmap_Check);
		else
			holder.ib_FileCheck.setImageBitmap(bitmap_Uncheck);
		// Toggles the item's check state and adjusts the selection count and size. For example,
		// with one 500-byte item selected, checking a 2048-byte file gives a count of 2 and a size
		// of 2548. Any exception is swallowed, so the listener is then not notified.
		holder.ib_FileCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FileInfoItem_PC tmp = getItem(position);
					if (tmp.isCheck()) {
						nCurrentSelectedItemCnt--;
						tmp.setCheck(false);
						holder.ib_FileCheck.setImageBitmap(bitmap_Uncheck);
						nCurrentSelectedItemSize = nCurrentSelectedItemSize - tmp.get_Integer_FileSize();
					} else {
						tmp.setCheck(true);
						holder.ib_FileCheck.setImageBitmap(bitmap_Check);
						nCurrentSelectedItemCnt++;
						nCurrentSelectedItemSize = nCurrentSelectedItemSize + tmp.get_Integer_FileSize();
					}
					if (listener != null)
						listener.onChangedFileListSelectedState(nCurrentSelectedItemCnt, nCurrentSelectedItemSize);
				} catch (Exception e) {
				}
			}
		});

		// Resets the name, size and date views because a recycled holder may still carry another
		// row's text and visibility.
		holder.iv_Icon.setVisibility(ImageView.VISIBLE);
		holder.tv_FileName.setVisibility(TextView.VISIBLE);
		holder.tv_FileMemory.setText("");
		holder.tv_FileMemory.setVisibility(TextView.GONE);
		holder.tv_FileDate.setText("");
		holder.tv_FileDate.setVisibility(TextView.GONE);

		// Both the icon and the content area report the same bound position to itemListener; a tap
		// throws if no listener has been set.
		if (holder.iv_Icon != null) {
			holder.iv_Icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					 itemListener.onItemClick(position);
				}
			});
		}
		if (holder.fl_view_filelist_content != null) {
			holder.fl_view_filelist_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					itemListener.onItemClick(position);
				}
			});
		}

		try {
			// The literal "NULL" marks a missing date. A date in "yyyy-MM-dd HH:mm" form from
			// today shows only the HH:mm part; any other date shows only the yyyy-MM-dd part. A
			// date with no space shows whole, and a failure such as a null date leaves the text
			// empty.
			if (getItem(position).getStr_FileDate().equals("NULL"))
				holder.tv_FileDate.setText("");
			else {
				// Show only the time for today's files, otherwise only the date
				String strDate = getItem(position).getStr_FileDate();
				String strCurrentDate = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
				String[] strDateSplit = strDate.split(" ");
				String strView = "";
				if (strDate.contains(" ") && strDateSplit[0].equals(strCurrentDate))
					strView = strDateSplit[1];
				else
					strView = strDateSplit[0];
				holder.tv_FileDate.setText(strView);
			}
		} catch (Exception e) {
			holder.tv_FileDate.setText("");
		}
		String showText = getItem(position).getFileName();
		holder.tv_FileName.setText(showText);
		// Dot entries get the folder icon and an INVISIBLE check button, which keeps the row's
		// layout space but cannot be clicked.
		if (getItem(position).isDot()) {
			holder.iv_Icon.setImageResource(R.drawable.fileview_folder_ic);
			holder.ib_FileCheck.setVisibility(ImageButton.INVISIBLE);
		} else if (getItem(position).getStr_FileType().equals("Folder")) {
			holder.ib_FileCheck.setVisibility(ImageButton.VISIBLE);
			holder.iv_Icon.setImageResource(R.drawable.fileview_folder_ic);
			if (holder.fl_FileInfoLayout == null) {
				holder.tv_FileMemory.setVisibility(TextView.VISIBLE);
				holder.tv_FileDate.setVisibility(TextView.VISIBLE);
			} else
				holder.fl_FileInfoLayout.setVisibility(FrameLayout.VISIBLE);
			holder.tv_FileMemory.setVisibility(TextView.GONE);
			holder.tv_FileDate.setVisibility(TextView.VISIBLE);
		} else {
			holder.ib_FileCheck.setVisibility(ImageButton.VISIBLE);
			holder.tv_FileDate.setVisibility(TextView.VISIBLE);
			holder.tv_FileName.setVisibility(TextView.VISIBLE);
			if (holder.fl_FileInfoLayout == null) {
				holder.tv_FileMemory.setVisibility(TextView.VISIBLE);
				holder.tv_FileDate.setVisibility(TextView.VISIBLE);
			} else
				holder.fl_FileInfoLayout.setVisibility(FrameLayout.VISIBLE);
			holder.tv_FileMemory.setVisibility(TextView.VISIBLE);
			// The raw byte count is turned into display text by UnitTransfer.memoryConverse2.
			if (holder.tv_FileMemory != null)
				holder.tv_FileMemory.setText(UnitTransfer.getInstance().memoryConverse2(getItem(position).get_Integer_FileSize()));

			// Same today-time or date-only rule as above, without the "NULL" check; a failure
			// clears the date.
			try {
				String strDate = getItem(position).getStr_FileDate();
				String strCurrentDate = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
				String[] strDateSplit = strDate.split(" ");
				String strView = "";
				if (strDate.contains(" ") && strDateSplit[0].equals(strCurrentDate))
					strView = strDateSplit[1];
				else
					strView = strDateSplit[0];
				holder.tv_FileDate.setText(strView);
			} catch (Exception e) {
				holder.tv_FileDate.setText("");
			}

			// The type string selects the icon, and any unrecognised type falls back to the etc
			// icon.
			if (getItem(position).getStr_FileType().equals("Document"))
				holder.iv_Icon.setImageResource(R.drawable.fileview_docment_ic);
			else if (getItem(position).getStr_FileType().equals("Movie"))
				holder.iv_Icon.setImageResource(R.drawable.fileview_movie_ic);
			else if (getItem(position).getStr_FileType().equals("Music"))
				holder.iv_Icon.setImageResource(R.drawable.fileview_music_ic);
			else if (getItem(position).getStr_FileType().equals("Picture"))
				holder.iv_Icon.setImageResource(R.drawable.fileview_image_ic);
			else if (getItem(position).getStr_FileType().equals("etc"))
				holder.iv_Icon.setImageResource(R.drawable.fileview_etc_ic);
			else
				holder.iv_Icon.setImageResource(R.drawable.fileview_etc_ic);
		}
	}

	@Override
	public int getItemCount() {
		return this.contentData.size();
	}

	/**
	 * The count skips dot entries, and the size also skips directories. For example, adding one
	 * folder and one 100-byte file to an empty adapter gives a count of 2 and a size of 100.
	 */
	public void add(FileInfoItem_PC file) {
		if(!file.isDot())
			nTotalItemCnt++;
		if(!file.isDot() && !file.isDirectory())
			nTotalItemSize = nTotalItemSize + file.get_Integer_FileSize();
		contentData.add(file);
	}

	/**
	 * Resets only the item totals and the list; the selection totals are left unchanged.
	 */
	public void clear() {
		nTotalItemCnt = 0;
		nTotalItemSize = 0;
		contentData.clear();
	}

	/**
	 * Unchecks every item, dot entries included, zeroes the selection totals, informs the callback
	 * and redraws all rows.
	 */
	public void clearCheck() {
		for(int i = 0; i < getSize(); i++)
			getItem(i).setCheck(false);
		nCurrentSelectedItemCnt = 0;
		nCurrentSelectedItemSize = 0;
		if(listener != null)
			listener.onChangedFileListSelectedState(nCurrentSelectedItemCnt, nCurrentSelectedItemSize);
		notifyDataSetChanged();
	}

	/**
	 * Mirrors add. The totals are reduced whether or not the list actually contained the item.
	 */
	public void remove(FileInfoItem_PC file) {
		if(!file.isDot())
			nTotalItemCnt--;
		if(!file.isDot() && !file.isDirectory())
			nTotalItemSize = nTotalItemSize - file.get_Integer_FileSize();
		contentData.remove(file);
	}

	/**
	 * Applies the same counting rules as add to each element before appending them all at once.
	 */
	public void addAll(Collection<? extends FileInfoItem_PC> files) {
		for(FileInfoItem_PC tmp : files)
		{
			if(!tmp.isDot())
				nTotalItemCnt++;
			if(!tmp.isDot() && !tmp.isDirectory())
				nTotalItemSize = nTotalItemSize + tmp.get_Integer_FileSize();
			Log.d("aa", "aa");
		}
		contentData.addAll(files);
	}

	public int getCurrentSelectedItemCnt() {
		return nCurrentSelectedItemCnt;
	}

	public long getCurrentSelectedItemSize() {
		return nCurrentSelectedItemSize;
	}

	public int getTotalItemCnt() {
		return nTotalItemCnt;
	}

	public long getTotalItemSize() {
		return nTotalItemSize;
	}

	/**
	 * Dot entries are never checked. The selection totals are copied from the item totals, so they
	 * match the checks only when the list was changed through add, addAll and remove. The method
	 * notifies neither the callback nor the RecyclerView.
	 */
	public void selectAll(boolean isCheck) {
		for(int i = 0; i < contentData.size(); i++)
		{
			if(!getItem(i).isDot())
				getItem(i).setCheck(isCheck);
		}
		if (isCheck) {
			nCurrentSelectedItemCnt = nTotalItemCnt;
			nCurrentSelectedItemSize = nTotalItemSize;
		}
		else {
			nCurrentSelectedItemCnt = 0;
			nCurrentSelectedItemSize = 0;
		}
	}

	/**
	 * Orders dot entries first, then directories before files, and within each group compares
	 * names with Common.functionSortNameLikeWindows in the requested direction.
	 */
	public void sortLikeWindowsFileName(final boolean isAscending) {
		Collections.sort(contentData, new Comparator<FileInfoItem_PC>() {
			@Override
			public int compare(FileInfoItem_PC object1, FileInfoItem_PC object2) {
				if(object1.isDot() && !object2.isDot())
					return -1;
				else if(object2.isDot() && !object1.isDot())
					return 1;
				else if(object1.isDirectory() && !object2.isDirectory())
					return -1;
				else if(object2.isDirectory() && !object1.isDirectory())
					return 1;
				else if((object1.isDot() && object2.isDot()) || (object1.isDirectory() && object2.isDirectory()) || (!object1.isDirectory() && !object2.isDirectory())) {
					String str1 = object1.getFileName();
					String str2 = object2.getFileName();
					return Common.getInstance().functionSortNameLikeWindows(str1, str2, isAscending);
				}
				else
					return 0;
			}
		});
	}

	/**
	 * Uses the same group order as the name sort. Dates are parsed as "yyyy-MM-dd HH:mm", and any
	 * that fail to parse, such as "NULL", count as 0. Ascending is passed on as newest-first set
	 * to false.
	 */
	public void sortDate(final boolean isAscending) {
		final boolean NEW_DATE_FIRST = !isAscending;
		Collections.sort(contentData, new Comparator<FileInfoItem_PC>() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public int compare(FileInfoItem_PC object1, FileInfoItem_PC object2) {
				if(object1.isDot() && !object2.isDot())
					return -1;
				else if(object2.isDot() && !object1.isDot())
					return 1;
				else if(object1.isDirectory() && !object2.isDirectory())
					return -1;
				else if(object2.isDirectory() && !object1.isDirectory())
					return 1;
				else if((object1.isDot() && object2.isDot()) || (object1.isDirectory() && object2.isDirectory()) || (!object1.isDirectory() && !object2.isDirectory())) {
					String strDate1 = object1.getStr_FileDate();
					String strDate2 = object2.getStr_FileDate();
					long lDate1 = 0, lDate2 = 0;
					// A new formatter is made for each comparison because SimpleDateFormat is not
					// thread-safe and holds parse state.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					try { lDate1 = sdf.parse(strDate1).getTime(); } catch(Exception e) { lDate1 = 0; }
					try { lDate2 = sdf.parse(strDate2).getTime(); } catch(Exception e) { lDate2 = 0; }

					return Common.getInstance().functionSortDate(lDate1, lDate2, NEW_DATE_FIRST);
				}
				else
					return 0;
			}
		});
	}

	/**
	 * Uses the same group order as the name sort, then compares sizes with biggest-first set to
	 * the inverse of isAscending.
	 */
	public void sortFileSize(final boolean isAscending) {
		final boolean BIG_FILESIZE_FIRST = !isAscending;
		Collections.sort(contentData, new Comparator<FileInfoItem_PC>() {
			@Override
			public int compare(FileInfoItem_PC object1, FileInfoItem_PC object2) {
				if(object1.isDot() && !object2.isDot())
					return -1;
				else if(object2.isDot() && !object1.isDot())
					return 1;
				else if(object1.isDirectory() && !object2.isDirectory())
					return -1;
				else if(object2.isDirectory() && !object1.isDirectory())
					return 1;
				else if((object1.isDot() && object2.isDot()) || (object1.isDirectory() && object2.isDirectory()) || (!object1.isDirectory() && !object2.isDirectory())) {
					long lFileSize1 = object1.get_Integer_FileSize();
					long lFileSize2 = object2.get_Integer_FileSize();
					return Common.getInstance().functionSortFileSize(lFileSize1, lFileSize2, BIG_FILESIZE_FIRST);
				}
				else
					return 0;
			}
		});
	}

	/**
	 * Receives the position captured at bind time for taps on the icon or content area.
	 */
	private OnItemClickListener itemListener = null; // Method onItemClick
	public void setOnItemClickListener( OnItemClickListener listener ) {
		itemListener = listener;
	}

	public interface OnItemClickListener {
		public void onItemClick(int position);
	}

	/**
	 * Returns a new list of the checked items in their current list order; dot entries appear only
	 * if something checked them directly.
	 */
	public List<FileInfoItem_PC> getCheckAll() {
		List<FileInfoItem_PC> arrayFileList = new ArrayList<FileInfoItem_PC>();
		for(int i = 0; i < getSize(); i++) {
			FileInfoItem_PC item = this.getItem(i);
			if(item.isCheck()) {
				arrayFileList.add(item);
			}
		}
		return arrayFileList;
	}
}
