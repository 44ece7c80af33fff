/*
 * Wraps the favourites in a bottom-anchored dialog whose rows mark the chosen device. refresh()
 * rebuilds the item list from preferences, and setSelectItem() sets the one selection. Both
 * compare devices only by UUID and redraw through the adapter once the dialog has been created.
 * Every row tap changes the selection and dismisses the dialog, so the outcome is read after
 * dismissal.
 */
package kr.co.zenrarex.flyingfile.component.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.util.SharedPreferenceUtil;

/**
 * Dialog at the bottom of the screen listing the favourite devices (SharedPreferenceUtil
 * favourites). Tapping a device selects it and closes the sheet; tapping the selected device again
 * clears the selection. The selection survives refresh() as long as the device is still a
 * favourite. Callers read it with getSelectItem() in their dismiss listener.
 */
public class BottomSheet extends Dialog {

	/**
	 * Used only as the context for reading the favourites.
	 */
	private final Activity activity;
	private final List<BottomItem> items = new ArrayList<BottomItem>();
	/**
	 * Matched against rows by UUID, not by object, so a selection set before refresh() still finds
	 * its fresh row.
	 */
	private BottomItem selectItem = null;
	/**
	 * Stays null until onCreate, so refresh() and setSelectItem() called before the first show
	 * only update the data.
	 */
	private ItemAdapter adapter = null;

	public BottomSheet(Activity activity) {
		super(activity);
		this.activity = activity;
		// Requested in the constructor because it must happen before onCreate sets the content
		// view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_bottom_sheet);

		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			// Full screen width, with height following the list.
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}

		adapter = new ItemAdapter();
		ListView listView = (ListView) findViewById(R.id.ListView_BottomSheet);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A device without a UUID never matches the selection, so tapping it always
				// selects it rather than clearing.
				BottomItem item = items.get(position);
				if (selectItem != null && selectItem.getDeviceUUID() != null
						&& selectItem.getDeviceUUID().equals(item.getDeviceUUID())) {
					setSelectItem(null);
				} else {
					setSelectItem(item);
				}
				// Dismissing after every tap lets the dismiss listener pick up the new or cleared
				// selection.
				dismiss();
			}
		});

		findViewById(R.id.TextView_BottomSheet_Cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Reloads the favourites. A selected device that is no longer a favourite is unselected.
	 */
	public void refresh() {
		// Favourites are reread in full each time; the old BottomItem objects are dropped.
		items.clear();
		List<BottomItem> favorites = SharedPreferenceUtil.getFavorite(activity);
		if (favorites != null) {
			items.addAll(favorites);
		}

		// Replaces the old selection with the matching fresh object. If two favourites share a
		// UUID, both rows are marked but the last one is kept. With no match the selection becomes
		// null.
		BottomItem kept = null;
		for (BottomItem item : items) {
			boolean selected = selectItem != null && selectItem.getDeviceUUID() != null
					&& selectItem.getDeviceUUID().equals(item.getDeviceUUID());
			item.setSelected(selected);
			if (selected) {
				kept = item;
			}
		}
		selectItem = kept;

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The chosen device, or null when none is chosen.
	 */
	public BottomItem getSelectItem() {
		return selectItem;
	}

	public void setSelectItem(BottomItem item) {
		selectItem = item;
		for (BottomItem each : items) {
			// Marks exactly the rows whose UUID equals the new selection's; a null item or null
			// UUID unmarks all rows.
			each.setSelected(item != null && item.getDeviceUUID() != null && item.getDeviceUUID().equals(each.getDeviceUUID()));
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions; rows are found through items by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflates only when no recycled row is handed in; reused rows get every field
				// reset below.
				view = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_sheet_item, parent, false);
			}
			BottomItem item = items.get(position);

			((TextView) view.findViewById(R.id.TextView_BottomItem_Title)).setText(item.getTitle() == null ? "" : item.getTitle().trim());
			((TextView) view.findViewById(R.id.TextView_BottomItem_SubTitle)).setText(item.getSubTitle() == null ? "" : item.getSubTitle().trim());
			((ImageView) view.findViewById(R.id.ImageView_BottomItem_Icon)).setImageResource(
					item.getDeviceType() == BottomItem.DEVICE_TYPE_PC ? R.drawable.conf_ic_shutdownpc : R.drawable.fileview_apk_ic_small);
			((ImageView) view.findViewById(R.id.ImageView_BottomItem_Check)).setImageResource(
					item.isSelected() ? R.drawable.fileview_check : R.drawable.fileview_uncheck);
			return view;
		}
	}
}
