/*
 * Shows one tutorial page, chosen by the int extra "page" (1 to 3), by filling a title image and a
 * content image with that page's drawables, and lets the user close it or toggle a stored per-page
 * flag. onCreate reads the page number once into the field page, and onClick later uses it to pick
 * which SharedPreferenceUtil flag to flip. The layout, views and listeners are all set up before
 * super.onCreate is called. Both onCreate and finish call overridePendingTransition(0, 0), so the
 * screen opens and closes with no transition animation.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragmentActivity;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.webserverfileshare.util.lang.Language;
import kr.co.zenrarex.webserverfileshare.util.lang.LanguageUtil;

@SuppressWarnings("ResourceType")
public class Tutorial2Activity extends BaseFlyingFileFragmentActivity implements View.OnClickListener{

    private ImageView iv_wifi_tutorial_title = null;
    private ImageView iv_wifi_tutorial_content = null;
    private ImageButton ImageButton_Check = null;

    private Button btn_Close = null;


    /**
     * Page number taken from the launching intent. Any value other than 1, 2 or 3 leaves both
     * images at their layout defaults and makes the check button do nothing.
     */
    int page;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_wifi_tutorial);

        iv_wifi_tutorial_title = (ImageView)findViewById(R.id.iv_wifi_tutorial_title);
        iv_wifi_tutorial_content = (ImageView)findViewById(R.id.iv_wifi_tutorial_content);
        ImageButton_Check = (ImageButton)findViewById(R.id.ImageButton_Check);
        // A missing extra gives -1, which matches no branch below.
        page = getIntent().getIntExtra("page", -1);

        // The Korean branch and the other-language branch set the same drawables for each page, so
        // a per-language change has to be made in the matching branch only.
        if(LanguageUtil.getInstance().getLanguage(getBaseContext()).equals(Language.KOREAN)) {
            if(page == 1) {
                // View.setBackground exists only from API 16, so older devices fall back to the
                // deprecated setBackgroundDrawable. The TargetApi annotation keeps lint quiet
                // about the newer call.
                if (android.os.Build.VERSION.SDK_INT >= 16){
                    iv_wifi_tutorial_title.setBackground(getResources().getDrawable(R.drawable.tutorial_gr_bg_1));
                    iv_wifi_tutorial_content.setBackground(getResources().getDrawable(R.drawable.tutorial_ann_1));

                } else {
                    iv_wifi_tutorial_title.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_gr_bg_1));
                    iv_wifi_tutorial_content.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_ann_1));
                }
                // The foreground image is drawn on top of the background set just above, so the
                // title view shows two layered drawables. For example, page 1 gives tutorial_gr_1
                // over tutorial_gr_bg_1.
                iv_wifi_tutorial_title.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_gr_1));
            } else if(page == 2) {
                if (android.os.Build.VERSION.SDK_INT >= 16){
                    iv_wifi_tutorial_title.setBackground(getResources().getDrawable(R.drawable.tutorial_gr_bg_2));
                    iv_wifi_tutorial_content.setBackground(getResources().getDrawable(R.drawable.tutorial_ann_2));

                } else {
                    iv_wifi_tutorial_title.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_gr_bg_2));
                    iv_wifi_tutorial_content.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_ann_2));
                }
                iv_wifi_tutorial_title.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_gr_2));
            } else if(page == 3) {
                if (android.os.Build.VERSION.SDK_INT >= 16){
                    iv_wifi_tutorial_title.setBackground(getResources().getDrawable(R.drawable.tutorial_gr_bg_3));
                    iv_wifi_tutorial_content.setBackground(getResources().getDrawable(R.drawable.tutorial_ann_3));

                } else {
                    iv_wifi_tutorial_title.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_gr_bg_3));
                    iv_wifi_tutorial_content.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_ann_3));
                }
                iv_wifi_tutorial_title.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_gr_3));
            }
        } else {
            if(page == 1) {
                if (android.os.Build.VERSION.SDK_INT >= 16){
                    iv_wifi_tutorial_title.setBackground(getResources().getDrawable(R.drawable.tutorial_gr_bg_1));
                    iv_wifi_tutorial_content.setBackground(getResources().getDrawable(R.drawable.tutorial_ann_1));

                } else {
                    iv_wifi_tutorial_title.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_gr_bg_1));
                    iv_wifi_tutorial_content.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_ann_1));
                }
                iv_wifi_tutorial_title.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_gr_1));
            } else if(page == 2) {
                if (android.os.Build.VERSION.SDK_INT >= 16){
                    iv_wifi_tutorial_title.setBackground(getResources().getDrawable(R.drawable.tutorial_gr_bg_2));
                    iv_wifi_tutorial_content.setBackground(getResources().getDrawable(R.drawable.tutorial_ann_2));

                } else {
                    iv_wifi_tutorial_title.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_gr_bg_2));
                    iv_wifi_tutorial_content.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_ann_2));
                }
                iv_wifi_tutorial_title.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_gr_2));
            } else if(page == 3) {
                if (android.os.Build.VERSION.SDK_INT >= 16){
                    iv_wifi_tutorial_title.setBackground(getResources().getDrawable(R.drawable.tutorial_gr_bg_3));
                    iv_wifi_tutorial_content.setBackground(getResources().getDrawable(R.drawable.tutorial_ann_3));

                } else {
                    iv_wifi_tutorial_title.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_gr_bg_3));
                    iv_wifi_tutorial_content.setBackgroundDrawable(getResources().getDrawable(R.drawable.tutorial_ann_3));
                }
                iv_wifi_tutorial_title.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_gr_3));
            }
        }



        // The close button is looked up here, after the page images, and its caption is set in
        // code rather than left to the layout.
        btn_Close = (Button) findViewById(R.id.Button_Close);
        btn_Close.setOnClickListener(this);
        btn_Close.setText(getString(R.string.Caption_Button_Close));

        // The check button shares this activity as its click listener, so onClick tells the two
        // buttons apart by view id.
        ImageButton_Check.setOnClickListener(this);

        // The base class's onCreate runs only after the layout and listeners are in place.
        super.onCreate(savedInstanceState);
    }


    @Override
    public void finish() {
        // Clears the exit animation, matching the call at the start of onCreate.
        overridePendingTransition(0, 0);
        super.finish();

    }

    /**
     * Left empty, so this screen ignores permission results.
     */
    @Override
    protected void onPermissionResult(int requestCode, boolean result) {

    }

    @Override
    public void onClick(View v) {
        // Clicks from any view id other than the two buttons are ignored.
        switch(v.getId()){
            case R.id.Button_Close:

                finish();

                break;

            case R.id.ImageButton_Check:
                // toggles the "don't show again" flag of the current page
                if(page == 1){
                    // The stored flag, not the icon, decides the new state: if it is false, the
                    // icon becomes checked and true is saved; otherwise it is unchecked and false
                    // is saved. For example, on page 1 with the flag false, one tap stores true
                    // and a second tap stores false. onCreate never sets this icon from the stored
                    // flag, so the first look of the icon comes from the layout.
                    if(!SharedPreferenceUtil.getInstance().getTutorialView1(this)){


                        ImageButton_Check.setImageResource(R.drawable.fileview_check);
                        SharedPreferenceUtil.getInstance().setTutorialView1(this, true);
                    } else {
                        ImageButton_Check.setImageResource(R.drawable.fileview_uncheck);
                        SharedPreferenceUtil.getInstance().setTutorialView1(this, false);
                    }
                } else if(page == 2){
                    // Same toggle as page 1, applied to the page 2 flag.
                    if(!SharedPreferenceUtil.getInstance().getTutorialView2(this)){
                        ImageButton_Check.setImageResource(R.drawable.fileview_check);
                        SharedPreferenceUtil.getInstance().setTutorialView2(this, true);
                    } else {
                        ImageButton_Check.setImageResource(R.drawable.fileview_uncheck);
                        SharedPreferenceUtil.getInstance().setTutorialView2(this, false);
                    }
                } else if(page == 3){
                    // Same toggle as page 1, applied to the page 3 flag.
                    if(!SharedPreferenceUtil.getInstance().getTutorialView3(this)){
                        ImageButton_Check.setImageResource(R.drawable.fileview_check);
                        SharedPreferenceUtil.getInstance().setTutorialView3(this, true);
                    } else {
                        ImageButton_Check.setImageResource(R.drawable.fileview_uncheck);
                        SharedPreferenceUtil.getInstance().setTutorialView3(this, false);
                    }
                }

                break;
        }

    }

}
