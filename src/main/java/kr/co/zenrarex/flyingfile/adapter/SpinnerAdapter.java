/*
 * Adapts a list of strings to a spinner, building both the closed view and each drop-down row from
 * a layout and coloring part of the text for two specific captions. getView and getDropDownView
 * hand off to getCustomView and getDropCustomView, which repeat the same steps with different
 * layouts. Each builder reads four span boundary indices from string resources and compares the
 * item to two caption resources. A match gets a colored span over the range for that caption, and
 * any other item is shown as plain text.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;

/**
 * 
 * 스피너 아이템 어댑터 
 * 
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	// default response layout
	private static final int RESOURCE = R.layout.view_spinner_adapter;

	/**
	 * constructor.
	 * 
	 * @param context Context
	 */
	public SpinnerAdapter(Context context) {
		super(context, RESOURCE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed spinner shows the selected item through the same builder as the inline
		// layout.
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getDropCustomView(position, convertView, parent);
	}

	/**
	 * convertView is ignored, so every call inflates a fresh view and no previously built row is
	 * reused.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		
		View view = View.inflate(this.getContext(), RESOURCE, null);
		String itemString = (String) this.getItem(position).toString();
		TextView tv = (TextView) view.findViewById(R.id.TextView_Text);

		SpannableStringBuilder ssb;
		// The span bounds are stored as strings, so they are read and then parsed. A resource that
		// is not a plain integer makes Integer.parseInt throw NumberFormatException before any
		// text is set.
		String Start_Conf_Fileid1 = this.getContext().getString(R.string.SpannablestringBuilder_Index_Start_Conf_Fileid1);
		String End_Conf_Fileid1 = this.getContext().getString(R.string.SpannablestringBuilder_Index_End_Conf_Fileid1);
		String Start_Conf_Fileid2 = this.getContext().getString(R.string.SpannablestringBuilder_Index_Start_Conf_Fileid2);
		String End_Conf_Fileid2 = this.getContext().getString(R.string.SpannablestringBuilder_Index_End_Conf_Fileid2);
		int Start_Conf_Fileid1_int = Integer.parseInt(Start_Conf_Fileid1);
		int End_Conf_Fileid1_int = Integer.parseInt(End_Conf_Fileid1);
		int Start_Conf_Fileid2_int = Integer.parseInt(Start_Conf_Fileid2);
		int End_Conf_Fileid2_int = Integer.parseInt(End_Conf_Fileid2);

		// Only an exact match to a caption resource gets colored; the first caption uses the first
		// pair of indices and the second caption uses the second pair.
		if(itemString.equals(this.getContext().getString(R.string.Cloud_Upload_Caption_Secure1))) {

			ssb = new SpannableStringBuilder(itemString);
			// SPAN_EXCLUSIVE_EXCLUSIVE colors the half-open range from start up to end, so start 2
			// and end 5 colors characters 2, 3 and 4. setSpan throws if end is past the caption's
			// length or is below start.
			ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#0b87c3")), Start_Conf_Fileid1_int, End_Conf_Fileid1_int, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.append(ssb);

		}else if(itemString.equals(this.getContext().getString(R.string.Cloud_Upload_Caption_Secure2))) {

			ssb = new SpannableStringBuilder(itemString);
			ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#0b87c3")), Start_Conf_Fileid2_int, End_Conf_Fileid2_int, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.append(ssb);

		}else{
			// Unmatched items skip the parsed indices entirely, although the indices were still
			// parsed above.
			tv.setText(itemString);
		}

		return view;
	}

    public View getDropCustomView(int position, View convertView, ViewGroup parent) {
	    // The drop-down rows use their own layout but look up the same TextView id, so both
	    // layouts must contain TextView_Text.
	    View dropView = View.inflate(this.getContext(), R.layout.view_spinner_drop_adapter, null);
        String itemString = (String) this.getItem(position).toString();
        TextView tv = (TextView) dropView.findViewById(R.id.TextView_Text);

        SpannableStringBuilder ssb;
        String Start_Conf_Fileid1 = this.getContext().getString(R.string.SpannablestringBuilder_Index_Start_Conf_Fileid1);
        String End_Conf_Fileid1 = this.getContext().getString(R.string.SpannablestringBuilder_Index_End_Conf_Fileid1);
        String Start_Conf_Fileid2 = this.getContext().getString(R.string.SpannablestringBuilder_Index_Start_Conf_Fileid2);
        String End_Conf_Fileid2 = this.getContext().getString(R.string.SpannablestringBuilder_Index_End_Conf_Fileid2);
        int Start_Conf_Fileid1_int = Integer.parseInt(Start_Conf_Fileid1);
        int End_Conf_Fileid1_int = Integer.parseInt(End_Conf_Fileid1);
        int Start_Conf_Fileid2_int = Integer.parseInt(Start_Conf_Fileid2);
        int End_Conf_Fileid2_int = Integer.parseInt(End_Conf_Fileid2);

        if(itemString.equals(this.getContext().getString(R.string.Cloud_Upload_Caption_Secure1))) {

            ssb = new SpannableStringBuilder(itemString);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#0b87c3")), Start_Conf_Fileid1_int, End_Conf_Fileid1_int, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.append(ssb);

        }else if(itemString.equals(this.getContext().getString(R.string.Cloud_Upload_Caption_Secure2))) {

            ssb = new SpannableStringBuilder(itemString);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#0b87c3")), Start_Conf_Fileid2_int, End_Conf_Fileid2_int, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.append(ssb);

        }else{
            tv.setText(itemString);
        }

        return dropView;
    }
}
