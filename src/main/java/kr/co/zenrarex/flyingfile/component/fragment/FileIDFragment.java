package kr.co.zenrarex.flyingfile.component.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import kr.co.zenrarex.flyingfile.BaseFlyingFileFragment;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.adapter.FileIDFragmentAdapter;
import kr.co.zenrarex.flyingfile.domain.FFFile;
import kr.co.zenrarex.flyingfile.util.Log;

/**
 * The "File ID" main tab of TabMainActivity: a "Send" tab (FileIDUploadFragment) and a "Receive"
 * tab (FileIDDownloadFragment) over a pager. A file id handed in (argument "file_id", or
 * showScheme) opens the Receive tab and looks the id up; files shared into the app (argument
 * "file_list", or showShare) open the Send tab and start sending them.
 * <p>
 * Tab numbers (getnSelectedTab) are TAB_SEND = 0 and TAB_RECEIVE = 1; the pager keeps
 * FileIDFragmentAdapter's order (page 0 receive, page 1 send).
 */
public class FileIDFragment extends BaseFlyingFileFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * True while a file-id transfer (send or receive) is running; other screens and the push
	 * handler refuse new transfers meanwhile.
	 */
	public static boolean isTransfer = false;

	public static final int TAB_SEND = 0;
	public static final int TAB_RECEIVE = 1;

	private static final int PAGE_RECEIVE = 0;
	private static final int PAGE_SEND = 1;

	private FileIDDownloadFragment fragmentDownload;
	private FileIDUploadFragment fragmentUpload;
	private FileIDFragmentAdapter adapter;
	private ViewPager vp_Contents;
	private Button btn_TabSend;
	private Button btn_TabReceive;

	private int nSelectedTab = TAB_SEND;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_fileid, container, false);

		btn_TabSend = (Button) v.findViewById(R.id.Button_FileIDTab_Send);
		btn_TabReceive = (Button) v.findViewById(R.id.Button_FileIDTab_Receive);
		vp_Contents = (ViewPager) v.findViewById(R.id.ViewPager_FileID);

		fragmentDownload = new FileIDDownloadFragment();
		fragmentUpload = new FileIDUploadFragment();

		// A file id or a shared file list given by TabMainActivity goes to the page that handles
		// it, and that page is shown first. The keys are removed so that a recreated view does
		// not repeat the work.
		Bundle args = getArguments();
		if (args != null) {
			String fileId = args.getString("file_id");
			if (fileId != null) {
				Bundle b = new Bundle();
				b.putString("file_id", fileId);
				fragmentDownload.setArguments(b);
				nSelectedTab = TAB_RECEIVE;
			}
			args.remove("file_id");

			ArrayList<FFFile> fileList = args.getParcelableArrayList("file_list");
			if (fileList != null && fileList.size() > 0) {
				Bundle b = new Bundle();
				b.putParcelableArrayList("file_list", fileList);
				fragmentUpload.setArguments(b);
				nSelectedTab = TAB_SEND;
			}
			args.remove("file_list");
		}

		adapter = new FileIDFragmentAdapter(getChildFragmentManager());
		adapter.setFragmentDownload(fragmentDownload);
		adapter.setFragmentUpload(fragmentUpload);
		vp_Contents.setAdapter(adapter);
		vp_Contents.addOnPageChangeListener(this);
		vp_Contents.setCurrentItem(pageOf(nSelectedTab), false);
		// The first page is selected before the pager has made its pages: load it once they are laid out.
		vp_Contents.post(new Runnable() { public void run() { onPageSelected(vp_Contents.getCurrentItem()); } });

		btn_TabSend.setOnClickListener(this);
		btn_TabReceive.setOnClickListener(this);
		showTabState();

		return v;
	}

	@Override
	public void onDestroyView() {
		if (vp_Contents != null) {
			vp_Contents.removeOnPageChangeListener(this);
		}
		super.onDestroyView();
	}

	private static int pageOf(int tab) {
		return tab == TAB_RECEIVE ? PAGE_RECEIVE : PAGE_SEND;
	}

	private static int tabOf(int page) {
		return page == PAGE_RECEIVE ? TAB_RECEIVE : TAB_SEND;
	}

	private void showTabState() {
		if (btn_TabSend == null || btn_TabReceive == null) {
			return;
		}
		btn_TabSend.setSelected(nSelectedTab == TAB_SEND);
		btn_TabReceive.setSelected(nSelectedTab == TAB_RECEIVE);
		btn_TabSend.setTextColor(nSelectedTab == TAB_SEND ? Color.parseColor("#0b87c3") : Color.BLACK);
		btn_TabReceive.setTextColor(nSelectedTab == TAB_RECEIVE ? Color.parseColor("#0b87c3") : Color.BLACK);
	}

	/**
	 * Shows the given tab (TAB_SEND or TAB_RECEIVE).
	 */
	public void selectTab(int tab) {
		nSelectedTab = tab;
		if (vp_Contents != null && vp_Contents.getCurrentItem() != pageOf(tab)) {
			vp_Contents.setCurrentItem(pageOf(tab), true);
		}
		showTabState();
	}

	/**
	 * TAB_SEND (0) or TAB_RECEIVE (1).
	 */
	public int getnSelectedTab() {
		return nSelectedTab;
	}

	@Override
	public void onClick(View v) {
		if (isTransfer) {
			// The tabs stay where they are while a transfer runs.
			return;
		}
		int id = v.getId();
		if (id == R.id.Button_FileIDTab_Send) {
			selectTab(TAB_SEND);
		} else if (id == R.id.Button_FileIDTab_Receive) {
			selectTab(TAB_RECEIVE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		nSelectedTab = tabOf(position);
		showTabState();
		// The page that comes into view reloads its list.
		try {
			if (nSelectedTab == TAB_SEND) {
				if (isReady(fragmentUpload)) fragmentUpload.init();
			} else {
				if (isReady(fragmentDownload)) fragmentDownload.init();
			}
		} catch (Exception e) {
			Log.e("FileIDFragment", "page init failed: " + e);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private static boolean isReady(android.support.v4.app.Fragment f) {
		return f != null && f.isAdded() && f.getView() != null;
	}

	/**
	 * Reloads the Send tab's file list (for example after the storage changed).
	 */
	public void refreshUploadFragment() {
		try {
			if (isReady(fragmentUpload)) {
				fragmentUpload.refresh();
			}
		} catch (Exception e) {
			Log.e("FileIDFragment", "upload refresh failed: " + e);
		}
	}

	/**
	 * Reloads the Receive tab's list of received files.
	 */
	public void refreshDownloadFragment() {
		try {
			if (isReady(fragmentDownload)) {
				fragmentDownload.refresh();
			}
		} catch (Exception e) {
			Log.e("FileIDFragment", "download refresh failed: " + e);
		}
	}

	/**
	 * Reloads the Receive tab's list of received files at strPath (null: the receive folder).
	 */
	public void setRefreshTabOnDownloadFragment(String strPath) {
		try {
			if (isReady(fragmentDownload)) {
				fragmentDownload.initReceivedTab(strPath);
			}
		} catch (Exception e) {
			Log.e("FileIDFragment", "download refresh failed: " + e);
		}
	}

	/**
	 * Opens the Receive tab and looks up fileKey (from a link or a push). When the Receive page is
	 * not created yet, the id is handed to it as its "file_id" argument.
	 */
	public void showScheme(String fileKey, boolean bOnCreate) {
		if (fileKey == null) {
			return;
		}
		if (isReady(fragmentDownload)) {
			selectTab(TAB_RECEIVE);
			fragmentDownload.showScheme(fileKey);
		} else {
			arguments().putString("file_id", fileKey);
			nSelectedTab = TAB_RECEIVE;
		}
	}

	/**
	 * Opens the Send tab and starts sending files shared into the app. When the Send page is not
	 * created yet, the list is handed to it as its "file_list" argument.
	 */
	public void showShare(ArrayList<FFFile> fileList, boolean bOnCreate) {
		if (fileList == null || fileList.size() == 0) {
			return;
		}
		if (isReady(fragmentUpload)) {
			selectTab(TAB_SEND);
			fragmentUpload.showShare(fileList);
		} else {
			arguments().putParcelableArrayList("file_list", fileList);
			nSelectedTab = TAB_SEND;
		}
	}

	/** This page's arguments, made when it has none (they can't be set once its state is saved). */
	private Bundle arguments() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			if (!isStateSaved()) {
				setArguments(args);
			}
		}
		return args;
	}
}
