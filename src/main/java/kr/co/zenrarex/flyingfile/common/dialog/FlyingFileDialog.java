package kr.co.zenrarex.flyingfile.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Base of the app's own dialogs. show() and dismiss() are made safe against a host activity that
 * is already finishing or a window that is already gone: they then do nothing instead of throwing.
 */
public class FlyingFileDialog extends Dialog {

    public FlyingFileDialog(Context context) {
        super(context);
    }

    public FlyingFileDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The activity this dialog belongs to, or null if its context is not (wrapping) an activity.
     */
    protected Activity getHostActivity() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    @Override
    public void show() {
        Activity activity = getHostActivity();
        if (activity != null && activity.isFinishing()) {
            return;
        }
        try {
            super.show();
        } catch (RuntimeException e) {
            // BadTokenException: the window of the host is gone.
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (RuntimeException e) {
            // IllegalArgumentException: the view is no longer attached to the window manager.
            e.printStackTrace();
        }
    }
}
