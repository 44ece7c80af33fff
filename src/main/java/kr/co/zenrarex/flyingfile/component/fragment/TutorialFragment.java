package kr.co.zenrarex.flyingfile.component.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the tutorial pager (TutorialAdapter): a full-page image whose drawable id comes in
 * the "img" argument. Without the argument the page stays empty.
 */
public class TutorialFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(inflater.getContext());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setAdjustViewBounds(true);

		Bundle args = getArguments();
		int img = args != null ? args.getInt("img", 0) : 0;
		if (img != 0) {
			imageView.setImageResource(img);
		}
		return imageView;
	}
}
