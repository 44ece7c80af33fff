/*
 * Shows a list of album entries as rows with the folder name and its count, the folder path and a
 * radio-style check mark. getView inflates item_album only when no recycled row is given, and
 * keeps the row's child views in a ViewHolder stored as the view's tag, so later calls just rebind
 * text and images. The first row hides its path, the last row hides its bottom divider, and the
 * color flag picks which checked icon is drawn.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.domain.AlbumItem;

public class AlbumAdapter extends ArrayAdapter<AlbumItem> {

	/**
	 * The same list passed to the constructor and to the superclass, returned as is by getAll.
	 */
	List<AlbumItem> arrays;

	private LayoutInflater inflater = null;

	/**
	 * A value of 1 selects the blue checked icon; any other value, including the -1 default, uses
	 * the plain one.
	 */
	private int color = -1;

	public AlbumAdapter(Context context, int resource,
			List<AlbumItem> objects, int color) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
		arrays = objects;
		this.color = color;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public AlbumItem getItem(int position) {
		return super.getItem(position);
	}

	public List<AlbumItem> getAll() {
		return arrays;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Null means there is no recycled row, so inflate one and cache its lookups; otherwise
		// reuse the holder saved on the recycled view.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_album, null, true);
			holder = new ViewHolder();
			holder.text1 = (TextView) convertView
					.findViewById(R.id.tv_album_title);// 폴더명
			holder.text2 = (TextView) convertView
					.findViewById(R.id.tv_album_path);// 경로명
			holder.ib_album_check = (ImageView) convertView
					.findViewById(R.id.ib_album_check);
			holder.v_item_album_bottom = (View) convertView
					.findViewById(R.id.v_item_album_bottom);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text2.setVisibility(position == 0 ? View.INVISIBLE
				: View.VISIBLE);
		holder.text1.setText(getItem(position).getFolderName() + "("
				+ getItem(position).getCnt() + ")");

		holder.text2.setText(getItem(position).getPullPath());

		// This runs after the INVISIBLE setting above, so row 0 ends with its path GONE and takes
		// no space. Every other row sets it VISIBLE again, which a recycled view that once showed
		// row 0 needs.
		holder.text2.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		// With 5 items only position 4 hides its divider.
		holder.v_item_album_bottom.setVisibility(position == getCount() - 1 ? View.GONE
				: View.VISIBLE);

		if (color == 1) {
			holder.ib_album_check
					.setImageResource(getItem(position).isCheck() ? R.drawable.radio_check_blue
							: R.drawable.radio_uncheck);
		} else {
			holder.ib_album_check
					.setImageResource(getItem(position).isCheck() ? R.drawable.radio_check
							: R.drawable.radio_uncheck);
		}

		return convertView;

	}

	class ViewHolder {
		private TextView text1;
		private TextView text2;
		private ImageView ib_album_check;
		private View v_item_album_bottom;
	}

}
