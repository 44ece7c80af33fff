/*
 * Feeds a sectioned RecyclerView with rows built from a list of FileItem, laid out as a list, a
 * grid, date-grouped sections or APK groups, chosen by the mode field. onCreateViewHolder picks a
 * layout for each view type. onBindHeaderViewHolder draws the headers that setSection or
 * setAPKSection build. onBindViewHolder fills each row with name, size, date and a Glide-loaded
 * thumbnail. Checking a row, a day header or the all-check button changes shared selection state:
 * each FileItem's check flag, the list_Checked paths and the nCheckedTotalSize byte sum. It then
 * reports the counts through the check-change callback. getFilter narrows contentData by file
 * name, searching dummyData, and the section count adds one trailing section that both bind
 * methods hide.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.callback.FileListCheckedChangeCallback;
import kr.co.zenrarex.flyingfile.adapter.callback.FilelistSetCallback;
import kr.co.zenrarex.flyingfile.domain.AlbumItem;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.flyingfile.domain.HeaderDomain;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.RotateTransformation;
import kr.co.zenrarex.util.FileTypeUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.StringUtil;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

/**
 * Bind calls getItem(absolutePosition), so the absolute position from the sectioned base class is
 * used directly as an index into contentData.
 */
public class BaseFileAdapter extends SectionedRecyclerViewAdapter<BaseFileAdapter.MainVH> implements Filterable {

    /**
     * Unfiltered source that getFilter searches; the constructor makes it the very same list
     * object as contentData.
     */
    private List<FileItem> dummyData;
    /**
     * The list that bind, counts and check logic read; publishResults swaps it for the filter's
     * result list.
     */
    private List<FileItem> contentData;
    /**
     * Headers in display order; each getContentCnt is the number of consecutive contentData items
     * under it, and dayCheck sums these counts to find a header's index range.
     */
    private List<HeaderDomain> sectionData;
    private RequestManager mGlideRequestManager;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
    /**
     * Picks the timestamp used for dates and day matching: true means lastModified, false means
     * getDateTaken; sortTaken and setSection with sort 70 or 80 set it false.
     */
    private boolean isLastModify = true;
    /**
     * True only while setSection is computing; set back to false on both of its return paths.
     */
    boolean isRunningSec = false;
    /**
     * Holds a MODE ordinal as an int and is compared to MODE.X.ordinal() throughout.
     */
    private int mode = MODE.LISTVIEW.ordinal();
    /**
     * Holds a THEME ordinal that picks blue or lime check icons; the constructor fills it from its
     * nMode argument.
     */
    private int theme = THEME.BLUE.ordinal();
    /**
     * Tab index saved by setSection, read back when a row is checked in section mode to look up
     * that tab's sort preference.
     */
    private int nCurrentTab;
    /**
     * Absolute paths of checked items, kept in step with each FileItem's check flag by the toggle,
     * dayCheck and setCheckAll paths.
     */
    private ArrayList<String> list_Checked = null;
    /**
     * Sum of length() of checked non-directory items; directories add nothing here, only through
     * addCheckedTotalSize.
     */
    private long nCheckedTotalSize = 0;
    /**
     * Filled lazily by getParentFile from the application's current mobile path when nothing was
     * set.
     */
    private File parentFolder = null;
    private FileListCheckedChangeCallback checkChangeCallback = null;
    private OnItemClickListener itemListener = null;
    private FilelistSetCallback filelistSetCallback = null;
    /**
     * Header all-check button whose icon and Boolean tag isAllCheck rewrites after every check
     * change.
     */
    private ImageButton ib_CheckAll;
    private Context context;

    /**
     * The same list becomes both contentData and dummyData, so addAll, clear and remove also reach
     * the filter source until a filter result replaces contentData.
     */
    public BaseFileAdapter(final Context context, FilelistSetCallback filelistSetCallback, List<FileItem> list, ImageButton ib_CheckAll, int nMode) {
        this.filelistSetCallback = filelistSetCallback;
        this.contentData = list;
        this.dummyData = list;
        this.context = context;
        this.ib_CheckAll = ib_CheckAll;
        this.list_Checked = new ArrayList<>();
        this.sectionData = new ArrayList<>();
        // Glide requests are tied to this context for every thumbnail load in bind.
        mGlideRequestManager = Glide.with(context);
        theme = nMode;
    }

    public int getCount() {
        return contentData.size();
    }

    /**
     * Returns null for an empty list and also when get throws, so with three items a position of 5
     * yields null instead of an exception.
     */
    public FileItem getItem(int position) {
        if (contentData.size() == 0)
            return null;

        FileItem fileItem = null;

        try {
            fileItem = contentData.get(position);
        } catch (Exception e) {

        }
        return fileItem;
    }

    public List<FileItem> getAll() {
        return contentData;
    }

    /**
     * Appends to whichever list contentData currently is; while it is still dummyData the filter
     * source grows too.
     */
    public void addAll(List<FileItem> contentData) {
        if (this.contentData == null || contentData == null)
            return;

        this.contentData.addAll(contentData);
    }

    /**
     * When both fields hold the same list the second clear finds it already empty.
     */
    public void clear() {
        contentData.clear();
        dummyData.clear();
    }

    public void remove(int position) {
        // Removes only from contentData, leaving list_Checked and nCheckedTotalSize untouched.
        contentData.remove(position);
    }

    /**
     * Later calls return the cached File until setParentFile replaces it.
     */
    public File getParentFile() {
        if (parentFolder == null) {
            String strCurrentLocalPath = ((FlyingFileApplication) context.getApplicationContext()).getStrCurrentMobilePath();

            parentFolder = new File(strCurrentLocalPath);
        }
        return parentFolder;
    }

    public void setParentFile(File parentFolder) {
        this.parentFolder = parentFolder;
    }

    public FileListCheckedChangeCallback getCheckChangeCallback() {
        return checkChangeCallback;
    }

    public void setSectionData(List<HeaderDomain> data) {
        this.sectionData = data;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }

    public void setCheckChangeCallback(FileListCheckedChangeCallback callback) {
        this.checkChangeCallback = callback;
    }

    /**
     * In SECTION or APK mode there is one section per header plus a trailing one, so three headers
     * give four sections; other modes use two sections (all items, then the trailer) or none for
     * an empty list.
     */
    @Override
    public int getSectionCount() {
        if (sectionData != null) {

            if (mode == MODE.SECTION.ordinal() || mode == MODE.APK.ordinal())
                return sectionData.size() + 1;
        }
        return contentData.size() > 0 ? 2 : 0;
    }

    public FilelistSetCallback getFilelistSetCallback() {
        return filelistSetCallback;
    }

    /**
     * A null sectionData yields zero items in every mode. Other modes put every item in section 0
     * and one placeholder in any later section. Section modes give the trailing index
     * sectionData.size() one placeholder. With header counts [4, 2] the sections hold 4, 2 and 1.
     */
    @Override
    public int getItemCount(int section) {
        if (sectionData == null)
            return 0;
        else if (mode != MODE.SECTION.ordinal() && mode != MODE.APK.ordinal()) {
            if (contentData == null)
                return 0;

            return section == 0 ? contentData.size() : 1;

        }
        return section == sectionData.size() ? 1 : sectionData.get(section).getContentCnt();
    }

