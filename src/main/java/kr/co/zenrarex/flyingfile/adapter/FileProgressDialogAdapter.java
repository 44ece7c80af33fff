package kr.co.zenrarex.flyingfile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;

/**
 * Rows of the transfer progress dialog's result list: one line of text per failed or skipped
 * file, shown in the row layout's TextView_FileName.
 */
public class FileProgressDialogAdapter extends ArrayAdapter<String> {

	private final int resource;
	private final LayoutInflater inflater;

	public FileProgressDialogAdapter(Context context, int resource) {
		super(context, resource);
		this.resource = resource;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(resource, parent, false);
		}

		TextView tv = (TextView) view.findViewById(R.id.TextView_FileName);
		if (tv == null && view instanceof TextView) {
			tv = (TextView) view;
		}
		if (tv != null) {
			tv.setText(getItem(position));
		}
		return view;
	}
}
