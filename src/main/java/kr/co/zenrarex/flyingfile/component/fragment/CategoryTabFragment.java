/*
 * Builds a horizontally scrolling strip of six category tabs in code, each an icon above a
 * caption, and highlights one of them. onCreateView creates the scroll view and calls initTab once
 * per index, which fills three parallel arrays that setTabState later walks to reset every tab and
 * then mark the chosen one. colorMode and the click listener are read while tabs are built, so
 * setColorMode and setCreateListener must be called before the view is created, as must setTab for
 * the tab highlighted at creation. A one-shot layout listener measures how far the strip can
 * scroll, and a touch listener uses that width to show or hide the left and right arrow images.
 */
package kr.co.zenrarex.flyingfile.component.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;

public class CategoryTabFragment extends Fragment {
    private ImageView iv_category_tab_right_arrow;
    private ImageView iv_category_tab_left_arrow;

    /**
     * Selects the blue or the plain drawable set for tab backgrounds and selected icons; initTab
     * reads it once per tab and setTabState reads it on every call.
     */
    public boolean colorMode = true;
    public void setColorMode( boolean colorMode ){
        this.colorMode = colorMode;
    }

    private View.OnClickListener tabClick;
    /**
     * The listener is attached to each icon inside initTab, so a value set after onCreateView does
     * not reach tabs that already exist.
     */
    public void setCreateListener( View.OnClickListener tabClick ){
        this.tabClick = tabClick;
    }

    /**
     * The three arrays are sized from this value when the fragment is constructed, and the
     * switches in initTab and setTabState cover exactly indices 0 to 5.
     */
    private int tabCount = 6;

    private LinearLayout[] arrLinear = new LinearLayout[tabCount];
    private ImageView[] arrIbtn = new ImageView[tabCount];
    private TextView[] arrTv = new TextView[tabCount];

    /**
     * -1 leaves every tab unselected at creation; 5 also makes the layout listener scroll the
     * strip to its far end.
     */
    public int defaultTab = -1;

    public void setTab( int defaultTab ){
        this.defaultTab = defaultTab;
    }

