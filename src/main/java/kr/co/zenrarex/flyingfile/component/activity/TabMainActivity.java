/*
 * Runs the main screen, which swaps one of two fragments into LinearLayout_Contents: the
 * PC-transfer fragment for mode 1 and the file-ID fragment for mode 3. The current mode lives in
 * the shared static FlyingFileApplication.MAIN_TAB_CURRENT_MODE. Launch and new intents pass
 * through showScheme and checkShareShare, so a VIEW link yields a file_id code and a SEND share
 * yields an FFFile list. Both end in setFragment or in direct calls on the file-ID fragment, after
 * checks on whether the explorer, the fragment or the bound BackgroundService is transferring; if
 * one is, the user gets a toast or a browser download instead. Resume checks permissions,
 * registers the two receivers that pause releases, and starts a version check when idle. Storage
 * mount events arrive through the StorageListener callback and refresh whichever list is showing.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kr.co.zenrarex.flyingfile.FlyingFileApplication;
import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.SideMenuFragmentActivity;
import kr.co.zenrarex.flyingfile.common.StorageListener;
import kr.co.zenrarex.flyingfile.common.dialog.DialogOneButton;
import kr.co.zenrarex.flyingfile.common.dialog.FakeDialogFLAG5DialogListener;
import kr.co.zenrarex.flyingfile.common.dialog.SdCardGuidActivity;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.NetworkChangeReceiver;
import kr.co.zenrarex.flyingfile.component.broadcastreceiver.StorageReceiver;
import kr.co.zenrarex.flyingfile.component.dialog.FileProgressDialog;
import kr.co.zenrarex.flyingfile.component.fragment.FileIDFragment;
import kr.co.zenrarex.flyingfile.component.fragment.WithAgentFragment;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.FileTransferMonitor;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.domain.FFFile;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.PackageUtil;
import kr.co.zenrarex.flyingfile.util.ProcessExitUtil;
import kr.co.zenrarex.flyingfile.util.WifiDirectFileExplorerActivityUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirectSocket;
import kr.co.zenrarex.storage.Constants;
import kr.co.zenrarex.util.AutoSendingUtil;
import kr.co.zenrarex.util.DeviceUtill;
import kr.co.zenrarex.util.PermissionUtil;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.version.VersionCheckManager;
import kr.co.zenrarex.webserverfileshare.FileStorageTransfer;

/**
 * Handles clicks for every tab and header button, and is the storage listener that StorageReceiver
 * calls through its static field.
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public class TabMainActivity extends SideMenuFragmentActivity implements View.OnClickListener, StorageListener {

	// Created once in onCreate and reused by every setFragment call, so selecting a tab again
	// replaces the content with the same fragment instance.
	private WithAgentFragment fragmentWithPC;
	// The PC-update receiver, the share and scheme paths and onUpdateMounted all call this
	// directly, so onCreate builds it before it reads the intent.
	private FileIDFragment fileIDFragment;
	// Bundle keys that onRestoreInstanceState reads to restore the two pause flags below.
	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	// These defaults match the fallbacks in onRestoreInstanceState: false for scroll and true for
	// fling.
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;
	// Holds TAB_WITH_PC or TAB_WITH_SERVER; after login, onActivityResult uses it to decide
	// whether to open the PC tab again.
	private int nSelectedTab = 0;


	// Chooses in onCreate whether the configuration button or the back button is shown; onClick
	// opens the side menu for either one.
	private boolean isRunConf = false;

	ImageButton ib_Conf;

	ImageButton ib_Exit;

	ImageButton ib_Back; 

	ViewFlipper vf_Contents;

	ImageButton tab_FileView;
	ImageButton tab_Option;
	ImageButton tab_Cloud;


	// Only the mount branch of onUpdateMounted assigns this field; the unmount branch declares its
	// own local of the same name.
	private FlyingFileApplication app = null;

	// Hidden right after it is looked up in onCreate.
	private LinearLayout ll_Conf = null;


	// Reads back the scroll and fling flags, using the fields' starting values when a key is
	// absent.
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		pauseOnScroll = state.getBoolean(STATE_PAUSE_ON_SCROLL, false);
		pauseOnFling = state.getBoolean(STATE_PAUSE_ON_FLING, true);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_tab_main2);
		super.onCreate(savedInstanceState);

		// onUpdateMounted shows its dialog right away only while this is true; onBackPressed and
		// onDestroy clear it.
		isForeground = true;

		// On the first run only, the flag is cleared and AutoSendingUtil removes everything under
		// the external cache path; this step is skipped when that directory is unavailable.
		if(SharedPreferenceUtil.getInstance().isFirstLogin(this)) {

			SharedPreferenceUtil.getInstance().setFirstLogin(this, false);

			if (DeviceUtill.getExternalCacheDir(this) != null) {
				AutoSendingUtil.getInstance().removeAll(DeviceUtill.getExternalCacheDir(this).getAbsolutePath());
			}
		}

		/**로그인 상단 LinearLayout 설정*/
		ib_Conf = (ImageButton)findViewById(R.id.ImageButton_Conf);
		ib_Exit = (ImageButton)findViewById(R.id.ImageButton_Exit);

		ib_Back = (ImageButton)findViewById(R.id.ImageButton_Back);

		ib_Back = (ImageButton)findViewById(R.id.ImageButton_Back);

		// Both header buttons go to onClick, where Conf and Back open the side menu and Exit asks
		// whether to quit.
		ib_Conf.setOnClickListener(this);
		ib_Exit.setOnClickListener(this);

		ib_Back.setOnClickListener(this);

		findViewById(R.id.ImageButton_question).setOnClickListener(this);
		findViewById(R.id.ImageButton_home).setOnClickListener(this);

		vf_Contents = (ViewFlipper)findViewById(R.id.ViewFlipper_Contents);

		tab_FileView = (ImageButton)findViewById(R.id.Tab_FileView);
		tab_Option = (ImageButton)findViewById(R.id.Tab_Option);
		tab_Cloud = (ImageButton)findViewById(R.id.Tab_Cloud);

		// All tabs start enabled; setFragment later disables the tab whose fragment is shown, so
		// it cannot be clicked again.
		tab_FileView.setOnClickListener(this);
		tab_Option.setOnClickListener(this);
		tab_Cloud.setOnClickListener(this);

		tab_FileView.setEnabled(true);
		tab_Option.setEnabled(true);
		tab_Cloud.setEnabled(true);


		// Both fragments must exist before the intent is examined, because showScheme and
		// setFragment below use them.
		fragmentWithPC = new WithAgentFragment();
		fileIDFragment = new FileIDFragment();


		// A VIEW link whose invite parameter is ok closes the activity at once, before instance
		// and the storage listener are set at the end of this method.
		if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();


			if (uri != null) {
				String strParam = uri.getQueryParameter("invite");
				if (strParam != null && strParam.equals("ok")) {
					finish();
					return;
				}
			}
		}

		// With bOnCreate true, showScheme only sets mode 3 and returns; the share list is built
		// further down instead.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())
				|| Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
			showScheme(getIntent(), true);
		}

		String strCode = null;
		// For a VIEW link the file_id query parameter becomes the code handed to the file-ID
		// fragment; for example, a link ending ?file_id=ABC gives strCode ABC.
		if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 3;

			Uri uri = getIntent().getData();
			strCode = uri.getQueryParameter("file_id");
		}

		// For an EXTRA_TEXT share this writes the shared text to a new Text file.
		ArrayList<FFFile> fileListAll = checkShareShare(getIntent());

		// Modes 1 and 3 load a fragment; any other non-negative mode, such as 0, only re-enables
		// the tabs inside setFragment.
		if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE >= 0 ){
			setFragment(FlyingFileApplication.MAIN_TAB_CURRENT_MODE, strCode, fileListAll);
		}

		ll_Conf = (LinearLayout)findViewById(R.id.LinearLayout_Conf);
		ll_Conf.setVisibility(View.GONE);
		if (isRunConf) {
			ib_Conf.setVisibility(View.GONE);
			ib_Back.setVisibility(View.VISIBLE);
		} else {
			ib_Conf.setVisibility(View.VISIBLE);
			ib_Back.setVisibility(View.GONE);
		}


		// Published only after setup is finished; onDestroy clears both references.
		instance = this;

		StorageReceiver.storageListener = instance;
	}
	// There is a single static slot, so a second instance overwrites the first.
	public static TabMainActivity instance;
	// Stays true from onCreate until back is pressed or the activity is destroyed; pausing does
	// not change it.
	public static boolean isForeground;


	// Writes strData into a temp folder under the external cache, in a file named Text plus a
	// yyyy-MM-dd HH:mm:ss timestamp and .txt; returns null if writing fails.
	private File createTextFile(String strData) {


		File fullPath = new File(getExternalCacheDir().getAbsolutePath(), "/temp");
		if (!fullPath.exists()) {
			fullPath.mkdirs();
		} else {
			// Earlier Text files are deleted first, so text from earlier shares does not pile up
			// in the folder.
			for (File file : fullPath.listFiles()) {
				if (file.getName().startsWith("Text")) {
					file.delete();
				}
			}
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String strDate = format.format(Long.valueOf(System.currentTimeMillis()));

		File textFile = new File(fullPath, "/Text " + strDate + ".txt");
		BufferedWriter buf = null;
		try {
			// The writer opens in append mode; because older Text files were just removed, a new
			// name normally starts empty.
			buf = new BufferedWriter(new FileWriter(textFile, true));
			buf.append(strData); // 화일에 내용 삽입
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// deleteOnExit runs on both success and failure and marks the file for removal when
			// the VM ends; the close in finally repeats the one in try.
			textFile.deleteOnExit();
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return textFile;

	}

	// The null check stops repeated resumes from registering twice; unregisterReceiver sets the
	// field to null in onPause, so the next resume registers again.
	private void registerReceiver() {
		if (mReceiver != null) {
			return;
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(FlyingFileApplication.BROADCAST_PCDOWN); //Pc에서 업데이트

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// An update from the PC side refreshes both the upload list and the download list
				// of the file-ID fragment.
				if (intent.getAction().equals(FlyingFileApplication.BROADCAST_PCDOWN)) { //Pc에서 업데이트
					if (fileIDFragment != null) {
						fileIDFragment.refreshUploadFragment();
						fileIDFragment.refreshDownloadFragment();
					}
				}
			}

		};
		registerReceiver(mReceiver, filter);


	}


	// Has no null guard and builds a new receiver on every call; onResume calls it once per
	// resume, and onPause releases it.
	private void initNetworkBroasdcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.net.conn.CONNECTED");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.wifi.p2p.STATE_CHANGED");

		mNetworkReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Hands all four actions to NetworkChangeReceiver, passing this anonymous receiver
				// along with the context and the intent.
				NetworkChangeReceiver.action(this, context, intent);
			}

		};
		registerReceiver(mNetworkReceiver, filter);
	}



	// Each receiver is unregistered only if present and is then set to null, so a second call does
	// nothing.
	private void unregisterReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mNetworkReceiver != null) {
			unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
	}

	// Both receivers exist only between onResume and onPause.
	BroadcastReceiver mReceiver;
	BroadcastReceiver mNetworkReceiver;

	// For a new VIEW intent, this takes the file_id key and opens the web download if any transfer
	// is running; otherwise it clears the activities stacked in StartActivity and hands the key to
	// the file-ID fragment. Any SEND payload then goes to goShare, while a VIEW intent yields an
	// empty list there, so nothing more happens.
	private void showScheme(Intent intent, boolean bOnCreate) {
		intent.getType();

		final ArrayList<FFFile> fileListAll;
		if (bOnCreate) {
			FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 3;
			return;
		} else {
			if (!bOnCreate && Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();
				final String fileKey = uri.getQueryParameter("file_id");



				// When the explorer is sending, this activity is finished and the key opens in the
				// browser.
				if(WifiDirectFileExplorerActivity.isFileSendRunning) {
					finish();

					goWebDownload(fileKey);
					return;



				} else if(FileIDFragment.isTransfer) {
					goWebDownload(fileKey);
					return;
				} else if(Common.getInstance().isRunningService(getBaseContext(), BackgroundService.class.getName())) {
					// The service is bound only to ask whether it is transferring; the callback
					// makes the decision and then unbinds under the same name it bound with.
					BackgroundService.bindService(getBaseContext(), TabMainActivity.class.getName(), new BackgroundServiceConnection() {
						@Override
						public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
							if(binder.getService().isFileTransferring()) {
								goWebDownload(fileKey);
							} else {
								if (StartActivity.actList != null) {
									// The loop starts at size() - 2, so every entry except the
									// last is finished and removed; counting down keeps the
									// indexes valid while entries are removed.
									for (int i = StartActivity.actList.size() - 1 - 1; i >= 0; i--) {
										StartActivity.actList.get(i).finish();
										StartActivity.actList.remove(i);
									}
								}


								// If the file-ID tab is not showing, the key goes in as fragment
								// arguments through setFragment; otherwise the shown fragment
								// receives it directly.
								if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE != 3) {
									nSelectedTab = TAB_WITH_SERVER;



									FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 3;

									setFragment(FlyingFileApplication.MAIN_TAB_CURRENT_MODE, fileKey, null);
								} else {
									fileIDFragment.showScheme(fileKey, false);
								}
							}

							BackgroundService.unBindService(getBaseContext(), TabMainActivity.class.getName(), this);
						}
					});
				} else {

					// The same cleanup as in the service callback, run at once when no service is
					// running.
					if (StartActivity.actList != null) {
						for (int i = StartActivity.actList.size() - 1 - 1; i >= 0; i--) {
							StartActivity.actList.get(i).finish();
							StartActivity.actList.remove(i);
						}
					}

					// functionFileIDTab rebuilds the fragment before showScheme is called on it.
					if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE != 3) {
						functionFileIDTab();
					}

					fileIDFragment.showScheme(fileKey, false);


				}

			}
		}

		// Reached after the VIEW branches that do not return, and for new SEND or SEND_MULTIPLE
		// intents.
		fileListAll = checkShareShare(intent);
		if (fileListAll != null && fileListAll.size() > 0) {
			goShare(fileListAll, false);
		}
	}

	// Never returns null. A null intent, a missing type or any other action gives an empty list. A
	// file: URI becomes a path-based FFFile, and any other scheme goes to FFFile(this, uri).
	private ArrayList<FFFile> checkShareShare(final Intent intent) {
		ArrayList<FFFile> fileListAll = new ArrayList<FFFile>();
		if (intent == null) {
			return fileListAll;
		}

		Uri uri = null;
		if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null) {


			// EXTRA_STREAM comes first; the text extra is used only when no stream URI is
			// attached.
			uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null) {

				String strSchem = intent.getStringExtra(Intent.EXTRA_TEXT);

				if (strSchem != null) {
					File files = createTextFile(strSchem);
					if (files != null) {
						FFFile file = new FFFile(files.getName(), files.getAbsolutePath(), files.length());
						fileListAll.add(file);
					}
				}


			} else {

				if (uri.getScheme().equals("file")) {

					File file = new File(uri.getPath());
					// File URIs that resolve inside this app's data directory are dropped from the
					// list.
					if (!isInsideAppDataDir(file)) {
						FFFile ffFile = new FFFile(file.getName(), file.getAbsolutePath(), file.length());
						fileListAll.add(ffFile);
					}

				} else {

					fileListAll.add(new FFFile(this, uri));
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && intent.getType() != null) {


			ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (fileUris != null) {


				// A new list replaces the empty one; if no stream list is attached, the result
				// stays empty.
				fileListAll = new ArrayList<FFFile>();

				for (Uri fileuri : fileUris) {

					if (fileuri.getScheme().equals("file")) {

						File file = new File(fileuri.getPath());
						if (!isInsideAppDataDir(file)) {
							FFFile ffFile = new FFFile(file.getName(), file.getAbsolutePath(), file.length());
							fileListAll.add(ffFile);
						}

					} else {

						fileListAll.add(new FFFile(this, fileuri));
					}
				}
			}
		}

		return fileListAll;
	}

	// Compares canonical paths, which resolve symlinks and .. segments. With dataDir
	// /data/data/app, the file /data/data/app/files/a gives true, while /data/data/app2/a gives
	// false because a separator is added before the prefix test. A canonicalization error counts
	// as inside, so that file is skipped.
	private boolean isInsideAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}


	// A null or empty list does nothing. While a transfer is running, only a file_sending toast
	// appears. bOnCreate reaches showShare only on the path with no running service.
	private void goShare(final ArrayList<FFFile> fileListAll, final boolean bOnCreate) {
		if (fileListAll == null || fileListAll.size() == 0) {
			return;
		}

		// In the explorer case, this activity is also finished.
		if(WifiDirectFileExplorerActivity.isFileSendRunning) {
			finish();
			Toast.makeText(getBaseContext(), R.string.file_sending, Toast.LENGTH_SHORT).show();
			return;


		} else if(FileIDFragment.isTransfer) {
			Toast.makeText(getBaseContext(), R.string.file_sending, Toast.LENGTH_SHORT).show();
			return;
		} else if(Common.getInstance().isRunningService(getBaseContext(), BackgroundService.class.getName())) {
			BackgroundService.bindService(getBaseContext(), TabMainActivity.class.getName(), new BackgroundServiceConnection() {
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
					if(binder.getService().isFileTransferring()) {
						Toast.makeText(getBaseContext(), R.string.file_sending, Toast.LENGTH_SHORT).show();
					} else {
						if (StartActivity.actList != null) {
							for (int i = StartActivity.actList.size() - 1 - 1; i >= 0; i--) {
								StartActivity.actList.get(i).finish();
								StartActivity.actList.remove(i);
							}
						}


						// If the file-ID tab is not showing, the list goes in as fragment
						// arguments; in mode 3 the visible fragment receives it through showShare.
						if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE != 3) {
							nSelectedTab = TAB_WITH_SERVER;



							FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 3;

							setFragment(FlyingFileApplication.MAIN_TAB_CURRENT_MODE, null, fileListAll);
						} else {
							fileIDFragment.showShare(fileListAll, false);
						}
					}

					BackgroundService.unBindService(getBaseContext(), TabMainActivity.class.getName(), this);
				}
			});
		} else {
			if (StartActivity.actList != null) {
				for (int i = StartActivity.actList.size() - 1 - 1; i >= 0; i--) {
					StartActivity.actList.get(i).finish();
					StartActivity.actList.remove(i);
				}
			}

			if (FlyingFileApplication.MAIN_TAB_CURRENT_MODE != 3) {
				functionFileIDTab();
			}

			fileIDFragment.showShare(fileListAll, bOnCreate);
		}
	}

	// Builds a link from the base address returned by changeJpURL, the web_download_link2 string
	// and the key, then opens it with a VIEW intent marked browsable.
	private void goWebDownload(final String fileKey) {
		String strURL = Common.getInstance().changeJpURL("https://www.sendbox.example/");
		String SendURL = strURL + getBaseContext().getString(R.string.web_download_link2) + fileKey;
		Intent linkIntent = new Intent(Intent.ACTION_VIEW);
		linkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		linkIntent.addCategory(Intent.CATEGORY_DEFAULT);
		linkIntent.setData(Uri.parse(SendURL));
		startActivity(linkIntent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// An invite=ok link is ignored; any other intent that has an action goes to showScheme in
		// its non-launch mode.
		super.onNewIntent(intent);
		//정상적인 실행 --> ok일 경우는 아무것도 안함
		if (intent != null) {
			Uri uri = intent.getData();


			if (uri != null) {
				String strParam = uri.getQueryParameter("invite");
				if (strParam != null && strParam.equals("ok")) {
					return;
				}
			}
		}

		if(intent != null && intent.getAction() != null) {
			showScheme(intent, false);
		}
	}

	// Shows the fragment for the given mode and disables that mode's tab; mode 3 also receives the
	// logout flag, the code and the file list as arguments. A code or a non-empty list first
	// finishes every entry in StartActivity.actList, including the last one, unlike the loops in
	// showScheme and goShare.
	public void setFragment(final int mode, String strCode, ArrayList<FFFile> fileList) {

		if(StartActivity.actList != null && (strCode != null || (fileList != null && fileList.size() > 0))) {
			for(int i = StartActivity.actList.size() - 1; i >= 0; i--) {
				StartActivity.actList.get(i).finish();
				StartActivity.actList.remove(i);
			}
		}

		// All tabs are re-enabled first, so only the new mode's button ends up disabled.
		tab_FileView.setEnabled(true);
		tab_Option.setEnabled(true);
		tab_Cloud.setEnabled(true);


		switch (mode) {
		case 1:
			tab_FileView.setEnabled(false);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.LinearLayout_Contents, fragmentWithPC);
			// commitAllowingStateLoss lets the swap go through even after the state has been
			// saved, for example when this runs from a service callback.
			ft.commitAllowingStateLoss();

			break;


		case 3:
			tab_Cloud.setEnabled(false);

			Bundle bundle = new Bundle();
			// logout is read from getIntent(), which is the intent that started the activity,
			// since onNewIntent does not replace it.
			bundle.putBoolean("logout", getIntent().getBooleanExtra("logout", false));
			bundle.putString("file_id", strCode);

			// An empty list is left out, so the fragment finds no file_list key rather than an
			// empty one.
			if(fileList != null && fileList.size() > 0) {
				bundle.putParcelableArrayList("file_list", fileList);
			}
			fileIDFragment.setArguments(bundle);

			FragmentTransaction fileTransaction = getSupportFragmentManager().beginTransaction();
			fileTransaction.replace(R.id.LinearLayout_Contents, fileIDFragment);
			fileTransaction.commitAllowingStateLoss();
			break;

		}
	}

	@Override
	public void onBackPressed() {
		if (isShowSideMenu()) {
			closeSideMenu();
		} else {
			super.onBackPressed();


			isForeground = false;

			Intent intent = new Intent(this, StartActivity.class);
			intent.putExtra("isFirst", false);
			startActivity(intent);
		}
	}

	// Values for nSelectedTab; the request code marks the result returned by the login screen.
	public static final int TAB_WITH_PC	= 10;
	public static final int TAB_WITH_ANDROID = 20;
	public static final int TAB_WITH_SERVER = 30;
	public static final int ACTIVITY_REQUESTCODE_LOGIN = 1212;

	@Override
	public void onClick(View v) {

		// Both dialog flags are reset on every click, before the target is handled.
		FlyingFileApplication.MAIN_TAB_DIALOG_FILEVIEW		= false;
		FlyingFileApplication.MAIN_TAB_DIALOG_SITE			= false;

		switch (v.getId()) {

		case R.id.Tab_FileView: { //PC와 무선파일전송
			functionWithPCTab();
			break;
		}

		case R.id.Tab_Cloud: {		//원격보안파일
			functionFileIDTab();
			break;
		}


		// Back and Conf do the same thing.
		case R.id.ImageButton_Back:
		case R.id.ImageButton_Conf:
			showSideMenu();
			break;
		case R.id.ImageButton_Exit:
			functionExitMenuDialog();
			break;
		case R.id.ImageButton_home:


			// Home reuses the back logic, so an open side menu is closed instead of leaving the
			// screen.
			onBackPressed();
			break;

		case R.id.ImageButton_question:
			// The locale's language code is added to the help link; for example, ko gives
			// ?lang=ko.
			String language = getResources().getConfiguration().locale.getLanguage();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sendbox.example/movie1?lang=" + language));
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		isForeground = false;

		instance = null;
		// The listener is cleared only if it still points here, so a newer activity that replaced
		// it keeps receiving mount events.
		if (StorageReceiver.storageListener == this) {
			StorageReceiver.storageListener = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Receivers are released before the superclass pause and registered again in onResume.
		unregisterReceiver();



		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {

		// A result of 0 runs beforeResume, 1 and 3 request storage and location permission, and
		// any other value logs out; the receivers are registered in every case.
		int nRequestPermission = checkPermission();

		if (nRequestPermission == 0) {
			beforeResume();

		} else if(nRequestPermission == 1){

			requestStoragePermission();

		} else if(nRequestPermission == 3) {

			requestLocation();
		} else {

			ProcessExitUtil.getInstance().processLogout(this, 0);
		}

		initNetworkBroasdcast();

		registerReceiver();





		super.onResume();
	}

	// Catches up on work deferred while the screen was away, warns about USB-shared storage,
	// returns to an ongoing Wi-Fi Direct session, and starts the version check.
	private void beforeResume() {


		// onUpdateMounted sets this flag when it reset the received path while the screen was not
		// in the foreground; the dialog it held back is shown here and the flag is cleared.
		if(SharedPreferenceUtil.getInstance().getDefaultPathChange(this)) {

			SharedPreferenceUtil.getInstance().getMobileDefaultUri(this);
			SharedPreferenceUtil.getInstance().setDefaultPathChange(this, false);

			DialogOneButtonUtil.getInstance().showReceivedPathForceChange(this, ((FlyingFileApplication)getApplicationContext()).getDefaultStorage(), null, null);
		}


		// MEDIA_SHARED means the storage is shared over USB; dlg_OneBtn stops a second warning
		// from stacking on one that is still showing.
		if(Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
			if (dlg_OneBtn == null || !dlg_OneBtn.isShowing()) {

				dlg_OneBtn = DialogOneButtonUtil.getInstance().showUseUSBStorage(this, null, null);
			}
		}

		switch (FlyingFileApplication.MAIN_TAB_CURRENT_MODE) {

		case 0:
			FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 0;
			break;

		case 1:

			if (FileProgressDialog.instance == null) {
				FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 1;
			}

			break;
		}

		// An ongoing Wi-Fi Direct connection sends the user back to the explorer through
		// WifiDirectFileExplorerActivityUtil.
		if (WifiDirectSocket.getInstance().isConnecting()) {

			WifiDirectFileExplorerActivityUtil.run(this);
		}

		if (isShowingUpdatedialog == false) {


			isShowingUpdatedialog = true;
		}



		// The version check runs only when neither the service nor FileStorageTransfer is moving
		// files; after its update dialog closes, the store page chosen by isOneStore opens and the
		// app exits.
		BackgroundService.isFileTransferring(this, TabMainActivity.class, new FileTransferMonitor() {
			@Override
			public void onFileTransferring(boolean isTransferring) {

				if(!isTransferring && !FileStorageTransfer.getInstance().isUseFileTransfer()) {
					VersionCheckManager.getInstance().startVersionCheck(TabMainActivity.this, new FakeDialogFLAG5DialogListener() {

						@Override
						public void onUpdateDialogDismiss() {

							if(FlyingFileApplication.isOneStore) {
								PackageUtil.getInstance().showOneStoreThisPackage(TabMainActivity.this, 1);
							} else {
								PackageUtil.getInstance().showGooglePlayThisPackage(TabMainActivity.this);
							}

							functionExit(true);

						}
					});
				}

			}
		});


	}


	// Holds the USB storage dialog so beforeResume can tell whether it is still showing.
	private DialogOneButton dlg_OneBtn = null;
	private boolean isShowingUpdatedialog = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {




		switch (requestCode) {
		case 20:
		{
			switch (resultCode) {
			case RESULT_OK:


				break;
			}
			break;
		}

		case 30: {
			switch (resultCode) {
			case RESULT_OK:


				break;
			}
			break;
		}

		// After a successful login, if the PC tab was the one requested, clicking it again re-runs
		// functionWithPCTab, which checks the service again.
		case ACTIVITY_REQUESTCODE_LOGIN: 
		{  

			if (resultCode == RESULT_OK) { ///성공
				if (nSelectedTab == TAB_WITH_PC) {
					tab_FileView.performClick();
				}


			}
			break;
		}

		//**********************************************************************************************************

		case 78:	// 외부 저장소 경로 설정

			// The picked URI is stored as a string as the mobile default location.
			if(resultCode == RESULT_OK) {

				Uri uri = data.getData();

				SharedPreferenceUtil.getInstance().setMobileDefaultUri(this, uri.toString());




			} else if(resultCode == RESULT_CANCELED) {
				// A cancel within 100 ms after Constants.external_activeTime opens the SD card
				// guide with request code 779; for example, a stamp of 5000 with a cancel at 5060
				// opens it, while a cancel at 5200 does not.
				if(Constants.external_activeTime + 100 > System.currentTimeMillis()) {
					Intent intent = new Intent(this, SdCardGuidActivity.class);
					intent.putExtra("path", SharedPreferenceUtil.getInstance().getExternalPath(this));
					startActivityForResult(intent, 779);

				}
			}
			break;


		case 42:



			switch(resultCode) {
			case RESULT_OK:
				data.getDataString();
				break;

			case RESULT_CANCELED:

				break;

			}


			break;



		//**********************************************************************************************************


		default:

			break;
		}




		super.onActivityResult(requestCode, resultCode, data);
	}




	// When storage is removed, a missing received-storage path is reset to the default, a
	// connected PC session is told about it, and the user is notified now or on the next resume.
	// In every case the current browsing path in the visible fragment is refreshed or reset.
	@Override
	public void onUpdateMounted(Intent intent, boolean mount) {

		if(mount == false) {
			// This local hides the app field; the mount branch below assigns the field instead.
			FlyingFileApplication app = (FlyingFileApplication)getApplicationContext();
			String path = app.getReceivedStorage(this);
			if(!PermissionUtil.getInstance().isExistPath(path)) { //설정 폴더 변경안하고 SD카드 추출 시.. 현재 설정 폴더를 기본 폴더로 바꿈.

				app.setReceivedStorage(this, app.getDefaultStorage());

				// The bound service is asked for its session, and only a connected session is sent
				// the new path.
				BackgroundService.bindService(this, TabMainActivity.class.getName(), new BackgroundServiceConnection() {
					@Override
					public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
						final BackgroundService back = binder.getService();
						final BackgroundServiceSessionInfoDomain info = back.getSessionInformation();
						if (info != null && info.isConnect()) {
							// Building and sending the UDP message runs on a new thread instead of
							// the callback thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									char sequence = back.getSequence();
									String email = back.getSessionInformation().getEmail();

									// The message carries the session parameters, a sequence from
									// the service, the account email and the new default path.
									DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildMobileReceivedPath(info.getMessageParam(), sequence, email, app.getDefaultStorage(), back);

									UDPMessageRequestFactory.getInstance().callSendJob(back, packet, sequence, new UDPMessageRequestFactory.MessageSendJobCallback() {
										@Override
										public void onSuccess(char sequence) {

										}

										@Override
										public void onFailed(char scrNo) {
											// A failed send makes the service reconnect; a
											// successful one needs no action.
											back.reConnect();
										}
									});
								}
							}).start();
						}

						BackgroundService.unBindService(TabMainActivity.this, StorageReceiver.class.getName(), this);
					}
				});

				// While in the background, the dialog is deferred to beforeResume through the
				// path-change flag.
				if(!isForeground) {
					SharedPreferenceUtil.getInstance().setDefaultPathChange(this, true);
				} else {
					if(app != null) {
						DialogOneButtonUtil.getInstance().showReceivedPathForceChange(this, app.getDefaultStorage(), null, null);
					}
				}
			}

			String path2 = app.getStrCurrentMobilePath();
			// At a root directory the path is kept and only the visible list reloads: the upload
			// or download tab in mode 3, or the mobile tab (state 3) in mode 1.
			if(app.isRootDirectory(path2)) {
				if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE == 3) {
					if(fileIDFragment.getnSelectedTab() == 0) {
						fileIDFragment.refreshUploadFragment();
					} else if(fileIDFragment.getnSelectedTab() == 1) {
						fileIDFragment.setRefreshTabOnDownloadFragment(null);
					}
				} else if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE == 1){
					if(fragmentWithPC.getTabState() == 3) {
						fragmentWithPC.refreshMobileTabFragment(path2);
					}
				}

			} else {
				// A non-root path that no longer exists falls back to the default storage; in mode
				// 1 the mobile tab is pointed at the received storage path.
				if(!PermissionUtil.getInstance().isExistPath(path2)) {
					app.setStrCurrentMobilePath(app.getDefaultStorage());

					if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE == 3) {
						if(fileIDFragment.getnSelectedTab() == 0) {
							fileIDFragment.refreshUploadFragment();
						} else if(fileIDFragment.getnSelectedTab() == 1) {
							fileIDFragment.setRefreshTabOnDownloadFragment(null);
						}
					} else if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE == 1){
						if(fragmentWithPC.getTabState() == 3) {
							fragmentWithPC.setPathMobileTabFragment(app.getReceivedStorage(this));
						}
					}
				}
			}
		} else {
			// When storage is mounted, only root-level views refresh; deeper paths are left as
			// they are.
			app = (FlyingFileApplication)getApplicationContext();
			String path2 = app.getStrCurrentMobilePath();
			if(app.isRootDirectory(path2)) {
				if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE == 3) {
					if(fileIDFragment.getnSelectedTab() == 0) {
						fileIDFragment.refreshUploadFragment();
					} else if(fileIDFragment.getnSelectedTab() == 1) {
						fileIDFragment.setRefreshTabOnDownloadFragment(null);
					}
				} else if(FlyingFileApplication.MAIN_TAB_CURRENT_MODE == 1){
					if(fragmentWithPC.getTabState() == 3) {
						fragmentWithPC.refreshMobileTabFragment(path2);
					}
				}
			}
		}

	}






	@Override
	public void onClickConfiguration() {
		// Opens ConfActivity before the superclass handling runs.
		Intent intent = new Intent(TabMainActivity.this, ConfActivity.class);
		startActivity(intent);
		super.onClickConfiguration();
	}


	// The PC tab needs the background service. Without it, the login screen opens for a result and
	// carries the launch intent's logout flag. With it, the PC fragment loads unless mode 1 is
	// already active.
	private void functionWithPCTab() {

		nSelectedTab = TAB_WITH_PC;
		if (!Common.getInstance().isRunningService(this, BackgroundService.class.getName())) {

			Intent intent = new Intent(this, NewLoginActivity.class);

			intent.putExtra("logout", getIntent().getBooleanExtra("logout", false));
			startActivityForResult(intent, ACTIVITY_REQUESTCODE_LOGIN);
		} else {
			if (FlyingFileApplication.MAIN_TAB_CURRENT_MODE != 1) {
				FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 1;
				setFragment(FlyingFileApplication.MAIN_TAB_CURRENT_MODE, null, null);
			}

		}
	}

	// Always sets mode 3 and reloads the file-ID fragment with no code or files, even when that
	// fragment is already shown.
	private void functionFileIDTab() {

		nSelectedTab = TAB_WITH_SERVER;
		FlyingFileApplication.MAIN_TAB_CURRENT_MODE = 3;
		setFragment(FlyingFileApplication.MAIN_TAB_CURRENT_MODE, null, null);
	}



}
