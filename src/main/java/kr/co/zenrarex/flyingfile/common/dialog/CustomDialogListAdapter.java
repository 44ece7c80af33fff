package kr.co.zenrarex.flyingfile.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.common.dialog.listener.CustomAdapterDialogImpl;

/**
 * List of captions (with optional icons) for a DialogOneButton list. Each row handles its own tap
 * and reports the row position to the CustomAdapterDialogImpl, so the dialog needs no item click
 * listener. The row layout shows the caption in TextView_Text (or its first TextView) and the icon
 * in ImageView_Icon (or its first ImageView).
 */
public class CustomDialogListAdapter extends ArrayAdapter<CustomDialogListItem> {

    private final int nResource;
    private final CustomAdapterDialogImpl impl;

    public CustomDialogListAdapter(Context context, int resource, CustomAdapterDialogImpl impl) {
        super(context, resource);
        this.nResource = resource;
        this.impl = impl;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), nResource, null);
        }

        CustomDialogListItem item = getItem(position);

        TextView tv = (TextView) convertView.findViewById(R.id.TextView_Text);
        if (tv == null) {
            tv = findFirst(convertView, TextView.class);
        }
        if (tv != null) {
            tv.setText(item.getText());
        }

        ImageView iv = (ImageView) convertView.findViewById(R.id.ImageView_Icon);
        if (iv == null) {
            iv = findFirst(convertView, ImageView.class);
        }
        if (iv != null) {
            if (item.getIconRes() != 0) {
                iv.setImageResource(item.getIconRes());
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (impl != null) {
                    impl.setOnClick(position);
                }
            }
        });

        return convertView;
    }

    private static <T extends View> T findFirst(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findFirst(g.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
