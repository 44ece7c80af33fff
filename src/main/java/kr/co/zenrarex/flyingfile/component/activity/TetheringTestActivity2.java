/*
 * Drives a test screen that toggles Wi-Fi tethering, scans for and joins access points, opens a
 * TCP host or client on port 10203, sends typed text over the shared TetheringSocket, and
 * exercises Google Play in-app billing. onCreate binds the billing service, starts IabHelper setup
 * (which consumes owned purchases and then lists products in a dialog), wires every button to
 * onClick and creates the TetheringManager. The manager and the tasks call back into the listener
 * methods, which keep isTethering and isScanning current so the toggle buttons know whether to
 * start or stop. Purchases launched by Buy come back through onActivityResult under request code
 * 1001.
 */
package kr.co.zenrarex.flyingfile.component.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.tethering.OnScanListener;
import kr.co.zenrarex.flyingfile.tethering.OnTetheringListener;
import kr.co.zenrarex.flyingfile.tethering.TetheringManager;
import kr.co.zenrarex.flyingfile.tethering.TetheringSocket;
import kr.co.zenrarex.flyingfile.tethering.task.TetheringClientTask;
import kr.co.zenrarex.flyingfile.tethering.task.TetheringClientTaskListener;
import kr.co.zenrarex.flyingfile.tethering.task.TetheringClientTaskParams;
import kr.co.zenrarex.flyingfile.tethering.task.TetheringHostTask;
import kr.co.zenrarex.flyingfile.tethering.task.TetheringHostTaskListener;
import kr.co.zenrarex.flyingfile.tethering.task.TetheringHostTaskParams;
import kr.co.zenrarex.util.UnitTransfer;

import org.json.JSONObject;

