/*
 * Builds the picture viewer entirely in code, without a layout file. onCreate scans the shared
 * list once and turns it into a list of indexes of its pictures. It then builds a pager and a
 * translucent top bar, moves to the tapped picture and fills in the bar. From then on `current` is
 * the page shown: page changes rewrite it, and the check button and the bar both read the item
 * through it. Pages are created and dropped on demand by the adapter, each loading its file with
 * Glide. Leaving by back always reports RESULT_OK, so the caller rereads the check flags.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.domain.FileItem;
import kr.co.zenrarex.util.FileTypeUtil;

/**
 * Full-screen picture viewer of the file lists. The caller puts its list in the static data
 * field and the tapped row's index in the "position" extra, then starts this screen with
 * startActivityForResult. The pictures of the list (other rows such as folders are skipped) are
 * paged left and right; the check button in the top bar selects or unselects the shown picture
 * by setting the FileItem's check flag, which the caller reads back in onActivityResult.
 */
public class DetailGalleryActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * The caller's list; shared, not copied, so check flags set here are seen by the caller.
	 */
	public static List<FileItem> data = null;

	/**
	 * Index into data of the tapped row; it may point at a folder or other non-picture, which the
	 * scan in onCreate resolves to a nearby picture.
	 */
	public static final String EXTRA_POSITION = "position";

	/** indexes into data of the pictures shown */
	private final List<Integer> pictures = new ArrayList<Integer>();

	private ViewPager viewPager;
	private TextView tv_Title;
	private TextView tv_Position;
	private ImageView iv_Check;
	/**
	 * Index into pictures, not into data; it is the page number shown.
	 */
	private int current = 0;

	/**
	 * Converts density-independent pixels to pixels, e.g. dp(12) on a screen of density 2.0 gives
	 * 24.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes before
		// setContentView and the view building below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
		FileTypeUtil typeUtil = new FileTypeUtil();
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				FileItem item = data.get(i);
				// Null rows, dot entries and folders are never pictures, so they are skipped
				// before the type check.
				if (item == null || item.isDot() || item.isDirectory()) {
					continue;
				}
				if (typeUtil.getFilyType(item) == FileTypeUtil.FLAG_PICTURE) {
					// Keeps the page of the last picture at or before the tapped row. Example:
					// rows [folder, picA, picB, folder, picC] with position 3 give pictures [1, 2,
					// 4]; current becomes 0 at row 1 and 1 at row 2, and row 4 is past 3, so picB
					// opens. A tapped row before every picture leaves current at 0.
					if (i <= position) {
						current = pictures.size();
					}
					pictures.add(i);
				}
			}
		}

		// Nothing to page through. The return matters because the view fields below stay null and
		// showInfo would fail on them.
		if (pictures.isEmpty()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		viewPager = new ViewPager(this);
		// A fixed id lets the view hierarchy save and restore the pager's state.
		viewPager.setId(R.id.ViewPager_Contents);
		viewPager.setAdapter(new GalleryAdapter());
		viewPager.addOnPageChangeListener(this);
		root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.parseColor("#99000000"));
		bar.setPadding(dp(12), dp(6), dp(12), dp(6));

		TextView tv_Back = new TextView(this);
		tv_Back.setText("\u2190");
		tv_Back.setTextColor(Color.WHITE);
		tv_Back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv_Back.setPadding(0, 0, dp(12), 0);
		tv_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		bar.addView(tv_Back);

		LinearLayout texts = new LinearLayout(this);
		texts.setOrientation(LinearLayout.VERTICAL);
		tv_Title = new TextView(this);
		tv_Title.setTextColor(Color.WHITE);
		tv_Title.setSingleLine(true);
		tv_Title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		tv_Position = new TextView(this);
		tv_Position.setTextColor(Color.LTGRAY);
		tv_Position.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		texts.addView(tv_Title);
		texts.addView(tv_Position);
		// Zero width with weight 1 makes the name block take the room left between the back arrow
		// and the 40dp check button.
		bar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		iv_Check = new ImageView(this);
		iv_Check.setOnClickListener(this);
		bar.addView(iv_Check, new LinearLayout.LayoutParams(dp(40), dp(40)));

		root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		setContentView(root);

		// showInfo is called directly so the bar is filled even when no page change is reported,
		// as when current is 0.
		viewPager.setCurrentItem(current, false);
		showInfo();
	}

	/**
	 * Returns null when data was cleared or no longer holds the stored index, so callers simply do
	 * nothing.
	 */
	private FileItem currentItem() {
		if (data == null || current < 0 || current >= pictures.size()) {
			return null;
		}
		int index = pictures.get(current);
		return index < data.size() ? data.get(index) : null;
	}

	private void showInfo() {
		FileItem item = currentItem();
		if (item == null) {
			return;
		}
		String name = item.getName();
		// A name stored in decomposed form is composed before display, so combining letters show
		// as single characters.
		if (Normalizer.isNormalized(name, Normalizer.Form.NFD)) {
			name = Normalizer.normalize(name, Normalizer.Form.NFC);
		}
		tv_Title.setText(name);
		// The first argument is 1-based, e.g. the second of three pictures passes 2 and 3.
		tv_Position.setText(getString(R.string.filebrowser_gallery_position, current + 1, pictures.size()));
		iv_Check.setImageResource(item.isCheck() ? R.drawable.fileview_check : R.drawable.fileview_uncheck);
	}

	/**
	 * Check button: selects or unselects the picture shown.
	 */
	@Override
	public void onClick(View v) {
		FileItem item = currentItem();
		if (item == null) {
			return;
		}
		// The flag is set on the caller's own FileItem, which is how the selection reaches the
		// caller.
		item.setCheck(!item.isCheck());
		showInfo();
	}

	@Override
	public void onBackPressed() {
		// The arrow button also comes here, so every normal exit gives RESULT_OK; only the empty
		// case above cancels.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// position is a page index, which matches current's meaning as an index into pictures.
		current = position;
		showInfo();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Each page is a bare ImageView and that view is itself the page key, so isViewFromObject
	 * compares identity.
	 */
	private class GalleryAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(DetailGalleryActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Maps the page to its row in data; the bounds check covers a list shortened by the
			// caller.
			int index = pictures.get(position);
			if (data != null && index < data.size()) {
				FileItem item = data.get(index);
				// Glide reads the EXIF orientation of the file itself.
				Glide.with(DetailGalleryActivity.this)
						.load(new File(item.getAbsolutePath()))
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.fitCenter()
						.error(R.drawable.fileview_image_ic)
						.into(imageView);
			}
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			// Cancels any pending Glide load for the view before it leaves the pager, so a late
			// result is not drawn into a detached view.
			Glide.clear(view);
			container.removeView(view);
		}
	}
}
