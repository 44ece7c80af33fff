/*
 * Builds the app's slide-out side menu and the device summary in the drawer's header, for
 * activities that extend this one. onResume first settles storage and location permissions. Once
 * neither is pending, it fills the header with model, network and free-storage text and rebuilds
 * the menu list. A menu tap only records a pending action in mClickMenuFlag and closes the drawer.
 * The drawer's close callback then runs that action, such as opening the notice or tutorial screen
 * or asking the connected PC to shut down through the bound BackgroundService.
 */
package kr.co.zenrarex.flyingfile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;

import kr.co.zenrarex.flyingfile.adapter.SideMenuAdapter;
import kr.co.zenrarex.flyingfile.callback.SideMenuActivityCallback;
import kr.co.zenrarex.flyingfile.common.dialog.DialogTwoButton;
import kr.co.zenrarex.flyingfile.common.util.NetworkUtil;
import kr.co.zenrarex.flyingfile.common.util.SDMemoryChecker;
import kr.co.zenrarex.flyingfile.component.activity.NoticeActivity;
import kr.co.zenrarex.flyingfile.component.activity.TutorialActivity;
import kr.co.zenrarex.flyingfile.component.fragment.ConfFragment;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;
import kr.co.zenrarex.flyingfile.domain.BackgroundServiceSessionInfoDomain;
import kr.co.zenrarex.flyingfile.domain.SideMenuDomain;
import kr.co.zenrarex.flyingfile.udp.UDPMessageRequestFactory;
import kr.co.zenrarex.flyingfile.util.Common;
import kr.co.zenrarex.flyingfile.util.LocalNetworkInfoUtil;
import kr.co.zenrarex.flyingfile.util.PackageUtil;
import kr.co.zenrarex.flyingfile.util.ShareUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogOneButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.DialogTwoButtonUtil;
import kr.co.zenrarex.flyingfile.util.dialog.TwoButtonDialogOKCallback;
import kr.co.zenrarex.util.SharedPreferenceUtil;
import kr.co.zenrarex.util.UnitTransfer;

public class SideMenuActivity extends BaseFlyingFileActivity implements SideMenuActivityCallback
{

	/**
	 * Set in onCreate to this activity; the listeners, dialogs and service binds below use it in
	 * place of the activity reference.
	 */
	private Context							context				= null;
	private ListView						lv_SideList			= null;
	private SideMenuAdapter					adapter_SideList	= null;
	protected DrawerLayout					dl_Layout			= null;
	private TextView						tv_LocalStorage		= null;
	private LinearLayout					ll_ExternalCaption	= null;
	private LinearLayout					ll_External			= null;
	private TextView						tv_ExternalStorage	= null;
	private TextView						tv_Model			= null;
	private TextView						tv_AccessPoint		= null;
	private TextView						tv_IP				= null;
	/**
	 * Pending menu action chosen by a tap and run once the drawer has closed; -1 means nothing is
	 * pending, and onDrawerClosed resets it to -1 after every close.
	 */
	private int								mClickMenuFlag		= -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		context = this;
		// Runs before super.onCreate, so the view lookups in InitSide happen before the base
		// class's own creation steps.
		InitSide();
		
