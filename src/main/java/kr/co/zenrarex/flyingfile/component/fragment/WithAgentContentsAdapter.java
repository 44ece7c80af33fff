package kr.co.zenrarex.flyingfile.component.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the "with PC" screen's ViewPager: 0 home, 1 the PC's files, 2 the phone's files
 * (WithAgentFragment.TAB_STATE_* minus one). The fragments are made by WithAgentFragment and
 * handed in before the adapter is set on the pager.
 */
public class WithAgentContentsAdapter extends FragmentPagerAdapter {

	private static final int PAGE_COUNT = 3;

	private Fragment fragmentHome = null;
	private Fragment fragmentPCFileView = null;
	private Fragment fragmentMobileFileView = null;

	public WithAgentContentsAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setFragmentHome(Fragment fragmentHome) {
		this.fragmentHome = fragmentHome;
	}

	public void setFragmentPCFileView(Fragment fragmentPCFileView) {
		this.fragmentPCFileView = fragmentPCFileView;
	}

	public void setFragmentMobileFileView(Fragment fragmentMobileFileView) {
		this.fragmentMobileFileView = fragmentMobileFileView;
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case WithAgentFragment.TAB_STATE_HOME - 1:
			return fragmentHome;
		case WithAgentFragment.TAB_STATE_PCFILEVIEW - 1:
			return fragmentPCFileView;
		case WithAgentFragment.TAB_STATE_MOBILEFILEVIEW - 1:
			return fragmentMobileFileView;
		default:
			return null;
		}
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
}