    private HorizontalScrollView sv;
    /**
     * Largest scroll offset in pixels, the row width minus the display width; it stays 0 until the
     * first layout pass sets it.
     */
    private int maxScrollX;
    /**
     * Scroll offset seen on the previous touch event; comparing it with the current offset gives
     * the scroll direction.
     */
    int prePosition;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category_tab, container, false);
        LinearLayout ll_category_tab_container = (LinearLayout) rootView.findViewById(R.id.ll_category_tab_container);
        sv = new HorizontalScrollView(getActivity());
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        sv.setLayoutParams(linearParam);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
        ll.setOrientation(LinearLayout.HORIZONTAL);
        sv.addView(ll);

        for( int i = 0, size = tabCount; i < size; i++ ){
            View tab = initTab( i );
            ll.addView(tab);
        }

        iv_category_tab_right_arrow = (ImageView) rootView.findViewById(R.id.iv_category_tab_right_arrow);
        iv_category_tab_left_arrow = (ImageView) rootView.findViewById(R.id.iv_category_tab_left_arrow);
        // Removes itself on the first call, so the width is measured only once, after the row has
        // been measured. For example, on a 1080 px wide screen six tabs of 216 px make a 1296 px
        // row, giving maxScrollX = 216.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    sv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    maxScrollX = sv.getChildAt(0).getMeasuredWidth() - getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    if( defaultTab == 5 )
                        sv.scrollTo( maxScrollX, 0 );
                }catch (Exception e){

                }
            }
        });

        // Shows both arrows, then hides the right one within 50 px of the end and the left one
        // within 50 px of the start. For example, with maxScrollX 216 and scrollX 180 the first
        // branch applies; if the offset grew since the last event the strip snaps to 216.
        sv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                iv_category_tab_right_arrow.setVisibility(View.VISIBLE);
                iv_category_tab_left_arrow.setVisibility(View.VISIBLE);
                if (sv.getScrollX() <= maxScrollX && sv.getScrollX() >= maxScrollX - 50 ){
                    iv_category_tab_right_arrow.setVisibility(View.GONE);
                    if(prePosition < sv.getScrollX() )
                        sv.scrollTo( maxScrollX, 0 );
                }else if(sv.getScrollX() >= 0 &&  sv.getScrollX() <= 50 ){
                    iv_category_tab_left_arrow.setVisibility(View.GONE);
                    if(prePosition > sv.getScrollX() )
                        sv.scrollTo( 0, 0 );
                }
                prePosition = sv.getScrollX();

                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // normally.
                return false;
            }
        });

        ll_category_tab_container.addView( sv );

        // The arrow views are already looked up at this point, so setTabState can set their
        // visibility.
        if(defaultTab != -1)
            setTabState(defaultTab);

        return rootView;
    }

    /**
     * Each tab is a FrameLayout one fifth of the screen wide, so five tabs fit and the sixth
     * overflows, which is what makes the strip scroll. It holds a vertical column with the icon
     * over the caption, plus a 1 px divider for every tab except the first, and stores the column,
     * icon and caption at the tab's index for setTabState.
     */
    private View initTab( int index ){
        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;

        LinearLayout.LayoutParams frameLP = new LinearLayout.LayoutParams( screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT );
        LinearLayout.LayoutParams linearLP = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        LinearLayout.LayoutParams ibtnLP = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        LinearLayout.LayoutParams lineLP = new LinearLayout.LayoutParams( 1, ViewGroup.LayoutParams.WRAP_CONTENT );

        FrameLayout frame = new FrameLayout(getActivity());
        frame.setLayoutParams( frameLP );

        LinearLayout linear = new LinearLayout(getActivity());
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setGravity(Gravity.CENTER);
        linear.setLayoutParams( ibtnLP );
        linear.setBackgroundResource( colorMode ? R.drawable.ic_bg2_blue : R.drawable.ic_bg );

        ImageView ibtn = new ImageView(getActivity());
        // The icon's view id equals the tab index, so the shared click listener receives a view
        // whose getId() is 0 to 5.
        ibtn.setId( index );
        ibtn.setBackgroundColor( Color.TRANSPARENT );

        TextView tv = new TextView(getActivity());
        // The first tab's caption takes its size from a separate dimension resource; the other
        // five share one.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (index==0? getActivity().getResources().getDimension( R.dimen.FontSize_File_Contents_JP ) : getActivity().getResources().getDimension( R.dimen.FontSize_File_Contents )));
        tv.setLayoutParams( linearLP );

        ImageView line = new ImageView(getActivity());
        line.setLayoutParams( lineLP );
        line.setBackgroundResource( R.drawable.line_bg_blue );

        linear.addView(ibtn);
        linear.addView(tv);

        frame.addView(linear);
        if( index != 0 )
            frame.addView(line);
        
        ibtn.setOnClickListener( tabClick );

        arrLinear[index] = linear;
        arrIbtn[index] = ibtn;
        arrTv[index] = tv;

        // Every tab starts with its "off" icon; setTabState swaps in the "on" icon for the
        // selected tab.
        switch( index ){
            case 0:
                ibtn.setImageResource( R.drawable.ic_off00 );
                tv.setText( R.string.MtoM_Tab_Caption_Inbox );
                break;
            case 1:
                ibtn.setImageResource( R.drawable.ic_off01 );
                tv.setText( R.string.MtoM_Tab_Caption_Picture );
                break;
            case 2:
                ibtn.setImageResource( R.drawable.ic_off02 );
                tv.setText( R.string.MtoM_Tab_Caption_Music );
                break;
            case 3:
                ibtn.setImageResource( R.drawable.ic_off03 );
                tv.setText( R.string.MtoM_Tab_Caption_Video );
                break;
            case 4:
                ibtn.setImageResource( R.drawable.ic_off04 );
                tv.setText( R.string.MtoM_Tab_Caption_Document );
                break;
            case 5:
                ibtn.setImageResource( R.drawable.ic_off05 );
                tv.setText( R.string.MtoM_Tab_Caption_APK );
                break;
        }

        return frame;
    }

    /**
     * Resets all six tabs to the unselected background, black text and "off" icon, then gives the
     * selected tab the highlighted background, white text and the "on" icon matching colorMode. An
     * index outside 0 to 5 throws once the resets are done and is caught, leaving every tab
     * unselected. Before onCreateView has filled the arrays, the first access throws and nothing
     * changes.
     */
    public void setTabState( int index ){
        try{
            for( int i = 0, size = tabCount; i < size; i++){
                arrLinear[i].setBackgroundResource( colorMode ? R.drawable.ic_bg2_blue : R.drawable.ic_bg );
                arrTv[i].setTextColor( Color.BLACK );
            }
            arrIbtn[0].setImageResource( R.drawable.ic_off00 );
            arrIbtn[1].setImageResource( R.drawable.ic_off01 );
            arrIbtn[2].setImageResource( R.drawable.ic_off02 );
            arrIbtn[3].setImageResource( R.drawable.ic_off03 );
            arrIbtn[4].setImageResource( R.drawable.ic_off04 );
            arrIbtn[5].setImageResource( R.drawable.ic_off05 );

            arrLinear[index].setBackgroundResource( colorMode ? R.drawable.ic_bg2_ov_blue : R.drawable.ic_bg2_ov );
            arrTv[index].setTextColor( Color.WHITE );

            switch( index ){
                case 0:
                    arrIbtn[index].setImageResource( colorMode ? R.drawable.ic_on00_blue : R.drawable.ic_on00 );
                    break;
                case 1:
                    arrIbtn[index].setImageResource( colorMode ? R.drawable.ic_on01_blue : R.drawable.ic_on01 );
                    break;
                case 2:
                    arrIbtn[index].setImageResource( colorMode ? R.drawable.ic_on02_blue : R.drawable.ic_on02 );
                    break;
                case 3:
                    arrIbtn[index].setImageResource( colorMode ? R.drawable.ic_on03_blue : R.drawable.ic_on03 );
                    break;
                case 4:
                    arrIbtn[index].setImageResource( colorMode ? R.drawable.ic_on04_blue : R.drawable.ic_on04 );
                    break;
                case 5:
                    arrIbtn[index].setImageResource( colorMode ? R.drawable.ic_on05_blue : R.drawable.ic_on05 );
                    break;
            }
            // Only the two end tabs change arrow visibility; for tabs 1 to 4 the arrows keep the
            // state the touch listener last set.
            if(index == 5){
                // maxScrollX is still 0 before the first layout pass. When this runs from
                // onCreateView, the layout listener applies the scroll for the default tab.
                sv.scrollTo( maxScrollX, 0 );
                // The arrow fields are null until onCreateView has looked them up, hence the
                // checks.
                if( iv_category_tab_right_arrow != null )
                     iv_category_tab_right_arrow.setVisibility(View.GONE);
                if( iv_category_tab_left_arrow != null)
                     iv_category_tab_left_arrow.setVisibility(View.VISIBLE);
            }
            else if(index == 0){
                if( iv_category_tab_right_arrow != null )
                    iv_category_tab_right_arrow.setVisibility(View.VISIBLE);
                if( iv_category_tab_left_arrow != null )
                    iv_category_tab_left_arrow.setVisibility(View.GONE);
            }

        }catch( Exception e ){
            e.getStackTrace();
        }
    }
}
