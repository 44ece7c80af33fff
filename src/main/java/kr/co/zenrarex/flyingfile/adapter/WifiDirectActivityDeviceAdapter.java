/*
 * Shows each Wi-Fi P2P peer as a row with its name, a status text and a cancel button. The
 * constructor keeps the layout id and context and gets the P2P manager from the system service.
 * getView reuses a recycled row when one is given, then rebinds every field from the device at
 * that position.
 */
package kr.co.zenrarex.flyingfile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import kr.co.zenrarex.flyingfile.R;
import kr.co.zenrarex.flyingfile.wifidirect.WifiDirect;

@SuppressLint("InlinedApi")
public class WifiDirectActivityDeviceAdapter extends ArrayAdapter<WifiP2pDevice> {

	private int mResource = 0;
	private Context mContext = null;
	private WifiP2pManager manager;

	public WifiDirectActivityDeviceAdapter(Context context, int resource) {
		super(context, resource);
		mResource = resource;
		mContext = context;
		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row keeps its old button visibility and listener, so both are reset below on
		// every bind.
		if(convertView == null)
			convertView = View.inflate(mContext, mResource, null);		
			
		WifiP2pDevice item = this.getItem(position);
		
		TextView peer = (TextView) convertView.findViewById(R.id.TextView_Peer);
		peer.setText(item.deviceName);
		
		TextView status = (TextView) convertView.findViewById(R.id.TextView_Status);
		
		Button CancelConnect = (Button) convertView.findViewById(R.id.Button_CancelConnect);
		// The button is made visible first so that AVAILABLE and FAILED can hide it. A row reused
		// from one of those states is then shown again for the other states.
		CancelConnect.setVisibility(View.VISIBLE);

		// An unknown status leaves the status text from any earlier binding of a recycled row.
		switch(item.status) {
		case WifiP2pDevice.AVAILABLE:
			status.setText(this.getContext().getString(R.string.MtoM_Available));
			CancelConnect.setVisibility(View.GONE);
			break;
		case WifiP2pDevice.INVITED:
			status.setText(this.getContext().getString(R.string.MtoM_Invited));
			break;
		case WifiP2pDevice.CONNECTED:
			status.setText(this.getContext().getString(R.string.MtoM_Connected));
			break;
		case WifiP2pDevice.FAILED:
			status.setText(this.getContext().getString(R.string.MtoM_Failed));
			CancelConnect.setVisibility(View.GONE);
			break;
		case WifiP2pDevice.UNAVAILABLE:
			status.setText(this.getContext().getString(R.string.MtoM_Unavailable));
			break;
		default:
			break;
		}

		CancelConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancelConnect acts on the shared channel from WifiDirect rather than on this
				// row's device, and both result callbacks are empty, so the outcome is not
				// reported.
				manager.cancelConnect(WifiDirect.getP2pChannel(), new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {}
					@Override
					public void onFailure(int reason) {}
				});
			}
		});
		
		return convertView;
	}

}
