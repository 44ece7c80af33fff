package kr.co.zenrarex.flyingfile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.domain.SideMenuDomain;

/**
 * 
 * 사이드 메뉴 어댑터
 *
 */
public class SideMenuAdapter extends ArrayAdapter<SideMenuDomain> {

	// item layout resource
	private int res = 0;
	
	/**
	 * constructor.
	 * 
	 * @param context UI Activity Context
	 * @param resource 아이템 레이아웃 리소스
	 */
	public SideMenuAdapter(Context context, int resource) {
		// The same layout id is kept in res so getView can inflate it; the layout must contain
		// TextView_SideMenuItemName and ImageView_Icon.
		super(context, resource);
		res = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = View.inflate(this.getContext(), res, null);
		TextView tv = (TextView) view.findViewById(R.id.TextView_SideMenuItemName);
		tv.setText(this.getItem(position).name);
		
		// set side menu icon
		ImageView iv = (ImageView) view.findViewById(R.id.ImageView_Icon);
		iv.setImageResource(this.getItem(position).resource);
		
		return view;
	}

	/**
	 * Returns the first item in adapter order whose flag is 6, or null when the adapter is empty
	 * or no item has that flag.
	 */
	public SideMenuDomain getExpiryDateItem() {
		SideMenuDomain item;
		for(int i = 0; i < this.getCount(); i++) {
			item = this.getItem(i);
			// expiry date menu flag
			if(item.flag == 6)
				return item;
		}
		return null;
	}
}
