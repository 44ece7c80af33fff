package kr.co.zenrarex.flyingfile;

import android.support.v4.app.Fragment;

/**
 * Common base of the support-library fragments shown inside TabMainActivity (file id send and
 * receive, the PC-agent screens). It adds nothing of its own: the screens use the support
 * Fragment API (getActivity, startActivity, startActivityForResult, getFragmentManager) through it.
 */
public class BaseFlyingFileFragment extends Fragment {
}
