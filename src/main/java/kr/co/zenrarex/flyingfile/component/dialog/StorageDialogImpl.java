/*
 * Callback reporting whether a storage choice succeeded, with its SD card Uri.
 */
package kr.co.zenrarex.flyingfile.component.dialog;

import android.net.Uri;

public interface StorageDialogImpl {

    abstract public void setResult( boolean isSuccess, Uri sdPath );
}