public class TetheringTestActivity2 extends Activity implements
		View.OnClickListener, OnTetheringListener, OnScanListener,
		TetheringHostTaskListener, TetheringClientTaskListener {

	Button btn_Tethering = null;
	Button btn_Scan = null;
	Button btn_Test = null;
	Button btn_Test2 = null;
	Button btn_Send = null;
	EditText et_Data = null;
	Button btn_Billing = null;

	/**
	 * Only results for request code 1001 with RESULT_OK are examined; when IabHelper does not
	 * claim the result, the purchase data and signature are logged for response code 0, and owned
	 * items of both types are then consumed through AlreadyPurchaseItems, which lets a consumed
	 * item be bought again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData;
				String dataSignature;

				switch (responseCode) {

				case 0:
					purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					Log.d("inappbilling", "purchaseData : " + purchaseData);
					Log.d("inappbilling", "dataSignature : " + dataSignature);
					break;
				}

				AlreadyPurchaseItems();
			}
		}
	}

	/**
	 * Set by mServiceConn once the Play billing service is bound and cleared on disconnect; while
	 * it is null, Buy and AlreadyPurchaseItems raise an exception that their catch blocks only
	 * print.
	 */
	IInAppBillingService appBillingService;
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			appBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			appBillingService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * Asks the billing service (API version 3) for a buy intent for the given SKU and type, then
	 * launches it with request code 1001 so the result arrives in onActivityResult; a missing
	 * BUY_INTENT launches nothing.
	 */
	public void Buy(String id_item,String strItemType, String strPayload) {
		try {
			// Buy
			Bundle bundle = appBillingService.getBuyIntent(3, getPackageName(),
					id_item, strItemType, strPayload);
			PendingIntent pendingIntent = (PendingIntent) bundle
					.getParcelable("BUY_INTENT");

			if (pendingIntent != null) {
				// The three zeros are the fill-in flags, flags mask and extra flags of
				// startIntentSenderForResult.
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						1001, new Intent(), Integer.valueOf(0), Integer
								.valueOf(0), Integer.valueOf(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches owned purchases twice, first of type inapp and then subs, and consumes each one by
	 * the purchaseToken parsed from its JSON; a non-zero RESPONSE_CODE skips that type, and an
	 * exception in the first pass also skips the subs pass.
	 */
	@SuppressLint("NewApi")
	public void AlreadyPurchaseItems() {
		try {
			Bundle ownedItems = appBillingService.getPurchases(3,
					getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");

			if (response == 0) {
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				String[] tokens = new String[purchaseDataList.size()];

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					JSONObject jo = new JSONObject(purchaseData);

					tokens[i] = jo.getString("purchaseToken");
					appBillingService.consumePurchase(3, getPackageName(),
							tokens[i]);
				}
			}

			ownedItems = appBillingService.getPurchases(3, getPackageName(),
					"subs", null);
			response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> purchaseDataList = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				String[] tokens = new String[purchaseDataList.size()];

				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					JSONObject jo = new JSONObject(purchaseData);

					tokens[i] = jo.getString("purchaseToken");
					appBillingService.consumePurchase(3, getPackageName(),
							tokens[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created in onCreate before setup starts; onActivityResult relies on it being set.
	 */
	IabHelper mHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_tethering);

		bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		// Setup runs asynchronously, and the listener goes on to consume owned items and query the
		// inventory whatever the setup result was.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
				}

				AlreadyPurchaseItems();

				final ArrayList<String> list = new ArrayList<String>();
				list.add("kr.co.flyingfile.billing.test1");

				list.add("kr.co.flyingfile.billing.subs.test1");
				list.add("kr.co.flyingfile.billing.subs.test2");
				// Requests details for the three SKUs; the dialog lists only those for which
				// details came back.
				mHelper.queryInventoryAsync(true, list,
						new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(
									IabResult result, final Inventory inv) {
								Log.d("aa", "aa");

								if (result.isSuccess()) {
									// update the UI
									final ArrayList<SkuDetails> arr = new ArrayList<SkuDetails>();
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(
											TetheringTestActivity2.this,
											android.R.layout.simple_list_item_1);
									for (int i = 0; i < list.size(); i++) {
										SkuDetails item = inv
												.getSkuDetails(list.get(i));
										if (item != null) {
											arr.add(item);
											String strTitle = item.getTitle();
											Purchase pur = inv.getPurchase(list
													.get(i));
											// Subscription titles get a suffix: the first when a
											// purchase exists with purchase state 0, the second
											// otherwise; in-app items keep the plain title.
											if (item.getType().equals("subs")) {
												if (pur != null) {
													if (pur.getPurchaseState() == 0) {
														strTitle += "(이미 구독중)";
													} else
														strTitle += "(구독 아이템)";
												} else
													strTitle += "(구독 아이템)";
											}
											adapter.add(strTitle);
										}
									}

									AlertDialog.Builder dlg = new AlertDialog.Builder(
											TetheringTestActivity2.this);
									dlg.setAdapter(adapter,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// A fresh random UUID serves as developer payload
													// for each purchase started from this list.
													String strDeveloperPayload = UUID
															.randomUUID()
															.toString();
													Buy(arr.get(which)
															.getSku(), arr.get(
															which).getType(),
															strDeveloperPayload);
												}
											});
									dlg.setPositiveButton("확인", null);
									dlg.show();
								}
							}
						});
			}
		});

		// init variable
		btn_Tethering = (Button) findViewById(R.id.Button_Enable);
		btn_Scan = (Button) findViewById(R.id.Button_State);
		btn_Test = (Button) findViewById(R.id.Button_Test);
		btn_Test2 = (Button) findViewById(R.id.Button_Test2);
		btn_Send = (Button) findViewById(R.id.Button_Send);
		et_Data = (EditText) findViewById(R.id.EditText_Data);
		btn_Billing = (Button) findViewById(R.id.Button_Billing);

		btn_Test.setText("OPEN HOST");
		btn_Test2.setText("CONNECT TO HOST");

		// set listener
		btn_Tethering.setOnClickListener(this);
		btn_Scan.setOnClickListener(this);
		btn_Test.setOnClickListener(this);
		btn_Test2.setOnClickListener(this);
		btn_Send.setOnClickListener(this);
		btn_Billing.setOnClickListener(this);

		// If TetheringManager construction throws, the error is printed and manager stays null.
		try {
			manager = new TetheringManager(this, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		AdView ad = (AdView) TetheringTestActivity2.this
				.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		ad.loadAd(adRequest);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (null != mServiceConn) {
			unbindService(mServiceConn);
		}
		if (manager != null) {
			manager.release();
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_Send: {
			// The write runs on a separate thread, since Android throws
			// NetworkOnMainThreadException for socket I/O on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String s = et_Data.getText().toString();
					try {
						byte[] bData = s.getBytes("utf-8");
						byte[] bDataLen = UnitTransfer.getInstance()
								.intToByteArray(bData.length, ByteOrder.BIG_ENDIAN);
						// Packet layout is a leading byte 0x0A, the UTF-8 byte count converted by
						// intToByteArray in big-endian order, then the bytes themselves; for "hi"
						// with an n-byte length field the buffer holds 1 + n + 2 bytes.
						ByteBuffer bb = ByteBuffer.allocate(1 + bDataLen.length
								+ bData.length);
						bb.put((byte) 0x0A);
						bb.put(bDataLen);
						bb.put(bData);

						byte[] bPac = bb.array();
						// When the shared socket is not connected the packet is dropped without
						// notice; the buffered wrapper is flushed but not closed, since closing it
						// would close the socket's stream.
						if (TetheringSocket.getInstance().isConnected()) {
							BufferedOutputStream bos = new BufferedOutputStream(
									TetheringSocket.getInstance().getSocket().getOutputStream());
							bos.write(bPac, 0, bPac.length);
							bos.flush();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
		}
		case R.id.Button_Billing: {
			// One payload is generated per dialog and used by whichever of the two fixed test SKUs
			// is picked: index 0 buys the in-app item, index 1 the first subscription.
			final String strDeveloperPayload = UUID.randomUUID().toString();

			AlertDialog.Builder dlg = new AlertDialog.Builder(this);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					TetheringTestActivity2.this,
					android.R.layout.simple_list_item_1);
			adapter.add("인앱스");
			adapter.add("구독");

			dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Buy("kr.co.flyingfile.billing.test1", "inapp",
								strDeveloperPayload);
						break;
					case 1:
						Buy("kr.co.flyingfile.billing.subs.test1", "subs",
								strDeveloperPayload);
						break;
					}
				}
			});
			dlg.show();
			break;
		}
		// isTethering changes only in onTetheringState, so a click before the state callback
		// arrives acts on the previous state.
		case R.id.Button_Enable: {
			// 테더링 온오프
			if (isTethering)
				manager.stopTethering();
			else
				manager.startTethering();
		}
			break;
		case R.id.Button_State: {
			// isScanning changes only in onStartScan and onStopScan, which the manager calls back.
			if (isScanning)
				manager.stopScan();
			else
				manager.startScan(this);
		}
			break;
		// Starts a host task listening on port 10203; accepted connections come back through
		// onAccept.
		case R.id.Button_Test: {
			TetheringHostTaskParams param = new TetheringHostTaskParams();
			param.setnPort(10203);
			TetheringHostTask task = new TetheringHostTask(this);
			task.execute(param);
		}
			break;
		case R.id.Button_Test2: {
			TetheringClientTaskParams param = new TetheringClientTaskParams();
			param.setnPort(10203);
			String[] strIPS = manager.getWifiApIpAddress().split("\\.");
			String formatedIP = "%s.%s.%s.1";
			formatedIP = String.format(formatedIP, strIPS[0], strIPS[1],
					strIPS[2]);
			param.setStrHost(formatedIP);

			TetheringClientTask task = new TetheringClientTask(this);
			task.execute(param);
		}
			break;
		}
	}

	/**
	 * Shared by onClick, onScanResult and onDestroy; isTethering and isScanning mirror the latest
	 * callbacks from it.
	 */
	TetheringManager manager = null;
	boolean isTethering = false;
	boolean isScanning = false;

	@Override
	public void onTetheringState(int state) {
		switch (state) {
		case 11:
			// tethering off
			btn_Tethering.setEnabled(true);
			btn_Scan.setEnabled(true);

			btn_Tethering.setText("테더링 수행");
			btn_Scan.setText("검색");
			isTethering = false;
			break;
		case 12:
			// tethering being switched on
			btn_Tethering.setEnabled(false);
			btn_Scan.setEnabled(false);

			btn_Tethering.setText("기다려..");
			btn_Scan.setText("검색");
			isTethering = false;
			break;
		case 13:
			// tethering on
			btn_Tethering.setEnabled(true);
			btn_Scan.setEnabled(false);

			btn_Tethering.setText("테더링 해제");
			btn_Scan.setText("검색");
			isTethering = true;
			break;
		}
	}

	@Override
	public void onStartScan() {
		btn_Scan.setText("검색중지");
		isScanning = true;
	}

	@Override
	public void onStopScan() {
		btn_Scan.setText("검색");
		isScanning = false;
	}

	/**
	 * Kept so a newer scan result can close the list still on screen before showing its own.
	 */
	AlertDialog dlgAPList = null;

	@Override
	public void onScanResult(final List<ScanResult> result) {
		// A null or empty result leaves any dialog already shown in place.
		if (result == null || result.size() == 0)
			return;

		if (dlgAPList != null && dlgAPList.isShowing()) {
			dlgAPList.dismiss();
			dlgAPList = null;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (int i = 0; i < result.size(); i++)
			adapter.add(result.get(i).SSID);

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setNegativeButton("닫기", null);

		dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Picking an SSID asks the manager to join that access point, passing this
				// activity as the listener, and stops scanning.
				manager.connectAP(result.get(which), TetheringTestActivity2.this);
				manager.stopScan();
			}
		});
		dlgAPList = dlg.create();
		dlgAPList.show();
	}

	@Override
	public void onConnect(String hostIP) {
		// Toast durations 0 and 1 here and below are Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
		Toast.makeText(this, "host IP : " + hostIP, 0).show();
	}

	@Override
	public void onStartClientTask() {
		Toast.makeText(this, "[onStartClientTask]", 1).show();
	}

	@Override
	public void onReady() {
		Toast.makeText(this, "[onReady]", 1).show();
	}

	@Override
	public void onErrorClientTask(String strMsg) {
		Toast.makeText(this, "[onErrorClientTask] : " + strMsg, 1).show();
	}

	@Override
	public void onFinishClientTask() {
		Toast.makeText(this, "[onFinishClientTask]", 1).show();
	}

	@Override
	public void onRecvToast(String strMsg) {
		Toast.makeText(this, "[onRecvToast] : " + strMsg, 1).show();

	}

	@Override
	public void onStartHostTask() {
		Toast.makeText(this, "[onStartHostTask]", 1).show();
	}

	/**
	 * Each accepted socket is handed to a new client task on the same port, so after the
	 * connection is made the host side runs the same client task as a device that connected
	 * through Button_Test2.
	 */
	@Override
	public void onAccept(final Socket socket) {
		Toast.makeText(this, "[onAccept] : " + socket.getInetAddress().toString(), 1).show();
		TetheringClientTaskParams param = new TetheringClientTaskParams();
		param.setnPort(10203);
		param.setSocket(socket);

		TetheringClientTask task = new TetheringClientTask(this);
		task.execute(param);
	}

	@Override
	public void onFinishHostTask() {
		Toast.makeText(this, "[onFinishHostTask]", 1).show();
	}

}
