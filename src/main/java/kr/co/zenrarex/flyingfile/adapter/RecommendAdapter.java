/*
 * An ArrayAdapter that shows each recommended app as its icon and name, in the row layout passed
 * to the constructor.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.util.domain.RecommendAdapterItem;

public class RecommendAdapter extends ArrayAdapter<RecommendAdapterItem> {
	private Context context;
	private int res;

	public RecommendAdapter(Context context, int resource) {
		super(context, resource);
		this.context = context;
		this.res = resource;
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row without a parent only when the list has no recycled view to reuse.
		if(convertView == null) {
			convertView = View.inflate(context, res, null);
		}
		
		ImageView ivIcon =(ImageView) convertView.findViewById(R.id.ImageView_Icon);
		ivIcon.setImageDrawable(getItem(position).getIcon());
		TextView tvAppName = (TextView)convertView.findViewById(R.id.TextView_AppName);
		tvAppName.setText(getItem(position).getAppName());
		return convertView;
	}
}
