/*
 * Serves three tutorial pages to a ViewPager through a state-saving fragment pager adapter. The
 * constructor builds one TutorialFragment per page, each given a drawable id under the "img" key
 * in its argument bundle.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.component.fragment.TutorialFragment;

public class TutorialAdapter extends FragmentStatePagerAdapter {

	private Fragment[] fragment = null;

	public TutorialAdapter(Context context, FragmentManager fm) {
		super(fm);

		fragment = new Fragment[3];

		fragment[0] = new TutorialFragment();
		Bundle bd0 = new Bundle();
		bd0.putInt("img", R.drawable.tutorial_ann_1);
		fragment[0].setArguments(bd0);

		fragment[1] = new TutorialFragment();
		Bundle bd1 = new Bundle();
		bd1.putInt("img", R.drawable.tutorial_ann_2);
		fragment[1].setArguments(bd1);

		fragment[2] = new TutorialFragment();
		Bundle bd2 = new Bundle();
		bd2.putInt("img", R.drawable.tutorial_ann_3);
		fragment[2].setArguments(bd2);
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the prebuilt fragment for that page, so only positions 0 to 2 are valid; any
		// other index throws ArrayIndexOutOfBoundsException.
		return fragment[position];
	}

	@Override
	public int getCount() {
		return fragment.length;
	}
}
