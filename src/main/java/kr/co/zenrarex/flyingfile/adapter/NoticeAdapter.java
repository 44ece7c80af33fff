/*
 * Drives an expandable notice list: each group is a NoticeDomain header, and its children are the
 * strings mapped to that notice's notice_id. One group can be marked as selected through
 * setSelection. That group's header text, arrow and child rows are then drawn in highlight
 * colours, while other groups use the default colours and a gray arrow. Each group and child view
 * is inflated fresh on every call. Headers whose date falls within seven days of today are drawn
 * in fake bold.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.domain.NoticeDomain;

public class NoticeAdapter extends  BaseExpandableListAdapter{
	
	/**
	 * The order of this list defines the group positions used by every method below.
	 */
	private List<NoticeDomain> groupHeader;
	
	/**
	 * key = group id, value = child strings
	 */
	private Map<Integer, List<String>> childData;
	
	private Context context = null;
	/**
	 * Group position drawn as selected. The initial -1 matches no position, so nothing is
	 * highlighted until setSelection is called.
	 */
	int selection = -1;
	
	private Bitmap bitmap_Arrow;
	private Bitmap bitmap_ArrowReverse;
	
	public NoticeAdapter(Context context, List<NoticeDomain> list_groupHeader, Map<Integer, List<String>> map_childData) {
		this.context = context;
		this.groupHeader = list_groupHeader;
		this.childData = map_childData;
		
		// The arrow bitmaps are decoded once here rather than per row. A 180-degree rotation of
		// _down_arrow gives the arrow that getGroupView shows for a selected, expanded group.
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		
		bitmap_Arrow = BitmapFactory.decodeResource(context.getResources(), R.drawable._down_arrow_gray);
		Bitmap src2 = BitmapFactory.decodeResource(context.getResources(), R.drawable._down_arrow);
		bitmap_ArrowReverse = Bitmap.createBitmap(src2, 0, 0, src2.getWidth(), src2.getHeight(), matrix, true);
	}

	@Override
	public Object getChild(int position1, int position2) {
		Object object = null;
		
		try{
			// Any failure returns null: a missing map key gives a null list and a
			// NullPointerException, and a bad index throws out of range.
			object = childData.get(groupHeader.get(position1).notice_id).get(position2);
		}catch(Exception e){
			object = null;
		}
		
		return object;
	}

	@Override
	public long getChildId(int position1, int position2) {
		// Unique only within one group; with hasStableIds false the list does not rely on ids for
		// identity.
		return position2;
	}

	@Override
	public View getChildView(int position1, int position2, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		convertView = View.inflate(context, R.layout.view_notice_child, null);
		
		TextView name = (TextView) convertView.findViewById(R.id.TextView_Child_Name);
		
		// A null child shows empty text and leaves LinearLayout_Progress as inflated; once text
		// exists, that progress layout is hidden.
		String textString = (String) getChild(position1, position2);
		if(textString == null){
			name.setText("");
		}else{
			// fromHtml strips markup, and any literal "&nbsp;" text is then turned into spaces.
			// The form with the semicolon is replaced first so that no ";" is left behind.
			name.setText(Html.fromHtml(textString).toString().replaceAll("&nbsp;", " ").replaceAll("&nbsp", " "));
			LinearLayout linearLayout_Progress = (LinearLayout) convertView.findViewById(R.id.LinearLayout_Progress);
			if(linearLayout_Progress != null)	linearLayout_Progress.setVisibility(View.GONE);
		}
		
		// Children of the selected group share its highlight colour; all other children are reset
		// to transparent.
		if(selection == position1){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.notice_title_color2));
			convertView.setBackgroundColor(context.getResources().getColor(R.color.notice_title_color2));
		}else{
			convertView.setBackgroundColor(Color.TRANSPARENT);
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int position1) {
		
		// The fallback of 1 keeps one row under a group that has no child list yet. getChild
		// returns null for that row, so it shows blank text and the progress layout.
		int cnt = 1;
		try{
			cnt = childData.get(groupHeader.get(position1).notice_id).size();
		}catch(Exception e){
			cnt = 1;
		}
		
		return cnt;
		
	}
	
	@Override
	public NoticeDomain getGroup(int position1) {
		return groupHeader.get(position1);
	}

	@Override
	public int getGroupCount() {
		return groupHeader.size();
	}

	@Override
	public long getGroupId(int position1) {
		// Uses the notice_id as the group id, though hasStableIds reports false.
		return getGroup(position1).notice_id;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getGroupView(int position1, boolean isExpanded,
			View convertView, ViewGroup parent) {
		convertView = View.inflate(context, R.layout.view_notice_group, null);
		TextView groupName = (TextView) convertView.findViewById(R.id.TextView_GroupName);
		TextView groupDate = (TextView) convertView.findViewById(R.id.TextView_GroupDate);
		ImageView imageView_Arrow = (ImageView) convertView.findViewById(R.id.ImageView_Arrow);
		
		// A selected group that is expanded shows the rotated bitmap, and a selected group that is
		// collapsed shows the unrotated _down_arrow resource. Any unselected group shows the gray
		// arrow whatever its expansion state.
		if(selection == position1){
			if(isExpanded){
				imageView_Arrow.setImageBitmap(bitmap_ArrowReverse);
			}else{
				imageView_Arrow.setImageResource(R.drawable._down_arrow);
			}
		}else{
			imageView_Arrow.setImageBitmap(bitmap_Arrow);
		}
		
		NoticeDomain noticeDomain = getGroup(position1);
		groupName.setText(noticeDomain.notice_subject);
		groupDate.setText(noticeDomain.notice_date);
		
		if(selection == position1){
			groupName.setTextColor(context.getResources().getColor(R.color.notice_title_color));
			groupDate.setTextColor(context.getResources().getColor(R.color.notice_title_color));
		}else{
			groupName.setTextColor(context.getResources().getColor(R.color.dialog_content_textcolor));
			groupDate.setTextColor(context.getResources().getColor(R.color.dialog_content_textcolor));
		}

        //새로 등록된 공지사항은 7일 동안 굵게 표시된다.
        try {
   		        
	  	     // The date is read back from the TextView and parsed as yyyy-MM-dd. If parsing fails,
	  	     // the exception is swallowed below and the paint flags are left as inflated.
	  	     final String NEW_DAYS = "7";
	  	     final String DATE_FORMAT_NOW = "yyyy-MM-dd";
            	 
  	     SimpleDateFormat sdfFrmt = new SimpleDateFormat(DATE_FORMAT_NOW);
  	     Date date = sdfFrmt.parse(groupDate.getText().toString());
  	     Calendar cal = Calendar.getInstance();

  	     cal.setTime(date);
  	     final long before = cal.getTimeInMillis();

  	     // Formatting and then reparsing the current time drops the time of day, so now and before
  	     // are both midnights and their difference counts whole days.
  	     Date date2 = sdfFrmt.parse(sdfFrmt.format(System.currentTimeMillis()));
  	     Calendar cal2 = Calendar.getInstance();

  	     cal2.setTime(date2);
  	     final long now = cal2.getTimeInMillis();

  	     long days = Long.parseLong(NEW_DAYS);
  	     long datetime = 1000L*60*60*24;
  	     boolean new_notice = false;
  	     // Integer division floors the result: a gap of 7 days still counts as new, while 8 does
  	     // not. A date after today gives a negative gap and also counts as new. The OR below sets
  	     // FAKE_BOLD_TEXT_FLAG, and the AND with its complement clears it.
  	     new_notice = ((now - before) / (datetime)) <= days;

            if(new_notice) 
            	{groupName.setPaintFlags(groupName.getPaintFlags() |Paint.FAKE_BOLD_TEXT_FLAG);} 
            else 
	            {groupName.setPaintFlags(groupName.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));}
            } catch(Exception e) {}

        return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Child rows cannot be selected; selection is driven only from outside through
		// setSelection.
		return false;
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}
	
	/**
	 * Stores the highlighted group position and calls notifyDataSetChanged so every visible header
	 * and child redraws with the new colours and arrow. Passing -1 clears the highlight.
	 */
	public void setSelection(int i){
		selection = i;
		notifyDataSetChanged();
	}
}
