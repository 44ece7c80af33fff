/*
 * Runs a three-page tutorial in a ViewPager fed by TutorialAdapter, with one header image and one
 * dot indicator per page. onCreate fills three header views from two parallel drawable arrays,
 * shows only the first header and marks the first dot active. After that, onPageSelected keeps the
 * header, the dots, the button caption and isLast in step with the current page. The single button
 * reads isLast in onClick to decide whether to move to the next page or finish the activity.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragmentActivity;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.TutorialAdapter;
import kr.co.zenrarex.flyingfile.util.Log;

@SuppressWarnings("ResourceType")
public class TutorialActivity extends BaseFlyingFileFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ImageView dot1 = null;
    private ImageView dot2 = null;
    private ImageView dot3 = null;
    private ImageView[] iv_Top_Array = null;
    private ViewPager pager = null;
    private TutorialAdapter adapter = null;
    private Button btn_Close = null;
    /**
     * True only while the pager shows its last page. It is written by onPageSelected and read by
     * onClick.
     */
    private boolean isLast = false;

    /**
     * Index i of each array belongs to iv_Top_Array[i] and to pager position i, so the arrays must
     * stay at three entries each, in the same order.
     */
    private int[] nTopBgRes = 	  { R.drawable.tutorial_gr_bg_1,  R.drawable.tutorial_gr_bg_2,  R.drawable.tutorial_gr_bg_3  };
    private int[] nTopRes =	  { R.drawable.tutorial_gr_1,  R.drawable.tutorial_gr_2,  R.drawable.tutorial_gr_3  };


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_tutorial);

        dot1 = (ImageView) findViewById(R.id.ImageView_Dot1);
        dot2 = (ImageView) findViewById(R.id.ImageView_Dot2);
        dot3 = (ImageView) findViewById(R.id.ImageView_Dot3);

        iv_Top_Array = new ImageView[3];
        iv_Top_Array[0] = (ImageView) findViewById(R.id.ImageView_Top1);
        iv_Top_Array[1] = (ImageView) findViewById(R.id.ImageView_Top2);
        iv_Top_Array[2] = (ImageView) findViewById(R.id.ImageView_Top3);

        iv_Top_Array[0].setImageDrawable(getResources().getDrawable(nTopRes[0]));
        iv_Top_Array[1].setImageDrawable(getResources().getDrawable(nTopRes[1]));
        iv_Top_Array[2].setImageDrawable(getResources().getDrawable(nTopRes[2]));

        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable with the same drawables.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            iv_Top_Array[0].setBackground(getResources().getDrawable(nTopBgRes[0]));
            iv_Top_Array[1].setBackground(getResources().getDrawable(nTopBgRes[1]));
            iv_Top_Array[2].setBackground(getResources().getDrawable(nTopBgRes[2]));


        }
        else {
            iv_Top_Array[0].setBackgroundDrawable(getResources().getDrawable(nTopBgRes[0]));
            iv_Top_Array[1].setBackgroundDrawable(getResources().getDrawable(nTopBgRes[1]));
            iv_Top_Array[2].setBackgroundDrawable(getResources().getDrawable(nTopBgRes[2]));


        }



        pager = (ViewPager) findViewById(R.id.ViewPager_Tutorial);
        // The adapter's getCount decides which position counts as the last page in onPageSelected.
        adapter = new TutorialAdapter(this, getSupportFragmentManager());
        btn_Close = (Button) findViewById(R.id.Button_Close);

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        btn_Close.setOnClickListener(this);
        // The pager starts on position 0, so the first caption is Next and isLast keeps its
        // initial false.
        btn_Close.setText(getString(R.string.Caption_Button_Next));

        // Only the first header is shown, matching the starting position 0 until onPageSelected
        // runs.
        iv_Top_Array[0].setVisibility(View.VISIBLE);
        iv_Top_Array[1].setVisibility(View.GONE);
        iv_Top_Array[2].setVisibility(View.GONE);

        // Only dot1 is set here, so dot2 and dot3 keep their layout images until the first page
        // change.
        dot1.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_dot_active));

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Logs every scroll callback and changes nothing else.
        Log.d("onPageScrolled",position + "," + positionOffset + "," + positionOffsetPixels );

    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onPageSelected(int position) {

        // Shows only the header whose index equals the new position. A position of 3 or more hides
        // all three headers.
        for(int i = 0; i < iv_Top_Array.length; i++) {

            if(i == position) {
                iv_Top_Array[i].setVisibility(View.VISIBLE);

            } else {
                iv_Top_Array[i].setVisibility(View.GONE);
            }
        }

        // All dots are reset before one is activated, so exactly one is active for positions 0 to
        // 2 and none for any other position.
        dot1.setImageResource(R.drawable.tutorial_dot_deactive);
        dot2.setImageResource(R.drawable.tutorial_dot_deactive);
        dot3.setImageResource(R.drawable.tutorial_dot_deactive);
        switch(position){
            case 0:
                dot1.setImageResource(R.drawable.tutorial_dot_active);
                break;
            case 1:
                dot2.setImageResource(R.drawable.tutorial_dot_active);
                break;
            case 2:
                dot3.setImageResource(R.drawable.tutorial_dot_active);
                break;
        }

        // With a count of 3, position 2 sets isLast and the Close caption, while positions 0 and 1
        // clear it and show Next.
        if(position == adapter.getCount() - 1){
            isLast = true;
            btn_Close.setText(getString(R.string.Caption_Button_Close));
        }
        else{
            isLast = false;
            btn_Close.setText(getString(R.string.Caption_Button_Next));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onPermissionResult(int requestCode, boolean result) {

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.Button_Close){
            if(isLast)
                finish();
            else{
                int currIdx = pager.getCurrentItem(); 
                // Moving the pager fires onPageSelected, which updates the caption and isLast for
                // the next tap.
                pager.setCurrentItem(currIdx + 1);
            }
        }
    }
}
