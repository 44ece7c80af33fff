/*
 * Shows a cloud file list in which each row holds a file name and a formatted size on alternating
 * background drawables. getView inflates a new row on every call, so convertView is never reused.
 * It then fills the row from the FileListTaskItem at that position.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.util.UnitTransfer;
import kr.co.zenrarex.webserverfileshare.filelist.FileListTaskItem;

@SuppressLint("NewApi") 
public class FileIDFilelistAdapter extends ArrayAdapter<FileListTaskItem> {

	/**
	 * Layout shared by every instance; it is used both as the superclass resource and for each
	 * inflated row.
	 */
	private static int nLayoutResource = R.layout.view_cloud_filelistitem;

	private Context context = null;
	
	public FileIDFilelistAdapter(Context p_context) {
		super(p_context, nLayoutResource);
		context = p_context;
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The incoming convertView is replaced, so no row is recycled and every call pays for a
		// full inflate.
		convertView = View.inflate(context, nLayoutResource, null);
		
		LinearLayout linearlayout = (LinearLayout) convertView.findViewById(R.id.LinearLayout_Background);
		if(linearlayout != null){
			// Even positions get cloud_list_item1 and odd positions get cloud_list_item2.
			// Positions are never negative, so one of the two branches always applies.
			if(position % 2 == 0){
				linearlayout.setBackgroundResource(R.drawable.cloud_list_item1);
			}else if(position % 2 == 1){
				linearlayout.setBackgroundResource(R.drawable.cloud_list_item2);
			}
		}
		
		TextView textView_Name = (TextView) convertView.findViewById(R.id.TextView_Name);
		TextView textView_Size = (TextView) convertView.findViewById(R.id.TextView_Size);
		
		String name = getItem(position).getName();
		// A name already in decomposed NFD form is recomposed to NFC for display. Other names are
		// shown unchanged, and a plain ASCII name is the same in both forms.
		if(Normalizer.isNormalized(name, Normalizer.Form.NFD)){
			textView_Name.setText(Normalizer.normalize(name, Normalizer.Form.NFC));
		}else{
			textView_Name.setText(name);
		}
		
		// The raw size is turned into display text by UnitTransfer.memoryConverse2.
		textView_Size.setText(UnitTransfer.getInstance().memoryConverse2(getItem(position).getSize()));
		
		return convertView;
	}
}