    @Override
    public void onBindHeaderViewHolder(final MainVH holder, final int section) {
        // Resets the white background first because a recycled holder may still carry the grey APK
        // header colour.
        holder.v_header_empty.setBackgroundColor(Color.parseColor("#ffffff"));

        // The trailing section's header is hidden; its only item is hidden in onBindViewHolder as
        // well.
        if (getSectionCount() - 1 == section) {
            holder.ll_headerLayout.setVisibility(View.GONE);
        } else if (sectionData != null && sectionData.size() > 0 && holder.ll_headerLayout != null && mode == MODE.SECTION.ordinal()) {
            holder.ll_headerLayout.setVisibility(View.VISIBLE);
            final HeaderDomain header = sectionData.get(section);

            holder.tv_headerText.setText(changeDate(header.getDay()));

            holder.ibtn_header_imagemodel_view.setImageResource(header.isCheck() ? theme == THEME.BLUE.ordinal() ? R.drawable.fileview_check : R.drawable.fileview_check_lime : theme == THEME.BLUE.ordinal() ? R.drawable.fileview_uncheck : R.drawable.fileview_uncheck_lime);

            holder.ibtn_header_imagemodel_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dayCheck changes the items for that day before the header's own flag flips,
                    // and isAllCheck then refreshes the all-check button.
                    if (!header.isCheck()) {
                        dayCheck(true, header.getDay());
                        holder.ibtn_header_imagemodel_view.setImageResource(theme == THEME.BLUE.ordinal() ? R.drawable.fileview_check : R.drawable.fileview_check_lime);
                        header.setCheck(true);
                    } else {
                        dayCheck(false, header.getDay());
                        holder.ibtn_header_imagemodel_view.setImageResource(theme == THEME.BLUE.ordinal() ? R.drawable.fileview_uncheck : R.drawable.fileview_uncheck_lime);
                        header.setCheck(false);
                    }
                    isAllCheck();
                }
            });
        } else if (sectionData != null && sectionData.size() > 0 && holder.ll_headerLayout != null && mode == MODE.APK.ordinal()) {
            holder.ll_headerLayout.setVisibility(View.VISIBLE);
            final HeaderDomain header = sectionData.get(section);
            holder.tv_headerText.setText(changeDate(header.getDay()));
            holder.ibtn_header_imagemodel_view.setVisibility(View.GONE);
            holder.v_header_line.setVisibility(View.GONE);
            holder.v_header_empty.setBackgroundColor(Color.parseColor("#E5E5E5"));
            holder.tv_headerText.setTextColor(context.getResources().getColor(R.color.notice_title_color));
        } else {
            holder.ll_headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(final MainVH holder, int section, int relativePosition, final int absolutePosition) {

        // The trailing section holds one placeholder row; its content is hidden and nothing is
        // bound.
        if (section == getSectionCount() - 1) {
            holder.ll_file_content.setVisibility(View.GONE);
            return;
        } else {
            holder.ll_file_content.setVisibility(View.VISIBLE);
        }

        // A null item means the position is outside contentData, so the row is left as it was.
        final FileItem fileitem = getItem(absolutePosition);
        if (fileitem == null)
            return;

        //파일 전체 경로 설정
        if (holder.TextView_FileName != null) {
            // TextView_FileName and tv_FileName look up the same view id, so in list, grid and APK
            // modes the name set below replaces this full path. In SECTION mode the path stays.
            holder.TextView_FileName.setText(fileitem.getAbsolutePath());
        }

        // List, grid and APK rows share this branch; SECTION rows are handled at the else-if
        // further down.
        if (mode == MODE.GRIDVIEW.ordinal() || mode == MODE.LISTVIEW.ordinal() || mode == MODE.APK.ordinal()) {

            holder.nPos = absolutePosition;

            if (mode == MODE.LISTVIEW.ordinal()) {
                if (holder.ll_Divider != null) {
                    holder.ll_Divider.setVisibility(View.VISIBLE);
                }
            }

            if (holder.ll_Background != null) {
                // Rows alternate backgrounds by absolute position: even positions such as 0 and 2
                // get the blue selector, odd ones the white one.
                if (absolutePosition % 2 == 0) {
                    holder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_blue);
                } else {
                    holder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_white);
                }
            }

            // Hidden by default on every bind so a recycled row does not keep the video badge;
            // only the video case shows it again.
            if (holder.iv_SubImage != null) {
                holder.iv_SubImage.setVisibility(View.GONE);
            }

            // Dot entries show the localized back label with no check button, date or info block.
            if (fileitem.isDot()) {
                if (holder.ib_Checkbox != null) {
                    holder.ib_Checkbox.setVisibility(View.INVISIBLE);
                }
                if (holder.tv_FileName != null) {
                    holder.tv_FileName.setText(R.string.FileView_FileList_Back);
                }
                if (holder.tv_FileSize != null) {
                    if (mode == MODE.LISTVIEW.ordinal()) {
                        holder.tv_FileSize.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.tv_FileDate != null)
                    holder.tv_FileDate.setVisibility(View.GONE);
                if (holder.fl_Info != null)
                    holder.fl_Info.setVisibility(View.GONE);
                else {
                    if (holder.tv_FileDate != null)
                        holder.tv_FileDate.setVisibility(View.GONE);
                    if (holder.tv_FileSize != null) {
                        if (mode == MODE.LISTVIEW.ordinal()) {
                            holder.tv_FileSize.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                // fl_Info wraps date and size in layouts that have it; otherwise each text view is
                // shown on its own.
                if (holder.fl_Info != null)
                    holder.fl_Info.setVisibility(View.VISIBLE);
                else {
                    if (holder.tv_FileDate != null)
                        holder.tv_FileDate.setVisibility(View.VISIBLE);
                    if (holder.tv_FileSize != null) {
                        if (mode == MODE.LISTVIEW.ordinal()) {
                            holder.tv_FileSize.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (holder.ib_Checkbox != null) {
                    holder.ib_Checkbox.setVisibility(View.VISIBLE);
                }

                if (holder.tv_FileDate != null)
                    holder.tv_FileDate.setVisibility(View.VISIBLE);

                if (holder.tv_FileSize != null) {
                    if (mode == MODE.LISTVIEW.ordinal()) {
                        holder.tv_FileSize.setVisibility(View.VISIBLE);
                    }
                }
                //폴더
                if (fileitem.isDirectory()) {
                    if (holder.tv_FileName != null) {
                        String strName = fileitem.isPackageFolderShortCut() ? context.getString(R.string.ExternalStorage) : fileitem.getName();
                        // Names in NFD form are recomposed to NFC for display; plain ASCII names
                        // pass the check and come out unchanged.
                        if (Normalizer.isNormalized(strName, Normalizer.Form.NFD)) {
                            String normalize = Normalizer.normalize(strName, Normalizer.Form.NFC);
                            holder.tv_FileName.setText(normalize);
                        } else
                            holder.tv_FileName.setText(strName);
                    }

                    long nFileCnt = fileitem.getnFileCntInFolder();

                    if (holder.tv_FileSize != null) {
                        if (mode == MODE.LISTVIEW.ordinal()) {

                            FlyingFileApplication app = (FlyingFileApplication) context.getApplicationContext();

                            File file = getParentFile();

                            // From Android M on, the item-count line is hidden when the current
                            // parent folder is one the application reports as a root directory.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && app.isRootDirectory(file.getAbsolutePath())) {
                                holder.tv_FileSize.setVisibility(View.GONE);
                            } else {
                                holder.tv_FileSize.setVisibility(View.VISIBLE);
                                // Folders show their stored item count followed by the localized
                                // unit string instead of a byte size.
                                StringBuffer sb = new StringBuffer().append(nFileCnt).append(context.getString(R.string.FileView_FileNumber));
                                holder.tv_FileSize.setText(sb.toString());
                            }
                        }
                    }

                    if (holder.tv_FileDate != null) {
                        holder.tv_FileDate.setVisibility(View.VISIBLE);
                        // A timestamp falling on today's date shows only hours and minutes; any
                        // other day shows the yyyy-MM-dd date.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String currday = sdf.format(System.currentTimeMillis());

                        if (isLastModify) {
                            // A zero timestamp clears the date text instead of formatting the
                            // epoch.
                            if (fileitem.lastModified() == 0) {
                                holder.tv_FileDate.setText("");
                            } else {
                                String var = sdf.format(fileitem.lastModified());
                                sdf = currday.equals(var) ? new SimpleDateFormat("HH:mm") : sdf;
                                holder.tv_FileDate.setText(sdf.format(fileitem.lastModified()));
                            }
                        } else {
                            if (fileitem.getDateTaken() == 0) {
                                holder.tv_FileDate.setText("");
                            } else {
                                String var = sdf.format(fileitem.getDateTaken());
                                sdf = currday.equals(var) ? new SimpleDateFormat("HH:mm") : sdf;
                                holder.tv_FileDate.setText(sdf.format(fileitem.getDateTaken()));
                            }
                        }
                    }
                    //파일
                } else {
                    if (holder.tv_FileName != null) {
                        String absolutePath = fileitem.getAbsolutePath();
                        File img = new File(absolutePath);

                        String strName = fileitem.isPackageFolderShortCut() ? context.getString(R.string.ExternalStorage) : img.getName();
                        if (Normalizer.isNormalized(strName, Normalizer.Form.NFD)) {
                            String normalize = Normalizer.normalize(strName, Normalizer.Form.NFC);
                            holder.tv_FileName.setText(normalize);
                        } else
                            holder.tv_FileName.setText(strName);
                    }
                    if (holder.tv_FileSize != null) {
                        String absolutePath = fileitem.getAbsolutePath();
                        File img = new File(absolutePath);
                        // Size comes from the file on disk at bind time, formatted by
                        // UnitTransfer.
                        holder.tv_FileSize.setText(UnitTransfer.getInstance().memoryConverse2(img.length()));
                    }

                    if (holder.tv_FileDate != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String currday = sdf.format(System.currentTimeMillis());

                        // Files use the same today-or-date rule as folders, picking lastModified
                        // or date taken from isLastModify.
                        if (isLastModify) {
                            String var = sdf.format(fileitem.lastModified());
                            sdf = currday.equals(var) ? new SimpleDateFormat("HH:mm") : sdf;
                            holder.tv_FileDate.setText(sdf.format(fileitem.lastModified()));
                        } else {
                            if (fileitem.getDateTaken() == 0) {
                                holder.tv_FileDate.setText("");
                            } else {
                                String str = sdf.format(fileitem.getDateTaken());
                                sdf = currday.equals(str) ? new SimpleDateFormat("HH:mm") : sdf;
                                holder.tv_FileDate.setText(sdf.format(fileitem.getDateTaken()));
                            }
                        }
                    }
                }
            }

            if (holder.iv_Thumb != null) {

                // Type codes from FileTypeUtil drive both the fallback icon below and which
                // thumbnail source is tried.
                int nFileType = new FileTypeUtil().getFilyType(fileitem);

                // List mode uses the large icon set and grid mode the small one; these are the
                // fallbacks when no thumbnail can be loaded.
                int nDefaultImg = 0;
                if (mode == MODE.LISTVIEW.ordinal())
                    nDefaultImg = R.drawable.fileview_etc_ic;
                else if (mode == MODE.GRIDVIEW.ordinal())
                    nDefaultImg = R.drawable.fileview_etc_ic_small;

                int nResId = nDefaultImg;

                // 21: 이미지, 22: 동영상, 23: 음악, 24: 문서, 26: APK
                switch (nFileType) {
                    case 21:
                        if (mode == MODE.LISTVIEW.ordinal()) {
                            nResId = R.drawable.fileview_image_ic;
                        } else if (mode == MODE.GRIDVIEW.ordinal()) {
                            nResId = R.drawable.fileview_image_ic_small;
                        }
                        break;
                    case 24:
                        if (mode == MODE.LISTVIEW.ordinal()) {
                            nResId = R.drawable.fileview_docment_ic;
                        } else if (mode == MODE.GRIDVIEW.ordinal()) {
                            nResId = R.drawable.fileview_docment_ic_small;
                        }
                        break;
                    case 23:
                        if (mode == MODE.LISTVIEW.ordinal()) {
                            nResId = R.drawable.fileview_music_ic;
                        } else if (mode == MODE.GRIDVIEW.ordinal()) {
                            nResId = R.drawable.fileview_music_ic_small;
                        }
                        break;
                    case 22:
                        if (mode == MODE.LISTVIEW.ordinal()) {
                            nResId = R.drawable.fileview_movie_ic;
                        } else if (mode == MODE.GRIDVIEW.ordinal()) {
                            nResId = R.drawable.fileview_movie_ic_small;
                        }
                        if (holder.iv_SubImage != null) {
                            holder.iv_SubImage.setImageResource(R.drawable.fileview_movie_ic);
                            holder.iv_SubImage.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 26:
                        if (mode == MODE.LISTVIEW.ordinal()) {
                            nResId = R.drawable.fileview_apk_ic;
                        } else if (mode == MODE.GRIDVIEW.ordinal()) {
                            nResId = R.drawable.fileview_apk_ic_small;
                        }
                }

                // Dot entries and folders load fixed icons through Glide, which also replaces any
                // request still pending on this recycled view.
                if (fileitem.isDot()) {
                    mGlideRequestManager.load(mode == MODE.LISTVIEW.ordinal() ? R.drawable.fileview_dotfolder_ic : R.drawable.fileview_dotfolder_ic_small)
                            .error(mode == MODE.LISTVIEW.ordinal() ? R.drawable.fileview_dotfolder_ic : R.drawable.fileview_dotfolder_ic_small)
                            .override(100, 100).into(holder.iv_Thumb);
                } else if (fileitem.isDirectory()) {
                    mGlideRequestManager.load(mode == MODE.LISTVIEW.ordinal() ? R.drawable.fileview_folder_ic : R.drawable.fileview_folder_ic_small)
                            .error(mode == MODE.LISTVIEW.ordinal() ? R.drawable.fileview_folder_ic : R.drawable.fileview_folder_ic_small)
                            .override(100, 100).into(holder.iv_Thumb);
                } else {
                    // APK rows show the generic APK icon first and hide the date, then try to show
                    // the package's own label and icon.
                    if (nFileType == 26) {
                        holder.iv_Thumb.setImageResource(nResId);

                        try {
                            if (holder.tv_FileDate != null)
                                holder.tv_FileDate.setVisibility(View.GONE);

                            ApplicationInfo app = null;

                            // A cached ApplicationInfo on the item is preferred; otherwise the
                            // archive is parsed with PackageManager.getPackageArchiveInfo, which
                            // returns null for an unreadable file.
                            if (fileitem.getApplicationInfo() != null) {
                                app = fileitem.getApplicationInfo();
                            } else {
                                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(fileitem.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                                if (info != null) {
                                    app = info.applicationInfo;
                                }
                            }

                            if (app != null) {
                                // Pointing both source dirs at the archive lets PackageManager
                                // read the label and icon from the uninstalled file.
                                app.sourceDir = fileitem.getAbsolutePath();
                                app.publicSourceDir = fileitem.getAbsolutePath();

                                CharSequence labelName = app.loadLabel(context.getPackageManager());
                                Drawable icon = app.loadIcon(context.getPackageManager());

                                // Converts 60dp to pixels for the current screen density so the
                                // icon gets square bounds.
                                int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
                                icon.setBounds(0, 0, dimension, dimension);

                                holder.tv_FileName.setText(labelName);

                                // The package icon is handed to Glide as the placeholder so Glide,
                                // not a direct setImageDrawable, owns this view's image.
                                mGlideRequestManager.load("")
                                        .override(100, 100)
                                        .placeholder(icon)
                                        .into(holder.iv_Thumb);

                            } else {
                                mGlideRequestManager.load(mode == MODE.LISTVIEW.ordinal() ? R.drawable.fileview_apk_ic : R.drawable.fileview_apk_ic_small).override(100, 100).into(holder.iv_Thumb);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Two thumbnail sources are tried when the item has no stored thumbnail
                        // path: MediaStore's video thumbnail (type 22) and the EXIF-embedded
                        // thumbnail bytes of an image (type 21).
                        byte[] img = null;
                        String uriPath = null;

                        if (fileitem.getStrThumbnailPath() == null && nFileType == 22)
                            uriPath = getThumnailPath(context, fileitem.getAbsolutePath());

                        if (fileitem.getStrThumbnailPath() == null && nFileType == 21) {
                            try {
                                // Files without EXIF data or an embedded thumbnail throw or return
                                // null here, which leaves img null and moves on to the other
                                // branches.
                                ExifInterface exif = new ExifInterface(fileitem.getAbsolutePath());
                                img = exif.getThumbnail();
                            } catch (Exception e) {
                            }
                        }

                        // EXIF thumbnail bytes are rotated to match the photo's orientation. The
                        // cache signature is path plus lastModified, so a changed file gets a new
                        // key.
                        if (img != null) {
                            int nRotate = GetExifOrientation(fileitem.getAbsolutePath());

                            mGlideRequestManager.load(img).asBitmap()
                                    .transform(new RotateTransformation(context, nRotate))
                                    .signature(new StringSignature(String.valueOf(fileitem.getAbsolutePath() + new File(fileitem.getAbsolutePath()).lastModified())))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .override(100, 100)
                                    .error(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                                    .placeholder(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                                    .into(holder.iv_Thumb);
                        } else {
                            //파일 썸네일이 없는 경우
                            if (fileitem.getStrThumbnailPath() == null && uriPath == null) {
                                if (fileitem.getStrThumbnailPath() == null && nFileType == 21 && fileitem.getAbsolutePath() != null) {
                                    mGlideRequestManager.load(fileitem.getAbsolutePath()).asBitmap()
                                            .centerCrop().dontTransform().dontAnimate()
                                            .override(100, 100)
                                            .signature(new StringSignature(String.valueOf(fileitem.getAbsolutePath() + new File(fileitem.getAbsolutePath()).lastModified())))
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .error(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                                            .into(holder.iv_Thumb);
                                } else {
                                    holder.iv_Thumb.setImageResource(nResId);
                                    mGlideRequestManager.load(nResId).into(holder.iv_Thumb);
                                }
                            } else {
                                // Uses the stored thumbnail path if present, else the MediaStore
                                // path. The signature pairs the item path with the item's
                                // lastModified in the first case and the thumbnail file's in the
                                // second.
                                int nRotate = GetExifOrientation(fileitem.getAbsolutePath());

                                mGlideRequestManager.load(fileitem.getStrThumbnailPath() != null ? fileitem.getStrThumbnailPath() : uriPath).asBitmap()
                                        .transform(new RotateTransformation(context, nRotate))
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .override(100, 100)
                                        .signature(new StringSignature(String.valueOf(fileitem.getAbsolutePath() + (fileitem.getStrThumbnailPath() != null ? fileitem.lastModified() : new File(uriPath).lastModified()))))
                                        .error(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                                        .into(holder.iv_Thumb);
                            }
                        }
                    }
                }
            }
        } else if (mode == MODE.SECTION.ordinal()) {
            int nFileType = new FileTypeUtil().getFilyType(fileitem);

            if (fileitem.getStrThumbnailPath() != null) {
                int nRotate = GetExifOrientation(fileitem.getAbsolutePath());

                mGlideRequestManager.load(fileitem.getStrThumbnailPath()).asBitmap()
                        .transform(new RotateTransformation(context, nRotate))
                        .signature(new StringSignature(String.valueOf(fileitem.getAbsolutePath() + new File(fileitem.getAbsolutePath()).lastModified())))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                        .placeholder(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                        .override(100, 100)
                        .into(holder.iv_Thumb);
            } else if (fileitem.getAbsolutePath() != null) {
                mGlideRequestManager.load(fileitem.getAbsolutePath()).asBitmap()
                        .dontTransform()
                        .signature(new StringSignature(String.valueOf(fileitem.getAbsolutePath() + new File(fileitem.getAbsolutePath()).lastModified())))
                        .dontAnimate().centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                        .placeholder(mode == MODE.LISTVIEW.ordinal() ? nFileType == 21 ? R.drawable.fileview_image_ic : R.drawable.fileview_movie_ic : nFileType == 21 ? R.drawable.fileview_image_ic_small : R.drawable.fileview_movie_ic_small)
                        .override(100, 100)
                        .into(holder.iv_Thumb);
            }

            // Section item layouts are used with this call without a null check, so they must
            // contain the ImageButton_FileCheck view.
            holder.ib_Checkbox.setVisibility(View.VISIBLE);
        }

        // Both the thumbnail and the content frame report the same absolute position to the item
        // listener.
        if (holder.iv_Thumb != null) {

            holder.iv_Thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.onItemClick(absolutePosition);
                    }
                }
            });
        }

        if (holder.fl_view_filelist_content != null) {

            holder.fl_view_filelist_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null) {
                        itemListener.onItemClick(absolutePosition);
                    }
                }
            });
        }

        if (holder.ib_Checkbox != null) {

            // In SECTION mode the unchecked icon is the lime variant for either theme; only the
            // checked icon follows the theme.
            if (mode == MODE.SECTION.ordinal())
                holder.ib_Checkbox.setImageResource(fileitem.isCheck() ? theme == THEME.BLUE.ordinal() ? R.drawable.fileview_check2 : R.drawable.fileview_check_lime2 : R.drawable.fileview_uncheck_lime2);
            else
                holder.ib_Checkbox.setImageResource(fileitem.isCheck() ? theme == THEME.BLUE.ordinal() ? R.drawable.fileview_check : R.drawable.fileview_check_lime : theme == THEME.BLUE.ordinal() ? R.drawable.fileview_uncheck : R.drawable.fileview_uncheck_lime);

            // The path is stored on the button at every bind and read back on click, so a recycled
            // button always acts on its current item.
            holder.ib_Checkbox.setTag(fileitem.getAbsolutePath());
            holder.ib_Checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unchecking removes the path and, for files, subtracts the current length;
                    // checking does the reverse. Directories change only the path list and the
                    // flag.
                    if (fileitem.isCheck()) {
                        if (mode == MODE.SECTION.ordinal())
                            holder.ib_Checkbox.setImageResource(R.drawable.fileview_uncheck_lime2);
                        else
                            holder.ib_Checkbox.setImageResource(theme == THEME.BLUE.ordinal() ? R.drawable.fileview_uncheck : R.drawable.fileview_uncheck_lime);
                        String LocalPath = (String) holder.ib_Checkbox.getTag();
                        long fileSize = fileitem.length();
                        // 선택 해제
                        list_Checked.remove(LocalPath);

                        if (!fileitem.isDirectory())
                            nCheckedTotalSize -= fileSize;

                        fileitem.setCheck(false);

                    } else {

                        if (mode == MODE.SECTION.ordinal())
                            holder.ib_Checkbox.setImageResource(theme == THEME.BLUE.ordinal() ? R.drawable.fileview_check2 : R.drawable.fileview_check_lime2);
                        else
                            holder.ib_Checkbox.setImageResource(theme == THEME.BLUE.ordinal() ? R.drawable.fileview_check : R.drawable.fileview_check_lime);
                        String LocalPath = (String) holder.ib_Checkbox.getTag();
                        // 선택
                        list_Checked.add(LocalPath);

                        if (!fileitem.isDirectory())
                            nCheckedTotalSize += fileitem.length();

                        fileitem.setCheck(true);
                    }

                    // In SECTION mode the item's day header is recomputed, using lastModified for
                    // sort codes 30 and 40 (those sortDate passes) and date taken otherwise,
                    // matching how setSection grouped the rows.
                    if (mode == MODE.SECTION.ordinal()) {
                        int sort = SharedPreferenceUtil.getInstance().getSort(BaseFileAdapter.this.context, nCurrentTab);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");

                        if (sort == 30 || sort == 40)
                            isDayCheck(fileitem.lastModified());
                        else
                            isDayCheck(fileitem.getDateTaken());
                    }

                    isAllCheck();

                    if (checkChangeCallback != null) {
                        // Reports checked paths, total rows and checked bytes; the total counts
                        // dot entries too, since getCount is the full list size.
                        checkChangeCallback.onCheckedChange(getList_Checked().size(), getCount(), nCheckedTotalSize);
                    }

                }
            });
        }

    }

    /**
     * Looks up MediaStore's video thumbnail row whose video_id belongs to the video with this
     * exact data path, and returns column 1 (DATA) of the first match. It returns null when there
     * is no match or no cursor, and closes the cursor on both paths.
     */
    private String getThumnailPath(Context context, String realPath) {
        Uri uri = null;
        String path = null;
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};

        uri = MediaStore.Video.Thumbnails.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(uri, projection, "video_id In ( select _id from video where _data =?)", new String[]{realPath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(1);
                cursor.close();
                return path;
            }
            cursor.close();
        }
        return null;
    }

    @Override
    public int getItemViewType(int section, int relativePosition, int absolutePosition) {
        return super.getItemViewType(section, relativePosition, absolutePosition);
    }

    /**
     * APK mode reuses the list-row layout; only SECTION and GRIDVIEW have their own item layouts.
     */
    @Override
    public MainVH onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = 0;
        // -2: 헤더, -3: 푸터, -1: 아이템
        switch (viewType) {
            case -2:
                layout = R.layout.grid_header_imagemodel_view;
                break;
            case -3:
                layout = R.layout.layout_footer;
                break;
            case -1:
                if (mode == MODE.SECTION.ordinal()) {
                    layout = R.layout.view_file_section_item;
                } else if (mode == MODE.LISTVIEW.ordinal() || mode == MODE.APK.ordinal()) {
                    layout = R.layout.view_filelist_item;
                } else if (mode == MODE.GRIDVIEW.ordinal()) {
                    layout = R.layout.view_filegrid_item;
                }
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        MainVH vh = new MainVH(view);
        return vh;
    }

    /**
     * Callers pass modes as int ordinals compared with ordinal(), so reordering these constants
     * changes what stored values mean.
     */
    public enum MODE {
        LISTVIEW, GRIDVIEW, SECTION, APK
    }

    public enum THEME {
        BLUE, LIME
    }

    public boolean isRunningSec() {
        return isRunningSec;
    }

    /**
     * Sorts contentData by the tab's saved sort code, then walks it once, grouping consecutive
     * items that fall on the same day into HeaderDomain(count, unchecked, day label). Labels use
     * the yyyy-M-d pattern that dayCheck, isDayCheck and changeDate also expect.
     */
    public List<HeaderDomain> setSection(Context context, int nCurrentTab, int nMode) {
        this.nCurrentTab = nCurrentTab;
        isRunningSec = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        List<HeaderDomain> localList = new ArrayList<HeaderDomain>();
        int nSort = SharedPreferenceUtil.getInstance().getSort(context, nCurrentTab);
        // SECTION mode always groups by a date, so the codes sortLikeWindowsFileName and
        // sortFileSize use (10, 20, 50, 60) become 80, the descending code sortTaken uses.
        if (nMode == MODE.SECTION.ordinal()) {
            if (nSort == 10 || nSort == 20 || nSort == 50 || nSort == 60) {
                nSort = 80;
            }
        }

        // Codes 70 and 80 are the sortTaken codes, so displayed dates switch to date taken.
        if (nSort == 70 || nSort == 80) {
            setSort(false);
        } else {
            setSort(true);
        }

        Common.getInstance().setSort(this, contentData, nSort);

        if (contentData.size() > 0) {
            // If the first item after sorting has length 0, no headers are built and null is
            // returned.
            if (contentData.get(0).length() == 0) {
                isRunningSec = false;
                return null;
            }
            // cnt counts items in the current run and tmp holds the run's day timestamp; tmp
            // starts at 0, so the first item normally starts a run without emitting a header.
            int cnt = 0;
            long tmp = 0;

            for (int i = 0; i < contentData.size(); i++) {

                long temp = 0;

                if (nSort == 30 || nSort == 40) {
                    temp = contentData.get(i).lastModified();
                } else {
                    temp = contentData.get(i).getDateTaken();
                }

                // When isSameDay reports a new day, the finished run is emitted under the previous
                // day's label. For days A, A, B: item 0 starts run A, item 1 makes cnt 2, item 2
                // emits (2, A) and starts B, and the tail below emits (1, B).
                if (!Common.getInstance().isSameDay(temp, tmp)) {
                    if (nSort == 30 || nSort == 40) {

                        String day = sdf.format(tmp);

                        if (cnt > 0) {
                            localList.add(new HeaderDomain(cnt, false, day));
                            cnt = 0;
                        }
                        tmp = temp;
                    } else {
                        String day = null;

                        // In date-taken mode a run whose timestamp is 0 is labelled with the
                        // localized no-date string instead of a formatted epoch day.
                        if (tmp == 0) {
                            day = context.getString(R.string.date_none);
                        } else {
                            day = sdf.format(tmp);
                        }

                        if (cnt > 0) {
                            localList.add(new HeaderDomain(cnt, false, day));
                            cnt = 0;
                        }
                        tmp = temp;
                    }
                }
                cnt++;
            }

            // Emits the last run, which the loop itself never closes.
            if (cnt > 0) {
                String day = null;

                if (tmp == 0) {
                    day = context.getString(R.string.date_none);
                } else {
                    day = sdf.format(tmp);
                }

                localList.add(new HeaderDomain(cnt, false, day));
            }
        }

        isRunningSec = false;
        return localList;
    }

    /**
     * Each sort method passes an ascending or descending code to Common and sets which timestamp
     * rows display; only sortTaken selects date taken.
     */
    public void sortLikeWindowsFileName(boolean asc) {
        isLastModify = true;
        Common.getInstance().setSort(this, contentData, asc ? 10 : 20);
    }

    public void sortDate(boolean asc) {
        isLastModify = true;
        Common.getInstance().setSort(this, contentData, asc ? 30 : 40);
    }

    public void sortTaken(boolean asc) {
        isLastModify = false;
        Common.getInstance().setSort(this, contentData, asc ? 70 : 80);
    }

    public void setSort(boolean isLastModify) {
        this.isLastModify = isLastModify;
    }

    public void sortFileSize(boolean asc) {
        isLastModify = true;
        Common.getInstance().setSort(this, contentData, asc ? 50 : 60);
    }

    /**
     * The all-check button shows checked only when both lists are non-empty and list_Checked holds
     * as many paths as contentData has non-dot items. Its tag holds that state as a Boolean.
     */
    public void isAllCheck() {
        // Dot entries are left out because they hide their check button and setCheckAll and
        // dayCheck skip them. Five rows with one dot and four checked paths show the checked icon.
        int nCheckable = 0;
        for (FileItem item : contentData) {
            if (!item.isDot())
                nCheckable++;
        }
        if (nCheckable == list_Checked.size() && nCheckable > 0 && list_Checked.size() > 0) {
            ib_CheckAll.setImageResource(theme == THEME.BLUE.ordinal() ? R.drawable.fileview_check : R.drawable.fileview_check_lime);
            ib_CheckAll.setTag(true);
        } else {
            ib_CheckAll.setImageResource(theme == THEME.BLUE.ordinal() ? R.drawable.fileview_uncheck : R.drawable.fileview_uncheck_lime);
            ib_CheckAll.setTag(false);
        }
    }

    /**
     * Only acts when something is checked: every header is first marked checked, then
     * dayCheck(String) recomputes each header from the flags of its own items.
     */
    public void isSelectionCheck() {
        if (contentData == null || list_Checked == null)
            return;

        if (contentData.size() > 0 && list_Checked.size() > 0) {

            if (sectionData != null) {
                for (int i = 0; i < sectionData.size(); i++) {
                    sectionData.get(i).setCheck(true);
                    dayCheck(sectionData.get(i).getDay());
                }
            }
        }
    }

    /**
     * Sets or clears every non-dot item under the header labelled day. It finds the index range
     * from running sums of header counts: with counts [3, 2], the second header covers indices 3
     * and 4. An item is changed only if its flag differs, so paths are never added twice and sizes
     * never counted twice.
     */
    public void dayCheck(boolean b, String day) {
        int currentSectionCount = 0;
        int totalCount = 0;

        for (int i = 0; i < sectionData.size(); i++) {
            if (i == 0) {
                currentSectionCount = 0;
            } else {
                currentSectionCount += sectionData.get(i - 1).getContentCnt();
            }

            totalCount += sectionData.get(i).getContentCnt();

            if (sectionData.get(i).getDay().equals(day)) {
                for (int j = currentSectionCount; j < totalCount; j++) {

                    FileItem fileitem = contentData.get(j);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
                    String str = "";
                    // Each item's date label is rebuilt with the header pattern (and the no-date
                    // string for a zero date taken) so it matches the label setSection gave the
                    // header.
                    if (isLastModify) {
                        str = sdf.format(contentData.get(j).lastModified());
                    } else {
                        if (contentData.get(j).getDateTaken() == 0) {
                            str = context.getString(R.string.date_none);
                        } else {
                            str = sdf.format(contentData.get(j).getDateTaken());
                        }
                    }

                    if (!fileitem.isDot() && str.equals(day)) {
                        if (b) {
                            if (!fileitem.isCheck()) {
                                String LocalPath = contentData.get(j).getAbsolutePath();
                                long fileSize = contentData.get(j).length();
                                list_Checked.add(LocalPath);
                                if (!fileitem.isDirectory())
                                    nCheckedTotalSize += fileSize;

                                fileitem.setCheck(b);

                            }
                        } else {
                            if (fileitem.isCheck()) {
                                String LocalPath = contentData.get(j).getAbsolutePath();
                                long fileSize = contentData.get(j).length();
                                list_Checked.remove(LocalPath);
                                if (!fileitem.isDirectory())
                                    nCheckedTotalSize -= fileSize;

                                fileitem.setCheck(b);
                            }
                        }
                    }
                }
            }
        }
        // notifyDataSetChanged can throw while the RecyclerView is computing a layout; the
        // exception is swallowed and the callback still runs.
        try {
            notifyDataSetChanged();
        } catch (Exception e) {

        }

        if (checkChangeCallback != null) {
            checkChangeCallback.onCheckedChange(list_Checked.size(), getCount(), nCheckedTotalSize);
        }
    }

    /**
     * Turns a timestamp into the header label format, mapping 0 to the localized no-date string as
     * setSection does.
     */
    private void isDayCheck(long day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        String date = "";
        if (day == 0) {
            date = context.getString(R.string.date_none);
        } else {
            date = sdf.format(day);
        }
        dayCheck(date);
    }

    public void isAllDayCheck() {
        for (int i = 0; i < sectionData.size(); i++) {
            dayCheck(sectionData.get(i).getDay());
        }
    }

    /**
     * Recomputes the check flag of the header labelled day from its items' flags. Header1Dirty
     * stays true only if every item in the range is checked, Header2Dirty only if none is. isDirty
     * makes notifyDataSetChanged run only when a header flag actually changed. Any exception, such
     * as a range running past contentData, ends the pass without notifying.
     */
    private void dayCheck(String day) {
        int currentSectionCount = 0;
        int totalCount = 0;

        boolean isDirty = false;
        boolean Header1Dirty = true;
        boolean Header2Dirty = true;

        try {
            for (int i = 0; i < sectionData.size(); i++) {

                if (i == 0) {
                    currentSectionCount = 0;
                } else {
                    currentSectionCount += sectionData.get(i - 1).getContentCnt();
                }

                totalCount += sectionData.get(i).getContentCnt();

                if (sectionData.get(i).getDay().equals(day)) {

                    for (int j = currentSectionCount; j < totalCount; j++) {
                        if (contentData.get(j).isCheck()) {
                            Header1Dirty = false;
                        } else {
                            Header2Dirty = false;
                        }
                    }

                    if (Header1Dirty) {
                        if (!sectionData.get(i).isCheck()) {
                            sectionData.get(i).setCheck(true);
                            isDirty = true;
                        }
                    } else {
                        if (sectionData.get(i).isCheck()) {
                            sectionData.get(i).setCheck(false);
                            isDirty = true;
                        }
                    }

                    if (Header2Dirty) {
                        if (!sectionData.get(i).isCheck()) {
                            sectionData.get(i).setCheck(true);
                            isDirty = true;
                        }
                    } else {
                        if (sectionData.get(i).isCheck()) {
                            sectionData.get(i).setCheck(false);
                            isDirty = true;
                        }
                    }
                }
            }

            if (isDirty)
                notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Checks or unchecks every non-dot row, touching only rows whose flag differs so list_Checked
     * gains no duplicates and the byte total is not counted twice. In SECTION mode every header
     * flag is set to the same value.
     */
    public void setCheckAll(boolean isCheck) {
        for (int i = 0; i < getCount(); i++) {

            FileItem fileitem = getItem(i);

            if (!fileitem.isDot()) {

                try {
                    if (isCheck) {
                        if (!fileitem.isCheck()) {
                            String LocalPath = getItem(i).getAbsolutePath();
                            long fileSize = getItem(i).length();
                            list_Checked.add(LocalPath);
                            if (!fileitem.isDirectory())
                                nCheckedTotalSize += fileSize;
                            fileitem.setCheck(isCheck);
                        }
                    } else {
                        if (fileitem.isCheck()) {
                            String LocalPath = getItem(i).getAbsolutePath();
                            long fileSize = getItem(i).length();
                            list_Checked.remove(LocalPath);
                            if (!fileitem.isDirectory())
                                nCheckedTotalSize -= fileSize;
                            fileitem.setCheck(isCheck);
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (mode == MODE.SECTION.ordinal()) {
                for (int j = 0; j < sectionData.size(); j++) {
                    sectionData.get(j).setCheck(isCheck);
                }
            }
        }

        try {
            notifyDataSetChanged();
        } catch (Exception e) {

        }
        if (checkChangeCallback != null) {
            checkChangeCallback.onCheckedChange(list_Checked.size(), getCount(), nCheckedTotalSize);
        }
    }

    /**
     * Splits the list into two APK headers: items whose file type string parses to 0 go in the
     * first and every other value in the second. Types "0", "1", "0" give counts 2 and 1. The
     * titles are padded with three spaces and show the count in parentheses.
     */
    public List<HeaderDomain> setAPKSection(Context context, List<FileItem> list) {
        List<HeaderDomain> localList = new ArrayList<>();
        try {
            int cnt = 0;
            int tmp = 0;

            if (list.size() > 0) {

                // An empty first item returns null; a non-numeric type string throws, is caught,
                // and returns whatever headers were added so far, here none.
                if (list.get(0).length() == 0) {
                    return null;
                }
                for (int i = 0; i < list.size(); i++) {
                    int nType = Integer.parseInt(list.get(i).getStrFileType());
                    if (nType != 0)
                        tmp++;
                    else
                        cnt++;
                }
            }
            localList.add(new HeaderDomain(cnt, false, "   " + context.getString(R.string.string_custom_app) + " (" + cnt + ") "));
            localList.add(new HeaderDomain(tmp, false, "   " + context.getString(R.string.string_system_app) + " (" + tmp + ") "));

        } catch (Exception e) {
        }
        return localList;
    }

    /**
     * Zeroes the byte total and empties the path list first. Item and header flags are cleared and
     * the callback fires only when both contentData and sectionData are non-null.
     */
    public void clearCheck() {
        nCheckedTotalSize = 0;
        list_Checked.clear();

        if (contentData == null)
            return;

        if (sectionData == null)
            return;

        for (int i = 0; i < getCount(); i++) {
            getItem(i).setCheck(false);
        }

        for (int j = 0; j < sectionData.size(); j++) {
            sectionData.get(j).setCheck(false);
        }

        if (checkChangeCallback != null) {
            checkChangeCallback.onCheckedChange(list_Checked.size(), getCount(), nCheckedTotalSize);
        }
    }

    /**
     * Re-sends the current checked count, row count and byte total without changing anything.
     */
    public void notifiCheckedTotalSize() {
        if (checkChangeCallback != null) {
            checkChangeCallback.onCheckedChange(list_Checked.size(), getCount(), nCheckedTotalSize);
        }
    }

    /**
     * Returns the adapter's own list, so callers that change it change the selection the adapter
     * reports.
     */
    public ArrayList<String> getList_Checked() {
        return list_Checked;
    }

    /**
     * Adds to the running byte total directly; the check paths in this class never count directory
     * sizes themselves.
     */
    public void addCheckedTotalSize(long nTotalSize) {
        nCheckedTotalSize += nTotalSize;
    }

    public long get_Integer_FileSize() {
        return nCheckedTotalSize;
    }

    @Override
    public synchronized Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the main thread;
        // both are synchronized on the Filter object.
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected synchronized void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A result of null, which the no-match case produces, becomes an empty list, so
                // bind and counts never see a null contentData.
                contentData = (ArrayList<FileItem>) filterResults.values;

                if (contentData == null)
                    contentData = new ArrayList<>();
                notifyDataSetChanged();
            }

            @Override
            protected synchronized FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                ArrayList<FileItem> array = new ArrayList<>();

                // An empty query restores dummyData itself, so contentData becomes the same list
                // object as the source again.
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.count = dummyData.size();
                    filterResults.values = dummyData;
                } else {
                    // Only the query is lowercased; names are recomposed to NFC and lowercased, so
                    // "IMG" matches "Img_1.jpg".
                    charSequence = charSequence.toString().toLowerCase();

                    for (int i = 0; i < dummyData.size(); i++) {
                        String localPath = ((FileItem) dummyData.get(i)).getAbsolutePath();
                        String fileName = ((FileItem) dummyData.get(i)).getName();
                        long nFileCntInFolder = ((FileItem) dummyData.get(i)).getnFileCntInFolder();


                        if (Normalizer.isNormalized(fileName, Normalizer.Form.NFD)) {
                            String normalize = Normalizer.normalize(fileName, Normalizer.Form.NFC);
                            fileName = normalize;
                        }


                        if (fileName.toLowerCase().contains(charSequence.toString())) {
                            // Matches are new FileItem objects built from the path. Only the
                            // folder count, thumbnail path and check state are carried over here.
                            FileItem fileItem = new FileItem(localPath);
                            fileItem.setnFileCntInFolder(nFileCntInFolder);
                            fileItem.setCheck(list_Checked.contains(localPath));
                            fileItem.setStrThumbnailPath(((FileItem) dummyData.get(i)).getStrThumbnailPath());
                            array.add(fileItem);
                        }
                    }

                    // With no matches, values stay null and count stays 0, which publishResults
                    // turns into an empty list.
                    if (array.size() != 0) {

                        filterResults.count = array.size();
                        filterResults.values = array;
                    }
                }

                return filterResults;
            }
        };
    }

    /**
     * Splits a yyyy-M-d label into year, month and day. When the app language is Korean and the
     * year is the current one, it shows month and day with localized suffixes; otherwise it shows
     * year, month and day. Labels that do not split into three parts, such as the no-date string,
     * fall through the exception and are returned unchanged.
     */
    private String changeDate(String dateStr) {
        try {
            Calendar cal = Calendar.getInstance();

            int iCurYear = cal.get(Calendar.YEAR);
            String date = dateStr;
            String dataArr[] = date.split("-");

            boolean isKor = LanguageUtil.getInstance().getLanguage(context).equals(Language.KOREAN);

            if (dataArr[0].equals(String.valueOf(iCurYear)) && isKor) {
                StringBuilder sb = new StringBuilder();
                sb.append(dataArr[1]).append(context.getString(R.string.month)).append(dataArr[2]).append(context.getString(R.string.day));
                return sb.toString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(dataArr[0]).append(context.getString(R.string.year)).append(dataArr[1]).append(context.getString(R.string.month)).append(dataArr[2]).append(context.getString(R.string.day));
                return sb.toString();
            }


        } catch (Exception e) {

        }

        return dateStr;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees for RotateTransformation. An unreadable
     * file, a missing tag, or any mirrored or transposed orientation gives 0.
     */
    public synchronized int GetExifOrientation(String aPath) {
        int Rotate = 0;

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(aPath);
        } catch (Exception e) {
        }

        if (exif == null) {
            return Rotate;
        }

        int iTmp = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        if (iTmp == -1) {
            return Rotate;
        }

        switch (iTmp) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                Rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                Rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                Rotate = 270;
                break;
        }

        return Rotate;
    }

    /**
     * Selects the album saved for the tab (1 picture, 3 movie, 2 music) by checking the album item
     * whose path equals it and unchecking the rest. Returns true when an album was saved;
     * otherwise it checks the first album and returns false.
     */
    public boolean albumClass(final Context context, final AlbumAdapter albumAdapter, List<FileItem> fileItemList, int nCurrentTab) {
        String strAlbumPath = null;
        if (nCurrentTab == 1) {
            strAlbumPath = SharedPreferenceUtil.getInstance().getAlbumPicture(context);
        } else if (nCurrentTab == 3) {
            strAlbumPath = SharedPreferenceUtil.getInstance().getAlbumMovie(context);
        } else if (nCurrentTab == 2) {
            strAlbumPath = SharedPreferenceUtil.getInstance().getAlbumMusic(context);
        }
        if (strAlbumPath != null) {
            for (AlbumItem albumItem : albumAdapter.getAll()) {
                if (strAlbumPath.equals(albumItem.getPullPath())) {
                    albumItem.setCheck(true);
                } else {
                    albumItem.setCheck(false);
                }
            }

            // Unless the saved album is the localized "All" entry, items deeper than one level
            // under the album path are removed. With album "/a/b", "/a/b/c.jpg" leaves "/c.jpg"
            // (one slash, kept), while "/a/b/d/e.jpg" leaves "/d/e.jpg" (two slashes, removed).
            if (!strAlbumPath.equals(context.getString(R.string.FileDownloadDialog_All))) {
                // Walking from the end keeps the indices not yet visited valid as items are
                // removed.
                for (int indexPosition = fileItemList.size() - 1; indexPosition >= 0; indexPosition--) {
                    String strAbsolutePath = fileItemList.get(indexPosition).getAbsolutePath();
                    String strRemoved = strAbsolutePath.replace(strAlbumPath, "");
                    int count = StringUtil.getInstance().getCountChar(strRemoved, '/');
                    if (count > 1) {
                        fileItemList.remove(indexPosition);
                    }
                }
            }
            return true;
        } else {
            if (albumAdapter.getCount() > 0) {
                albumAdapter.getItem(0).setCheck(true);
            }
        }
        return false;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * One holder class serves header, footer and every item layout; findViewById returns null for
     * ids absent from the inflated layout, which is why bind null-checks most of these views.
     */
    public static class MainVH extends RecyclerView.ViewHolder {
        private final LinearLayout ll_headerLayout;
        private final LinearLayout ll_file_content;
        private final TextView tv_headerText;
        private final ImageButton ibtn_header_imagemodel_view;
        private View v_header_line;
        private View v_header_empty;
        private final TextView TextView_FileName;
        private TextView tv_FileName, tv_FileSize, tv_FileDate;
        private LinearLayout ll_Background;
        private LinearLayout ll_Divider;
        private FrameLayout fl_view_filelist_content;
        private FrameLayout fl_Info;
        private ImageView iv_SubImage;
        private ImageView iv_Thumb;
        private ImageButton ib_Checkbox;
        private int nPos;

        public MainVH(View view) {
            super(view);

            ll_headerLayout = (LinearLayout) view.findViewById(R.id.ll_headerLayout);
            v_header_line = view.findViewById(R.id.v_header_line);
            v_header_empty = view.findViewById(R.id.v_header_empty);
            ll_file_content = (LinearLayout) view.findViewById(R.id.ll_file_content);
            tv_headerText = (TextView) view.findViewById(R.id.tv_headerText);
            ibtn_header_imagemodel_view = (ImageButton) view.findViewById(R.id.ibtn_header_imagemodel_view);
            // Looks up the same id as tv_FileName below, so both fields refer to one TextView.
            TextView_FileName = (TextView) view.findViewById(R.id.TextView_FileName);
            fl_view_filelist_content = (FrameLayout) view.findViewById(R.id.fl_view_filelist_content);
            fl_Info = (FrameLayout) view.findViewById(R.id.FrameLayout_FileInfoLayout);
            ib_Checkbox = (ImageButton) view.findViewById(R.id.ImageButton_FileCheck);
            iv_SubImage = (ImageView) view.findViewById(R.id.ImageView_SubImage);
            iv_Thumb = (ImageView) view.findViewById(R.id.ImageView_Icon);
            ll_Background = (LinearLayout) view.findViewById(R.id.LinearLayout_Background);
            ll_Divider = (LinearLayout) view.findViewById(R.id.LinearLayout_Divider);
            tv_FileDate = (TextView) view.findViewById(R.id.TextView_FileDate);
            tv_FileName = (TextView) view.findViewById(R.id.TextView_FileName);
            tv_FileSize = (TextView) view.findViewById(R.id.TextView_FileMemory);
        }
    }
}