		super.onCreate(savedInstanceState);
	}

	public void InitSide()
	{
		lv_SideList		= (ListView) findViewById(R.id.ListView_SideList);	
		dl_Layout		= (DrawerLayout) findViewById(R.id.drawer_layout);
		tv_LocalStorage	= (TextView) findViewById(R.id.TextView_LocalStorage);
		tv_ExternalStorage	= (TextView) findViewById(R.id.TextView_ExternalStorage);
		tv_Model			= (TextView) findViewById(R.id.TextView_Model);
		tv_AccessPoint		= (TextView) findViewById(R.id.TextView_AceessPoint);
		tv_IP				= (TextView) findViewById(R.id.TextView_IP);
		TextView version 	= (TextView) findViewById(R.id.TextView_Version);

		ll_External = (LinearLayout) findViewById(R.id.LinearLayout_SidemenuExternal);
		ll_ExternalCaption = (LinearLayout) findViewById(R.id.LinearLayout_SidemenuExternalCaption);		
		
		// The external-storage rows start hidden; initTop shows them only when an external volume
		// reports a total size above zero.
		ll_External.setVisibility(View.GONE);
		ll_ExternalCaption.setVisibility(View.GONE);
		
		String versionName = PackageUtil.getInstance().getCurrentVersionName(this);
		
		if(versionName != null)
		{
			String versionStr = String.format(getString(R.string.SideMenu_VersionFormat), versionName);
			
			version.setText(versionStr);
			
			// Debug builds append an underscore and the numeric version code to the formatted
			// version text.
			if(FlyingFileApplication.DebugEnable)
			{
				version.append("_" + PackageUtil.getInstance().getCurrentVersionCode(this));
			}
		}
		else	version.setText(getString(R.string.VersionInfoNull));
	}

	@Override
	protected void onResume() 
	{
		// Code 1 leads to a storage permission request and code 3 to a location request; any other
		// code lets the menu set itself up. onPermissionResult repeats the same check after each
		// answer.
		int requestPermissionCode = checkPermission();
		if(requestPermissionCode == 1)
			requestStoragePermission();
		else if(requestPermissionCode == 3)
			requestLocation();
		else
		{
			initTop();
			onInitSideMenu();			
			// First-run flag: the drawer opens once by itself, and the flag is then stored as
			// false so later resumes leave it closed.
			if(SharedPreferenceUtil.getInstance().getInitSideMenu(context))
			{	
				showSideMenu();
				SharedPreferenceUtil.getInstance().setInitSideMenu(context, false);
			}
		}		
		super.onResume();
	}

	@Override
	public void onClickHelp() 
	{
		
	}

	@Override
	public void onClickNotice() 
	{
	
	}

	@Override
	public void onClickRecommend() 
	{
	
	}

	@Override
	public void onClickConfiguration() 
	{
		
	}

	@Override
	public void onBackPressed() 
	{
		// Back first closes an open drawer; only with the drawer closed does the normal back
		// handling run.
		if(dl_Layout.isDrawerOpen(Gravity.START))
			closeSideMenu();
		else
		{
			super.onBackPressed();
		}
	}
	
	public boolean isShowSideMenu()
	{
		if(dl_Layout != null)
			return dl_Layout.isDrawerOpen(Gravity.START);
		
		return false;
	}
	
	public void showSideMenu()
	{
		if(dl_Layout != null)
			dl_Layout.openDrawer(Gravity.START);
	}
	
	public void closeSideMenu()
	{
		if(dl_Layout != null)
			dl_Layout.closeDrawers();
	}
	
	private void functionPCShutdownDialog()
	{
		// Binds only if the service is already running; otherwise the same error dialog shows as
		// when no PC session is connected.
		if(Common.getInstance().isRunningService(context, BackgroundService.class.getName()))
		{
			BackgroundService
			.bindService(context, SideMenuActivity.class.getName(), new BackgroundServiceConnection() 
			{
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder serviceBinder) 
				{
					BackgroundService bs = serviceBinder.getService();
					
					if(bs.getSessionInformation().isConnect())
						functionPCShutdown(bs.getSessionInformation().getPcName());
					else
						DialogOneButtonUtil.getInstance().showPCTabError2(context, false, null, null);
					
					// Unbinds inside onConnected because the binding is needed only long enough to
					// read the session state.
					BackgroundService.unBindService(context, SideMenuActivity.class.getName(), this);
				}
			});
		}
		else
			DialogOneButtonUtil.getInstance().showPCTabError2(context, false, null, null);
	}
	
	private void functionPCShutdown(String pcName)
	{
		((FlyingFileApplication)getApplicationContext()).trackerEvent("설정 화면", "원격 PC 종료", "원격 PC 종료");
		
		// Runs only when the user confirms the shutdown dialog. It binds again and re-checks the
		// session, because the connection may have dropped while the dialog was open.
		TwoButtonDialogOKCallback ok = new TwoButtonDialogOKCallback() 
		{
			@Override
			public void onOK(DialogTwoButton dialog) 
			{
				BackgroundService
				.bindService(context, ConfFragment.class.getName(), new BackgroundServiceConnection() 
				{
					@Override
					public void onConnected(ComponentName name, BackgroundServiceBinder serviceBinder) 
					{
						final BackgroundService bs = serviceBinder.getService();
						
						final BackgroundServiceSessionInfoDomain infomation = bs.getSessionInformation();
						
						if(infomation != null && infomation.isConnect())
						{
							(new Thread(new Runnable() 
							{
								@Override
								public void run() 
								{
									// One sequence value is read and passed both to the packet
									// builder and to the send job, so the job tracks the same
									// message it sends.
									final char sequence			= bs.getSequence();
									final String accountEmail	= bs.getSessionInformation().getEmail();

									DatagramPacket packet = null;
									packet = UDPMessageRequestFactory
									.getInstance().buildShutdownPC(infomation.getMessageParam(), sequence, accountEmail, bs);
									
									UDPMessageRequestFactory
									.getInstance().callSendJob( bs, packet, sequence, new UDPMessageRequestFactory.MessageSendJobCallback() 
									{
										@Override
										public void onSuccess(char sequence) 
										{
											
										}
										
										@Override
										public void onFailed(char sequence) 
										{
											// A failed send makes the service reconnect; a
											// successful one needs no further action here.
											bs.reConnect();
										}
									});
								}
							})).start();
						}
						else
							DialogOneButtonUtil.getInstance().showPCTabError2(context, null, null);
						
						// The unbind happens right after the thread starts, and the thread keeps
						// its own reference to bs and infomation.
						BackgroundService.unBindService(context, ConfFragment.class.getName(), this);
					}
				});
			}
		};
		
		DialogTwoButtonUtil.getInstance().showAgentShutdown(context, pcName, ok, null, null);
	}	
	

	private void initTop()
	{
		String model = String.format(getString(R.string.SideMenu_ModelFormat), Build.MODEL);
		
		tv_Model.setText(model);
		
		String ap = getString(R.string.SideMenu_AccessPoint);
		String ip = getString(R.string.SideMenu_IP);
		
		// network modes: 0 none, 1000 wifi, 2000 mobile, 3000 ethernet
		switch(NetworkUtil.getInstance().getNetworkMode(context))
		{
		case 1000:
		{
			// Wi-Fi shows the SSID and the address from LocalNetworkInfoUtil. Mobile data shows
			// the fixed label "3G/LTE" with getLocalIpAddress. Ethernet and no network put the
			// same label in both fields.
			String address = LocalNetworkInfoUtil.getInstance().getNetworkInfo(context).getIpAddress();
			
			String ssid = "";
			
			try 
			{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				
				WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
				
				if (wifiInfo != null) 
				{
					// SSIDs come wrapped in double quotes, so a network reported as "\"Home\"" is
					// shown as Home.
					ssid = (wifiInfo.getSSID().replace("\"", ""));
				}
			} 
			catch (Exception e) 
			{
				
			}
			
			// Both resource strings are format patterns with one placeholder. If the SSID lookup
			// threw, the empty default is inserted, and the IP line is still filled.
			ap = String.format(ap, ssid);
			ip = String.format(ip, address);
			
			tv_AccessPoint.setText(ap);
			tv_IP.setText(ip);
		}
		break;
		case 3000:
		{
			ap = String.format(ap, getString(R.string.Home_Network_Ethernet));
			ip = String.format(ip, getString(R.string.Home_Network_Ethernet));
			
			tv_AccessPoint.setText(ap);
			tv_IP.setText(ip);
		}
		break;
		case 0:
		{
			ap = String.format(ap, getString(R.string.Home_NoNetwork));
			ip = String.format(ip, getString(R.string.Home_NoNetwork));
			
			tv_AccessPoint.setText(ap);
			tv_IP.setText(ip);
		}
		break;
		case 2000:
		{
			String address = LocalNetworkInfoUtil.getInstance().getLocalIpAddress();
			
			ap = String.format(ap, "3G/LTE");
			ip = String.format(ip, address);
			
			tv_AccessPoint.setText(ap);
			tv_IP.setText(ip);
		}
		break;
		}
		
		// Byte counts are turned into readable sizes by memoryConverse2 before formatting; the
		// external free size is used only when the external total is above zero.
		long internalFreeMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(context);
		long externTotalMemory = SDMemoryChecker.getInstance().getExternalTotalMemory(context);
		long externalFreeMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(context);
		
		String strInternalFreeSize = UnitTransfer.getInstance().memoryConverse2(internalFreeMemory);
		
		String internal = String.format(getString(R.string.SideMenu_InternalStorageSizeFormat), strInternalFreeSize);
		
		tv_LocalStorage.setText(internal);
		
		String externalFormat = getString(R.string.SideMenu_ExternalStorageSizeFormat);
		
		if(externTotalMemory > 0)
		{
			String strExternalFreeSize = UnitTransfer.getInstance().memoryConverse2(externalFreeMemory);
			
			String external = String.format(externalFormat, strExternalFreeSize);
			
			tv_ExternalStorage.setText(external);
			
			ll_External.setVisibility(View.VISIBLE);
			ll_ExternalCaption.setVisibility(View.VISIBLE);
		}
		else
		{
			ll_External.setVisibility(View.GONE);
			ll_ExternalCaption.setVisibility(View.GONE);
		}
	}
	
	public void onInitSideMenu()
	{
		if(dl_Layout != null)
		{
			// Each call replaces the previous drawer listener, so repeated resumes leave exactly
			// one listener attached.
			dl_Layout.setDrawerListener(new DrawerLayout.DrawerListener() 
			{
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) 
				{
					
				}
				
				@Override
				public void onDrawerStateChanged(int newState) 
				{
					
				}
				
				@Override
				public void onDrawerOpened(View drawerView) 
				{
					// Refreshes model, network and storage text on every open, so the header
					// reflects changes since the last resume.
					initTop();
				}
				
				@Override
				public void onDrawerClosed(View drawerView) 
				{
					switch(mClickMenuFlag)
					{
					// 1 opens the notice screen, 2 the recommend-share dialog, 3 calls
					// onClickConfiguration (empty here, for subclasses to override), 4 the
					// tutorial screen, 5 the PC shutdown flow.
					case 1:
					{
						Intent intent = new Intent(context, NoticeActivity.class);
						startActivity(intent);
						
						closeSideMenu();
					}
					break;
					case 2:
					{
						ShareUtil.getInstance().showRecommendDialog(context, Common.getInstance().changeJpURL(getString(R.string.Recommend_Contents)), getString(R.string.Recommend_Title), getString( R.string.Recommend));
						
						closeSideMenu();
					}
					break;
					case 3:
						onClickConfiguration();
						closeSideMenu();
						break;
					case 4:
					{
						Intent intent = new Intent(context, TutorialActivity.class);
						startActivity(intent);
						
						closeSideMenu();
					}
					break;
					
					case 5:
					{
						// Unlike the other cases, shutdown does not call closeSideMenu again; the
						// flow continues through the service bind and dialogs.
						functionPCShutdownDialog();
					}
					break;
					}
					
					mClickMenuFlag = -1;
				}
			});
		}
		
		if(lv_SideList != null)
		{
			// A fresh adapter is made on every resume, so the five entries are rebuilt instead of
			// added to the old list.
			adapter_SideList = new SideMenuAdapter(this, R.layout.view_sidemenuitem);
			lv_SideList.setAdapter(adapter_SideList);
			
			SideMenuDomain domain = new SideMenuDomain(); 
			
			// Display order is notice, recommend, shutdown, configuration, help, which differs
			// from the flag numbers. The tap handler and onDrawerClosed switch on flag, not on
			// list position.
			domain.flag = 1;
			domain.name = getString(R.string.Notification_Notice_Title);
			domain.resource = R.drawable.conf_ic_notice;
			
			adapter_SideList.add(domain);
			
			domain = new SideMenuDomain();
			
			domain.flag = 2;
			domain.name = getString(R.string.Option_Button_Recommendation);
			domain.resource = R.drawable.conf_ic_recommend;
			
			adapter_SideList.add(domain);
			
			domain = new SideMenuDomain();
			
			domain.flag = 5;
			domain.name = getString(R.string.Option_Button_Shutdown);
			domain.resource = R.drawable.conf_ic_shutdownpc;
			
			adapter_SideList.add(domain);
			
			domain = new SideMenuDomain();
			
			domain.flag = 3;					
			domain.name = getString(R.string.WD_Conf_Title);
			domain.resource = R.drawable.conf_ic_conf;
			
			adapter_SideList.add(domain);
			
			domain = new SideMenuDomain();
			
			domain.flag = 4;
			domain.name = getString(R.string.Help);
			domain.resource = R.drawable.conf_ic_help;
			
			adapter_SideList.add(domain);
			
			adapter_SideList.notifyDataSetChanged();
			
			lv_SideList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// Position maps to an adapter entry; a null entry ends the tap without closing
					// the drawer.
					SideMenuDomain domain = adapter_SideList.getItem(position);
					
					if(domain == null)	return;
					
					switch(domain.flag)
					{
					case 3:
					{
						mClickMenuFlag = domain.flag;
					}
					break;
					case 2:
					{
						mClickMenuFlag = domain.flag;
					}
					break;
					case 1:
					{
						mClickMenuFlag = domain.flag;
					}
					break;
				
					case 4:
					{
						mClickMenuFlag = domain.flag;
					}
					break;
					
					// Flag 6 is accepted only when its name is null or contains "("; otherwise the
					// tap returns early and the drawer stays open.
					case 6:
					{
						if(domain.name != null)
						{
							if(!domain.name.contains("("))
								return;
						}
						
						mClickMenuFlag = domain.flag;
					}
					break;
					
					case 5:
					{
						mClickMenuFlag = domain.flag;
					}
					break;
					}
					
					// Closing the drawer is what triggers onDrawerClosed, which then runs the
					// recorded action. Taps on an unknown flag still close it with nothing
					// pending.
					closeSideMenu();
				}
			});
		}
	}

	// 퍼미션 request후 결과처리 callback function
	@Override
	protected void onPermissionResult(int permsRequestState, boolean bCheckResult) {
		// When the user grants, the next missing permission is requested, storage before location.
		// A refusal closes the activity.
		if(bCheckResult)
		{
			int requestPermCode = checkPermission();
			
			if(requestPermCode == 1)
				requestStoragePermission();
			else if(requestPermCode == 3)
				requestLocation();			
		}
		else
		{
			finish();
		}
	}
}
