/*
 * Shows the page whose address is in the string resource WebViewActivity_URL, in a WebView with
 * JavaScript and built-in zoom turned on, and keeps followed links inside that view. The close
 * button and the back key both set RESULT_OK before finishing. The overridden finish saves the
 * app's current version code in preferences each time the screen closes.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import kr.co.zenrarex.flyingfile.BaseFlyingFileActivity;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.util.PackageUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;

public class WebViewActivity extends BaseFlyingFileActivity implements View.OnClickListener {

    private WebView webview = null;
    private ImageButton ib_Close = null;
    public static final String PREF_KEY_CURRENT_VERSION = "versionfornotice";


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_webview);

        webview = (WebView) findViewById(R.id.WebView_Web);
        // The client is set before loadUrl, so link clicks from the very first page already go
        // through WebClient.
        webview.setWebViewClient(new WebClient());
        WebSettings set = webview.getSettings();

        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(true);
        String url = getString(R.string.WebViewActivity_URL);
        webview.loadUrl(url);

        ib_Close = (ImageButton) findViewById(R.id.ImageButton_Close);
        ib_Close.setOnClickListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPermissionResult(int requestCode, boolean result) {

    }

    class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this same WebView and returns true, so links never hand off to an
            // outside browser.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ImageButton_Close) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_OK here too, so the back key reports the same result as the close button.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void finish() {

        // remember the version for which the notice has been shown
        int currentVer = PackageUtil.getInstance().getCurrentVersionCode(this);
        // Runs on every way out, close button or back key, because both reach this finish.
        SharedPreferenceUtil.getInstance().setStoredVersionInfo(this, currentVer);

        super.finish();

    }
}
