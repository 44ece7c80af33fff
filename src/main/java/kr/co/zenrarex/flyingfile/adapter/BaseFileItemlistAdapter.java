/*
 * Backs a list or grid of FileItem rows that show check boxes, type icons, Glide thumbnails, sizes
 * or folder counts, and modification dates. Rows live in the ArrayAdapter's own list. getView
 * binds each row through an ItemViewHolder. Check changes keep each item's flag, the list_Checked
 * paths and the nCheckedTotalSize byte sum in step and report them to a
 * FileListCheckedChangeCallback. The Filter snapshots the rows into mOriginalValues and swaps in
 * the name matches, and the comparators reorder rows while keeping the parent entry and folders on
 * top.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.callback.FileListCheckedChangeCallback;
import kr.co.zenrarex.flyingfile.adapter.callback.FilelistSetCallback;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.util.FileManager;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.UnitTransfer;

/**
 * Check state is mirrored in three places: the item's own flag, the path list and the byte total.
 * The check methods and the click handler update all three together before reporting.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale", "NewApi"})
public class BaseFileItemlistAdapter extends ArrayAdapter<FileItem> {

	// Rows published by the last filter run. publishResults copies them into the adapter's own
	// list.
	private ArrayList<FileItem> mDisplayedValues = null;
	// Unfiltered snapshot that every filter run matches against. clear() empties it, so the first
	// filter after new rows are loaded takes a fresh snapshot.
	private ArrayList<FileItem> mOriginalValues = null;
    public RequestManager mGlideRequestManager;

	// Layout resource that getView inflates for new rows. The constructors set it from the mode
	// and API level, and setResource can replace it.
	protected int nResource = 0;
	private Bitmap bitmap_Check;
	private Bitmap bitmap_Uncheck;
	private ArrayList<String> list_Checked = null; //absolute paths of checked items
	// Only non-directory items add their length here, so checking a folder raises the checked
	// count but leaves this sum unchanged.
	private long nCheckedTotalSize = 0; //total size of checked files
	private LayoutInflater mInflater;
	// MODE_LIST or MODE_GRID. In getView it selects large or small icons, the divider and whether
	// size text is touched.
	protected int nListMode = 0;
	protected boolean isAllCheck = false;

	public final static int MODE_GRID = 1;
	public final static int MODE_LIST = 2;

	// Value 1 selects the lime check bitmaps and the list_selector_file backgrounds, and value 2
	// the plain check bitmaps and the blue/white backgrounds. Any other value leaves both check
	// bitmaps null and the row backgrounds untouched.
	private int nColorMode = 0;

	private FileListCheckedChangeCallback checkChangeCallback = null;
	// Filled lazily by getParentFile from the application's current path.
	private File parentFolder = null;
	private FilelistSetCallback filelistSetCallback = null;

	// Holds the child views of one inflated row in its tag, so recycled rows skip findViewById. A
	// field is null when the layout lacks that view, which is why getView checks each one before
	// use.
	public class ItemViewHolder {
		public int nPos;
		public ImageButton ib_Checkbox;
		public ImageView iv_Thumb;
		public LinearLayout ll_Background;
		public LinearLayout ll_Divider;
		public TextView tv_FileName;
		public TextView tv_FileSize;
		public TextView tv_FileDate;
		public FrameLayout fl_Info;
	}

	// Value holder that pairs a path with a category, a sort flag and whether a parent entry is
	// added.
	public class Params{
		public int category;
		public String strPath;
		int sortFlag;

		public boolean isAddDot;

		public Params(String strPath, int category, int sortFlag ,boolean isAddDot) {
			this.strPath = strPath;
			this.category = category;
			this.sortFlag = sortFlag;
			this.isAddDot = isAddDot;
		}
	}

	// Starts with an empty row list. MODE_LIST gets view_filelist_item and any other mode the grid
	// layout, with the item4/item3 variants on API 10 and below. getView inflates nResource, not
	// the layout passed to super.
	public BaseFileItemlistAdapter(Context context, int nListMode, int nColorMode, FilelistSetCallback filelistSetCallback) {
		super(context, R.layout.view_filelist_item);
		this.filelistSetCallback = filelistSetCallback;
		if (nListMode == MODE_LIST) {
			if(Build.VERSION.SDK_INT <=10){
				this.nResource = R.layout.view_filelist_item4;
			}else{
				this.nResource = R.layout.view_filelist_item;
			}
		} else {
			if(Build.VERSION.SDK_INT <=10){
				this.nResource = R.layout.view_filegrid_item3;
			}else{
				this.nResource = R.layout.view_filegrid_item;
			}
		}
		list_Checked = new ArrayList<String>();
		nCheckedTotalSize = 0;

		if(nColorMode == 2){
			bitmap_Check = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_check);
			bitmap_Uncheck = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_uncheck);

		}else if (nColorMode == 1){
			bitmap_Check = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_check_lime);
			bitmap_Uncheck = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_uncheck_lime);
		}

		mDisplayedValues = new ArrayList<FileItem>();
		mOriginalValues = new ArrayList<FileItem>();

		this.nListMode = nListMode;
		this.nColorMode = nColorMode;

		mInflater = LayoutInflater.from(getContext());

		mGlideRequestManager = Glide.with(context);
	}

	// Same setup as the first constructor, except that the adapter wraps the given list as its
	// rows, so add, clear and sort act on that list. The inflater comes from the system service
	// instead of LayoutInflater.from.
	public BaseFileItemlistAdapter(Context context, int nListMode, int nColorMode, List<FileItem> list, FilelistSetCallback filelistSetCallback) {
		super(context, 0, list);
		this.filelistSetCallback = filelistSetCallback;

		if (nListMode == MODE_LIST) {
			if(Build.VERSION.SDK_INT <=10){
				this.nResource = R.layout.view_filelist_item4;
			}else{
				this.nResource = R.layout.view_filelist_item;
			}
		} else {
			if(Build.VERSION.SDK_INT <=10){
				this.nResource = R.layout.view_filegrid_item3;
			}else{
				this.nResource = R.layout.view_filegrid_item;
			}
		}
		list_Checked = new ArrayList<String>();
		
		nCheckedTotalSize = 0;

		if(nColorMode == 2){
			bitmap_Check = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_check);
			bitmap_Uncheck = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_uncheck);
			
		}else if(nColorMode == 1){
			bitmap_Check = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_check_lime);
			bitmap_Uncheck = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fileview_uncheck_lime);
		}
		
		mDisplayedValues = new ArrayList<FileItem>();
		mOriginalValues = new ArrayList<FileItem>();

		this.nListMode = nListMode;

		this.nColorMode = nColorMode;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mGlideRequestManager = Glide.with(context);
	}

	public void setResource(int resource) {
		nResource = resource;
	}

	// Affects only icon and text choices on the next bind. The inflated layout stays nResource, so
	// switching the row layout also needs setResource.
	public void setListMode(int nListMode) {
		this.nListMode = nListMode;
	}
	
	public int getnListMode() {
		return nListMode;
	}


	public FileListCheckedChangeCallback getCheckChangeCallback() {
		return checkChangeCallback;
	}

	public void setCheckChangeCallback(FileListCheckedChangeCallback checkChangeCallback) {
		this.checkChangeCallback = checkChangeCallback;
	}

    // Resolves the folder from the application's current mobile path on the first call and caches
    // it. Later changes to that path are not seen until setParentFile replaces the cache. getView
    // uses this folder to decide whether folder counts are hidden.
    public File getParentFile(){
        if(parentFolder == null){
	        String strCurrentPath = ((FlyingFileApplication)getContext().getApplicationContext()).getStrCurrentMobilePath();
	        parentFolder = new File(strCurrentPath);
        }
		return parentFolder;
	}

	public void setParentFile(File parentFolder) {
		this.parentFolder = parentFolder;
	}

    // Copies the adapter's current rows, which after a filter are the filtered rows, into a new
    // list. performFiltering uses it to take its snapshot.
    public List<FileItem> getAll()
    {
        List<FileItem> fileItems = new ArrayList<FileItem>();

        for(int i=0; i<this.getCount(); i++)
        {
            FileItem item = this.getItem(i);

            fileItems.add(item);
        }

        return fileItems;
    }

    @Override
    public int getCount()
    {
       return super.getCount();
    }


	// Returns the live list, not a copy. Callers that edit it must keep nCheckedTotalSize and the
	// item flags consistent themselves.
	public ArrayList<String> getList_Checked() {
		return list_Checked;
	}
	
	public void setnCheckedTotalSize(long nCheckedTotalSize) {
		this.nCheckedTotalSize = nCheckedTotalSize;
	}

	public long getnCheckedTotalSize() {
		return nCheckedTotalSize;
	}
	// Adds a signed delta to the checked-size total without reporting it. Call
	// notifiCheckedTotalSize afterwards to tell the callback.
	public void addnCheckedTotalSize(long nCheckedTotalSize) {
		this.nCheckedTotalSize += nCheckedTotalSize;
	}

	// Reports the checked count, the row count (including any parent entry) and the checked bytes,
	// but only when a callback is set.
	public void notifiCheckedTotalSize() {
		if (checkChangeCallback != null) {
			checkChangeCallback.onCheckedChange(list_Checked.size(), getCount(), nCheckedTotalSize);
		}
	}

	// Empties the path list, zeroes the total, clears every row's flag and then reports. It does
	// not redraw rows, so callers that need fresh check icons must call notifyDataSetChanged.
	public void clearCheck() {
		getList_Checked().clear();
		nCheckedTotalSize = 0;
		list_Checked.clear();
		for (int i = 0; i < getCount(); i++) {
			getItem(i).setCheck(false);
		}
		if (checkChangeCallback != null) {
			checkChangeCallback.onCheckedChange(list_Checked.size(), getCount(), nCheckedTotalSize);
		}
	}

    // Empties both snapshots as well as the rows, so a later filter snapshots the rows added next
    // rather than the previous folder's rows.
    @Override
    public void clear()
    {
        if(mOriginalValues != null)
            mOriginalValues.clear();

        if(mDisplayedValues != null)
            mDisplayedValues.clear();

        super.clear();
    }

    // Clears the rows only, for publishResults. The overridden clear would also wipe
    // mOriginalValues and lose the unfiltered rows.
    private void superClear()
    {
        super.clear();
    }

    // Adds a row without touching the snapshots. publishResults uses it to refill the rows after
    // superClear.
    private void superAdd(FileItem item)
    {
        super.add(item);
    }

	// Checks or unchecks every row except the parent entry. Only rows whose flag actually changes
	// touch the list and the total, so repeated calls add no duplicate paths. Example: checking
	// files of 100 and 250 bytes plus one folder adds three paths and 350 bytes. Any exception
	// from the redraw is swallowed, and the callback still runs afterwards.
	public void setCheckAll(boolean bCheck) {
		for (int i = 0; i < getCount(); i++) {
			FileItem fi = getItem(i);
			if (fi.isDot()) continue;
			if (bCheck) {
				if (!fi.isCheck()) {
					String strAbsoultFilePath = getItem(i).getAbsolutePath();
					long nFileLength = getItem(i).length();

					list_Checked.add(strAbsoultFilePath);
					if(!fi.isDirectory())
						nCheckedTotalSize += nFileLength;
					fi.setCheck(bCheck);
				}
			} else {
				if (fi.isCheck()) {
					String strAbsoultFilePath = getItem(i).getAbsolutePath();
					long nFileLength = getItem(i).length();

					list_Checked.remove(strAbsoultFilePath);
					if(!fi.isDirectory())
						nCheckedTotalSize -= nFileLength;
					fi.setCheck(bCheck);
				}
			}
		}
		try {
            notifyDataSetChanged();
        }
        catch (Exception e)
        {

        }
		if (checkChangeCallback != null) {
			checkChangeCallback.onCheckedChange(list_Checked.size(), getCount(), nCheckedTotalSize);
		}
	}

	// Binds one row. A new view is inflated from nResource and its holder stored in the tag, while
	// a recycled view reuses its holder. Each bind first resets shared state, then takes one of
	// three paths: the parent entry, a folder or a file.
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder;
        View view;

		if(convertView == null) {
			viewHolder = new ItemViewHolder();
            view = mInflater.inflate(nResource, parent, false);
			viewHolder.fl_Info = (FrameLayout)view.findViewById(R.id.FrameLayout_FileInfoLayout);

			viewHolder.ib_Checkbox = (ImageButton)view.findViewById(R.id.ImageButton_FileCheck);
			viewHolder.iv_Thumb = (ImageView)view.findViewById(R.id.ImageView_Icon);
			viewHolder.ll_Background = (LinearLayout)view.findViewById(R.id.LinearLayout_Background);
			viewHolder.ll_Divider = (LinearLayout)view.findViewById(R.id.LinearLayout_Divider);
			viewHolder.tv_FileDate = (TextView)view.findViewById(R.id.TextView_FileDate);
			viewHolder.tv_FileName = (TextView)view.findViewById(R.id.TextView_FileName);
			viewHolder.tv_FileSize = (TextView)view.findViewById(R.id.TextView_FileMemory);
			if (viewHolder.ib_Checkbox != null) {
				viewHolder.ib_Checkbox.setFocusable(false);
				viewHolder.ib_Checkbox.setFocusableInTouchMode(false);
			}
			view.setTag(viewHolder);
		} else {
            view = convertView;
            viewHolder = (ItemViewHolder)view.getTag();
		}

		viewHolder.nPos = position;

		// Cancelling the previous Glide request stops a late thumbnail from an earlier position
		// landing in this recycled row. Clearing the image drops the old icon.
		if (viewHolder.iv_Thumb != null) {
			Glide.clear(viewHolder.iv_Thumb);
			viewHolder.iv_Thumb.setImageResource(0);
		}


		if (nListMode == MODE_LIST && viewHolder.ll_Divider != null) {
			viewHolder.ll_Divider.setVisibility(View.VISIBLE);
		}

		// The tag holds this row's absolute path at bind time. The click handler reads it back to
		// know which path to add or remove.
		if(viewHolder.ib_Checkbox != null) {
			viewHolder.ib_Checkbox.setImageBitmap(getItem(position).isCheck()? bitmap_Check : bitmap_Uncheck);
			viewHolder.ib_Checkbox.setTag(getItem(position).getAbsolutePath());

			// Toggles the check at this position: it flips the icon, adds or removes the path,
			// adjusts the byte total by the length for files only, and reports. Only this icon
			// changes; the adapter is not asked to redraw.
			viewHolder.ib_Checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(getItem(position).isCheck()) {
						viewHolder.ib_Checkbox.setImageBitmap(bitmap_Uncheck);
						String strAbsoultFilePath = (String)viewHolder.ib_Checkbox.getTag();
						long nFileLength = getItem(position).length();

                        list_Checked.remove(strAbsoultFilePath);
						if(!getItem(position).isDirectory())
							nCheckedTotalSize -= nFileLength;
						getItem(position).setCheck(false);
					}
					else {
						viewHolder.ib_Checkbox.setImageBitmap(bitmap_Check);
						String strAbsoultFilePath = (String)viewHolder.ib_Checkbox.getTag();
						long nFileLength = getItem(position).length();

                        list_Checked.add(strAbsoultFilePath);
						if(!getItem(position).isDirectory())
							nCheckedTotalSize += nFileLength;
						getItem(position).setCheck(true);
					}
					if (checkChangeCallback != null) {
						checkChangeCallback.onCheckedChange(getList_Checked().size(), getCount(), nCheckedTotalSize);
					}
				}
			});


			// A long press opens the file through FileManager and ignores the parent entry and
			// folders. Returning false leaves the event unconsumed.
			viewHolder.ib_Checkbox.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					FileItem item = getItem(position);
					if(item.isDot() || item.isDirectory()) return false;

					FileManager.getInstance().executeFile(getContext(), getItem(position).getAbsolutePath(), getContext().getString(R.string.FileView_FileExecute_Error));

					return false;
				}
			});
		}

		// Stripes rows by position parity. In mode 1 even positions get list_selector_file2 and
		// odd ones file1; in mode 2 even rows are blue and odd rows white.
		if (viewHolder.ll_Background != null) {
			/* alternate row backgrounds by color mode */
			if (nColorMode == 1){
				if (position%2 == 0){
					viewHolder.ll_Background.setBackgroundResource(R.drawable.list_selector_file2);
				}else{
					viewHolder.ll_Background.setBackgroundResource(R.drawable.list_selector_file1);
				}

			}else if (nColorMode == 2){
				if (position%2 == 0){
					viewHolder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_blue);
				}else{
					viewHolder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_white);
				}
			}
		}
		/* parent folder ("..") entry */
		if (getItem(position).isDot()) {
			// The parent entry cannot be checked, so its check box is hidden. It shows the back
			// label and the dot folder icon and hides the date, the size and the info block.
			if (viewHolder.ib_Checkbox != null) {
				viewHolder.ib_Checkbox.setVisibility(View.INVISIBLE);
			}
			if (viewHolder.tv_FileName != null) {
				viewHolder.tv_FileName.setText(R.string.FileView_FileList_Back);
			}
			if (viewHolder.iv_Thumb != null) {
				viewHolder.iv_Thumb.setVisibility(View.VISIBLE);
				if (nListMode == MODE_LIST) {
					viewHolder.iv_Thumb.setImageResource(R.drawable.fileview_dotfolder_ic);
				} else if (nListMode == MODE_GRID) {
					viewHolder.iv_Thumb.setImageResource(R.drawable.fileview_dotfolder_ic_small);
				}
			}
			if(viewHolder.tv_FileSize != null && nListMode == MODE_LIST) {
				viewHolder.tv_FileSize.setVisibility(View.INVISIBLE);
			}

			if (viewHolder.tv_FileDate != null) {
				viewHolder.tv_FileDate.setVisibility(View.GONE);
			}
			
			if (viewHolder.fl_Info != null) {
				viewHolder.fl_Info.setVisibility(View.GONE);
			} else {
				if (viewHolder.tv_FileDate != null) {
					viewHolder.tv_FileDate.setVisibility(View.GONE);
				}
				if(viewHolder.tv_FileSize != null && nListMode == MODE_LIST) {
					viewHolder.tv_FileSize.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// Rows are recycled, so each view the parent-entry branch may have hidden is made
			// visible again before folder or file content is set.
			if (viewHolder.fl_Info != null) {
				viewHolder.fl_Info.setVisibility(View.VISIBLE);
			} else {
				if (viewHolder.tv_FileDate != null) {
					viewHolder.tv_FileDate.setVisibility(View.VISIBLE);
				}
				if(viewHolder.tv_FileSize != null && nListMode == MODE_LIST) {
					viewHolder.tv_FileSize.setVisibility(View.VISIBLE);
				}
			}
			
			if (viewHolder.ib_Checkbox != null) {
				viewHolder.ib_Checkbox.setVisibility(View.VISIBLE);
			}
			
			if (viewHolder.tv_FileDate != null) {
				viewHolder.tv_FileDate.setVisibility(View.VISIBLE);
			}
			if(viewHolder.tv_FileSize != null && nListMode == MODE_LIST) {
				viewHolder.tv_FileSize.setVisibility(View.VISIBLE);
			}

            // A folder shows the external storage label when it is a package folder shortcut and
            // its own name otherwise. A name that passes the NFD check is rewritten as NFC, which
            // composes separated marks back into single characters; ASCII names come out
            // unchanged.
            if(getItem(position).isDirectory()) {
                if (viewHolder.tv_FileName != null) {
					String strFileName = "";
					if(getItem(position).isPackageFolderShortCut()){
						strFileName = getContext().getString(R.string.ExternalStorage);
					}else{
						strFileName = getItem(position).getName();
					}

					if(Normalizer.isNormalized(strFileName, Normalizer.Form.NFD)){
						String strChanged = Normalizer.normalize(strFileName, Normalizer.Form.NFC);
						viewHolder.tv_FileName.setText(strChanged);
					}else{
						viewHolder.tv_FileName.setText(strFileName);
					}
                }

                if (viewHolder.iv_Thumb != null) {
					viewHolder.iv_Thumb.setVisibility(View.VISIBLE);
					viewHolder.iv_Thumb.setImageResource(0);
					if (nListMode == MODE_LIST) {
						viewHolder.iv_Thumb.setImageResource(R.drawable.fileview_folder_ic);
					} else if (nListMode == MODE_GRID) {
						viewHolder.iv_Thumb.setImageResource(R.drawable.fileview_folder_ic_small);
					}
				}
				/* number of files in the folder */
				long nFileCntInFolder = getItem(position).getnFileCntInFolder();
				// In list mode a folder row shows its stored file count followed by the
				// FileView_FileNumber string, e.g. 12 and that suffix. On Android M and later the
				// count is hidden when the application reports the parent folder's path as a root
				// directory.
				if(viewHolder.tv_FileSize != null && nListMode == MODE_LIST) {
					FlyingFileApplication application = (FlyingFileApplication)getContext().getApplicationContext();
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
							&& application.isRootDirectory(getParentFile().getAbsolutePath())) {
						viewHolder.tv_FileSize.setVisibility(View.GONE);
					} else {
						viewHolder.tv_FileSize.setVisibility(View.VISIBLE);
						StringBuffer sbCntText = new StringBuffer();
						sbCntText.append(nFileCntInFolder).append(getContext().getString(R.string.FileView_FileNumber));
						viewHolder.tv_FileSize.setText(sbCntText.toString());
					}
				}

				if (viewHolder.tv_FileDate != null) {
					viewHolder.tv_FileDate.setVisibility(View.VISIBLE);
					/* show only the time when modified today, otherwise the date */
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					// Both instants are formatted as yyyy-MM-dd in the default time zone. If they
					// match, the item changed today and the row shows only HH:mm, e.g. 14:05;
					// otherwise it shows the full day.
					String strNowDate = sDateFormat.format(System.currentTimeMillis());
					String strFileLastDate = sDateFormat.format(getItem(position).lastModified());

					if (strNowDate.equals(strFileLastDate)) {
						sDateFormat = new SimpleDateFormat("HH:mm");
					}

					viewHolder.tv_FileDate.setText(sDateFormat.format(getItem(position).lastModified()));
				}
            }
            else {
                // File rows pick the icon from the FileTypeUtil code: 21 image, 22 movie, 23
                // music, 24 document, and anything else the generic icon. Each icon comes in a
                // large or small version by mode.
                if (viewHolder.iv_Thumb != null) {
					viewHolder.iv_Thumb.setImageBitmap(null);
					viewHolder.iv_Thumb.setImageResource(0);
					viewHolder.iv_Thumb.setBackgroundResource(0);
					int nRes = -1;
					int nType = new FileTypeUtil().getFilyType(getItem(position));
					int nDefIcon = 0;
					if (nListMode == MODE_LIST) {
						nDefIcon = R.drawable.fileview_etc_ic;
					} else if (nListMode == MODE_GRID) {
						nDefIcon = R.drawable.fileview_etc_ic_small;
					}
					switch (nType) {
						case 21: //image
							if (nListMode == MODE_LIST) {
								nRes = R.drawable.fileview_image_ic;
							} else if (nListMode == MODE_GRID) {
								nRes = R.drawable.fileview_image_ic_small;
							}
							break;
						case 22: //movie
							if (nListMode == MODE_LIST) {
								nRes = R.drawable.fileview_movie_ic;
							} else if (nListMode == MODE_GRID) {
								nRes = R.drawable.fileview_movie_ic_small;
							}
							break;
						case 23: //music
							if (nListMode == MODE_LIST) {
								nRes = R.drawable.fileview_music_ic;
							} else if (nListMode == MODE_GRID) {
								nRes = R.drawable.fileview_music_ic_small;
							}
							break;
						case 24: //document
							if (nListMode == MODE_LIST) {
								nRes = R.drawable.fileview_docment_ic;
							} else if (nListMode == MODE_GRID) {
								nRes = R.drawable.fileview_docment_ic_small;
							}
							break;
						default:
							if (nListMode == MODE_LIST) {
								nRes = R.drawable.fileview_etc_ic;
							} else if (nListMode == MODE_GRID) {
								nRes = R.drawable.fileview_etc_ic_small;
							}
							break;
					}
					// nRes stays -1 only when the mode is neither list nor grid. nDefIcon is then
					// 0 as well, so no icon resource is shown.
					if (nRes == -1) {
						nRes = nDefIcon;
					}
					// An image with no stored thumbnail uses its own file as the thumbnail. A
					// movie with none keeps the static movie icon.
					String strThumbnailPath = getItem(position).getStrThumbnailPath();
					if (strThumbnailPath == null && (nType == 21 || nType == 22)) {
						if (nType == 22) {
						} else if (nType == 21) {
							strThumbnailPath = getItem(position).getAbsolutePath();
						}
					}
					if(strThumbnailPath == null){
						viewHolder.iv_Thumb.setImageResource(nRes);
					}else{
						// The path is made readable where possible and then checked, and an
						// unreadable path falls back to the type icon. A readable path loads
						// through Glide, with the image icon as placeholder and error image for
						// type 21 and the movie icon for every other type.
						File mFile = new File(strThumbnailPath);
						mFile.setReadable(true);
						if(mFile.canRead()){
                            DrawableRequestBuilder<File> mDrawableRequestBuilder = mGlideRequestManager
                                    .load(mFile)
                                    .error((nListMode == MODE_LIST) ?
                                            (nType == 21) ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic:
                                            (nType == 21) ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small);
							mDrawableRequestBuilder.placeholder((nListMode == MODE_LIST)?
										(nType == 21)? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic:
										(nType == 21)? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small);
							mDrawableRequestBuilder.into(viewHolder.iv_Thumb);

						}else{
							viewHolder.iv_Thumb.setImageResource(nRes);
						}

					}
				}
                // The name comes from a File built from the absolute path, with the same shortcut
                // label and NFD-to-NFC rewrite as for folders.
                if (viewHolder.tv_FileName != null) {
					String strFileName ="";
					String strAbPath = getItem(position).getAbsolutePath();
					File fItem = new File(strAbPath);

					if(getItem(position).isPackageFolderShortCut()){
						strFileName = getContext().getString(R.string.ExternalStorage);
					}else{
						strFileName = fItem.getName();
					}

					if(Normalizer.isNormalized(strFileName, Normalizer.Form.NFD)){
						String strChanged = Normalizer.normalize(strFileName, Normalizer.Form.NFC);
						viewHolder.tv_FileName.setText(strChanged);
					}else{
						viewHolder.tv_FileName.setText(strFileName);
					}
				}
                // The size is read from disk through a new File on each bind and formatted by
                // UnitTransfer, so it reflects the file's current length.
                if (viewHolder.tv_FileSize != null) {
					String strAbPath = getItem(position).getAbsolutePath();
					File fItem = new File(strAbPath);
					viewHolder.tv_FileSize.setText(UnitTransfer.getInstance().memoryConverse2(fItem.length()));

				}
				/* show only the time when modified today, otherwise the date */
				if (viewHolder.tv_FileDate != null) {
					// Same today test as for folders: HH:mm for changes made today and yyyy-MM-dd
					// otherwise.
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					String strNowDate = sDateFormat.format(System.currentTimeMillis());
					String strFileLastDate = sDateFormat.format(getItem(position).lastModified());

					if (strNowDate.equals(strFileLastDate)) {
						sDateFormat = new SimpleDateFormat("HH:mm");
					}

					viewHolder.tv_FileDate.setText(sDateFormat.format(getItem(position).lastModified()));
				}
            }
		}
		return view;
	}

	// Each call returns a fresh Filter whose two halves share the adapter's fields.
	// performFiltering always reads mOriginalValues, and publishResults replaces the adapter rows
	// and resets all checks.
	@Override
	public synchronized Filter getFilter() {
        return new Filter()
        {
            @Override
            protected synchronized void publishResults(CharSequence constraint, FilterResults results)
            {
                // The old rows are unchecked before the swap, so no previously checked path stays
                // counted against the new rows. setCheckAll(false) then runs over the published
                // rows and reports.
                mDisplayedValues = (ArrayList<FileItem>)results.values;

                clearCheck();

                // Null values mean the constraint matched nothing, because performFiltering then
                // leaves values unset. All rows are removed and the empty state is reported.
                if(mDisplayedValues == null) {
                    superClear();
                    setCheckAll(false);
                    if (checkChangeCallback != null) {
                        checkChangeCallback.onCheckedChange(getList_Checked().size(), getCount(), nCheckedTotalSize);
                    }
                    notifyDataSetChanged();
                }
                else {
                    // An empty list arrives only when the snapshot itself is empty. It leaves the
                    // rows as they are; the checks were already cleared above.
                    if(mDisplayedValues.size() <= 0) return;
                    superClear();
                    for(int i=0; i<mDisplayedValues.size(); i++)
                    {
                        superAdd(mDisplayedValues.get(i));
                    }
                    setCheckAll(false);
                    if (checkChangeCallback != null) {
                        checkChangeCallback.onCheckedChange(getList_Checked().size(), getCount(), nCheckedTotalSize);
                    }
                    notifyDataSetChanged();
                }
            }

            // Runs on the filter's worker thread. The search is case-insensitive on the NFC form
            // of each name, and the constraint is quoted so it matches literally. Example: "A.b"
            // becomes "a.b", which matches "xa.by.txt" but not "xaxb".
            @Override
            protected synchronized FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                ArrayList<FileItem> filterdValues = new ArrayList<FileItem>();

                if(mOriginalValues == null || mOriginalValues.isEmpty()) {
                    // The current rows are snapshotted only when no original list exists yet.
                    mOriginalValues = new ArrayList<FileItem>(getAll());
                }

                // An empty or null constraint publishes the snapshot list itself, which restores
                // the unfiltered rows.
                if (constraint == null || constraint.length() == 0)
                {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                }
                else
                {
                    CharSequence filterString = constraint.toString().toLowerCase();

                    for(int i=0;i<mOriginalValues.size();i++)
                    {
						String strChildPath = mOriginalValues.get(i).getAbsolutePath();
						String strFileName = mOriginalValues.get(i).getName();
						long nFileCntInFolder = mOriginalValues.get(i).getnFileCntInFolder();
						if(Normalizer.isNormalized(strFileName, Normalizer.Form.NFD)){
							strFileName = Normalizer.normalize(strFileName, Normalizer.Form.NFC);
						}

                        if(strFileName.toLowerCase().matches(".*"+Pattern.quote(filterString.toString())+".*"))
                        {
							// A match is rebuilt as a new FileItem from its path, copying the
							// folder count and thumbnail path. The check flag is not carried over.
							FileItem fileItem = new FileItem(strChildPath);
							fileItem.setnFileCntInFolder(nFileCntInFolder);
							fileItem.setStrThumbnailPath(mOriginalValues.get(i).getStrThumbnailPath());
                            filterdValues.add(fileItem);
                        }
                    }

                    // With no matches, values stays null, which publishResults treats as "remove
                    // every row".
                    if(filterdValues.size() != 0) {
                        results.count = filterdValues.size();
                        results.values = filterdValues;
                    }
                }
                return results;
            }
        };
	}
	
	// Returns the number of checked paths, which equals the checked row count while the list and
	// the flags are in step.
	public int getCurrentSelected()
	{
		return getList_Checked().size();
	}
	
	// Thin wrapper over setCheckAll: true checks every row except the parent entry and false
	// unchecks them.
	public void checkAll(boolean nFileListReleaseAllCheck){
		setCheckAll(nFileListReleaseAllCheck);
	}

	//item count without the parent folder entry
	public int getFileCount() {
		// Subtracts at most one parent entry and stops at the first one found. Example: 5 rows
		// including a dot entry give 4.
		int nCount = super.getCount();

		for (int i = 0; i < nCount; i++) {
			if (getItem(i).isDot()) {
				--nCount;
				break;
			}
		}

		return nCount;
	}

	// Puts the parent entry first, then folders, then files. Within a group, lowercased names are
	// compared with String.compareTo, so "file10" sorts before "file2".
	Comparator<? super FileItem> nameAsc = new Comparator<FileItem>()
	{
		@Override
		public int compare(FileItem f1, FileItem f2)
		{
			if(f1.isDot() && !f2.isDot()) {
				return -1;
			}
			else if(f2.isDot() && !f1.isDot()) {
				return 1;
			}
			else if(f1.isDirectory() && !f2.isDirectory()) {
				return -1;
			}
			else if(f2.isDirectory() && !f1.isDirectory()) {
				return 1;
			}
			else {
				if(f1.isDirectory())
				{
					if(f2.isDirectory())
					{
						String t1 = f1.getName().toLowerCase();
						String t2 = f2.getName().toLowerCase();
						return String.valueOf(t1).compareTo(t2);
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if(f2.isDirectory())
					{
						return 1;
					}
					else
					{
						String t1 = f1.getName().toLowerCase();
						String t2 = f2.getName().toLowerCase();
						return String.valueOf(t1).compareTo(t2);
					}
				}
			}
		}
	};

	// Reverses only the name comparison. The parent entry still comes first and folders still
	// precede files.
	Comparator<? super FileItem> nameDesc = new Comparator<FileItem>()
	{
		@Override
		public int compare(FileItem f1, FileItem f2)
		{
			if(f1.isDot() && !f2.isDot()) {
				return -1;
			}
			else if(f2.isDot() && !f1.isDot()) {
				return 1;
			}
			else if(f1.isDirectory() && !f2.isDirectory()) {
				return -1;
			}
			else if(f2.isDirectory() && !f1.isDirectory()) {
				return 1;
			}
			else {
				if(f1.isDirectory())
				{
					if(f2.isDirectory())
					{
						String t1 = f1.getName().toLowerCase();
						String t2 = f2.getName().toLowerCase();
						return String.valueOf(t1).compareTo(t2) * -1;
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if(f2.isDirectory())
					{
						return 1;
					}
					else
					{
						String t1 = f1.getName().toLowerCase();
						String t2 = f2.getName().toLowerCase();
						return String.valueOf(t1).compareTo(t2) * -1;
					}
				}
			}
		}
	};

	// Orders each group by length() ascending, keeping the parent entry first and folders before
	// files.
	Comparator<? super FileItem> sizeAsc = new Comparator<FileItem>()
	{
		@Override
		public int compare(FileItem f1, FileItem f2)
		{
			if(f1.isDot() && !f2.isDot()) {
				return -1;
			}
			else if(f2.isDot() && !f1.isDot()) {
				return 1;
			}
			else if(f1.isDirectory() && !f2.isDirectory()) {
				return -1;
			}
			else if(f2.isDirectory() && !f1.isDirectory()) {
				return 1;
			}
			else {
				if(f1.isDirectory())
				{
					if(f2.isDirectory())
					{
						Long s1 = f1.length();
						Long s2 = f2.length();
						return s1.compareTo(s2);
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if(f2.isDirectory())
					{
						return 1;
					}
					else
					{
						Long s1 = f1.length();
						Long s2 = f2.length();
						return s1.compareTo(s2);
					}
				}
			}
		}
	};

	// Reverses only the length comparison within each group; the group order stays as in sizeAsc.
	Comparator<? super FileItem> sizeDesc = new Comparator<FileItem>()
	{
		@Override
		public int compare(FileItem f1, FileItem f2)
		{
			if(f1.isDot() && !f2.isDot()) {
				return -1;
			}
			else if(f2.isDot() && !f1.isDot()) {
				return 1;
			}
			else if(f1.isDirectory() && !f2.isDirectory()) {
				return -1;
			}
			else if(f2.isDirectory() && !f1.isDirectory()) {
				return 1;
			}
			else {
				if(f1.isDirectory())
				{
					if(f2.isDirectory())
					{
						Long s1 = f1.length();
						Long s2 = f2.length();
						return s1.compareTo(s2) * -1;
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if(f2.isDirectory())
					{
						return 1;
					}
					else
					{
						Long s1 = f1.length();
						Long s2 = f2.length();
						return s1.compareTo(s2) * -1;
					}
				}
			}
		}
	};

	// Orders each group by lastModified() ascending, so the oldest folder or file comes first in
	// its group.
	Comparator<? super FileItem> lastModifiedAsc = new Comparator<FileItem>()
	{
		@Override
		public int compare(FileItem f1, FileItem f2)
		{
			if(f1.isDot() && !f2.isDot()) {
				return -1;
			}
			else if(f2.isDot() && !f1.isDot()) {
				return 1;
			}
			else if(f1.isDirectory() && !f2.isDirectory()) {
				return -1;
			}
			else if(f2.isDirectory() && !f1.isDirectory()) {
				return 1;
			}
			else {
				if(f1.isDirectory())
				{
					if(f2.isDirectory())
					{
						Long s1 = f1.lastModified();
						Long s2 = f2.lastModified();
						return s1.compareTo(s2);
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if(f2.isDirectory())
					{
						return 1;
					}
					else
					{
						Long s1 = f1.lastModified();
						Long s2 = f2.lastModified();
						return s1.compareTo(s2);
					}
				}
			}
		}
	};

	// Reverses only the time comparison, so the newest entries lead their group while the parent
	// entry and folders stay on top.
	Comparator<? super FileItem> lastModifiedDesc = new Comparator<FileItem>()
	{
		@Override
		public int compare(FileItem f1, FileItem f2)
		{
			if(f1.isDot() && !f2.isDot()) {
				return -1;
			}
			else if(f2.isDot() && !f1.isDot()) {
				return 1;
			}
			else if(f1.isDirectory() && !f2.isDirectory()) {
				return -1;
			}
			else if(f2.isDirectory() && !f1.isDirectory()) {
				return 1;
			}
			else {
				if(f1.isDirectory())
				{
					if(f2.isDirectory())
					{
						Long s1 = f1.lastModified();
						Long s2 = f2.lastModified();
						return s1.compareTo(s2) * -1;
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if(f2.isDirectory())
					{
						return 1;
					}
					else
					{
						Long s1 = f1.lastModified();
						Long s2 = f2.lastModified();
						return s1.compareTo(s2) * -1;
					}
				}
			}
		}
	};

	// ArrayAdapter.sort reorders the current rows and refreshes the view. mOriginalValues is not
	// re-sorted, so an empty-constraint filter brings back the snapshot's order.
	public void sortLikeWindowsFileName(boolean isNormalSort){
		if(isNormalSort)
			sort(nameAsc);
		else
			sort(nameDesc);
	};

	// Sorts by modification time: oldest first when true, newest first otherwise.
	public void sortDate(boolean isNormalSort){
		if(isNormalSort)
			sort(lastModifiedAsc);
		else
			sort(lastModifiedDesc);
	};

	// Sorts by length: smallest first when true, largest first otherwise.
	public void sortFileSize(boolean isNormalSort){
		if(isNormalSort)
			sort(sizeAsc);
		else
			sort(sizeDesc);
	};

}
