/*
 * Provides the screens that start, stop and exit AutoService and that manage the device's saved
 * Wi-Fi networks. The main layout's buttons control the service, and leaving the activity without
 * an exit button starts the service again from onDestroy. SelectKnownList swaps to the list
 * layout, fills wconfiglist from WifiManager's configured networks, binds MyListAdapter, and
 * registers a receiver that refreshes the list on Wi-Fi state and connection changes. The list
 * buttons share state with MyListAdapter through its static wconfiglist, selectlist and checkAll:
 * the checkboxes fill selectlist, and DeleteButton removes each selected network by the id parsed
 * from its text form.
 */
package com.syvoto.android.autowifienable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	public static final String TAG = "MainActivity";
	public static final String ACTION_STARTSERVICE =
			"com.syvoto.android.service.STARTSERVICE";
	public static final String ACTION_STOPSERVICE =
			"com.syvoto.android.service.STOPSERVICE";
	/**
	 * Static and set by the exit buttons; onDestroy reads it to decide whether the service is
	 * started again.
	 */
	public static boolean isUserExit = false;
	public static boolean isdebug = true;
	
	/**
	 * MyListAdapter's constructor takes this same list object, so changes to it show on the next
	 * notifyDataSetChanged.
	 */
	ArrayList<WifiConfiguration> wconfiglist = new ArrayList<WifiConfiguration>();
	MyListAdapter adapter = null;
	BroadcastReceiver breceiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cleared on every launch so that a new session restarts the service on destroy, even
		// after an earlier exit.
		isUserExit = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sample_layout);
		
		//for action bar
		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setIcon(R.drawable.ic_overflow);
			mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00C4CD")));
		}
	
	}

	@Override
	public void onRestart() {
		super.onRestart();
		
		if(isUserExit) {

		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// breceiver exists only once SelectKnownList has run.
		if(breceiver != null)
			unregisterReceiver(breceiver);
		if(!isUserExit) {
			// Any destroy not caused by an exit button starts the service again; the null view is
			// fine because StartAutoWifiOnOff does not use it.
			StartAutoWifiOnOff(null);
		}
	}

	public void StartAutoWifiOnOff(View view) {
		Intent sintent = new Intent(this, AutoService.class);
		startService(sintent);
		if(isdebug)	
			Toast.makeText(this, "Service Started", Toast.LENGTH_LONG).show();
	}

	public void StopAutoWifiOnOff(View view) {
		Intent sintent = new Intent(this, AutoService.class);
		stopService(sintent);
		if(isdebug)	
			Toast.makeText(this, "Service Stopped", Toast.LENGTH_LONG).show();
	}
	
	public void ExitAutoWifiOnOff(View view) {
		// Set before finish so the resulting onDestroy does not start the service that was just
		// stopped.
		isUserExit = true;
		Intent sintent = new Intent(this, AutoService.class);
		stopService(sintent);
		finish();
		if(isdebug)	
			Toast.makeText(this, "Service Stop & Destroy", Toast.LENGTH_LONG).show();
	}
	
	public void SelectKnownList(View view) {

		WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
		List<WifiConfiguration> wcfg = null;
		if(mWifimanager != null) {
			if(mWifimanager.isWifiEnabled()) {
				wcfg = mWifimanager.getConfiguredNetworks();
				if(wcfg == null) {
					// When the first read returns null, it is retried once.
					wcfg = mWifimanager.getConfiguredNetworks();
				}
			}
		}
		
		// The list is cleared even when nothing was read, so with Wi-Fi off, or no answer after a
		// second read, the list shows empty.
		wconfiglist.clear();
		if(wcfg != null && wcfg.size() > 0)		
			wconfiglist.addAll(wcfg);

		// Replaces the whole layout within this activity, so every findViewById below looks in
		// dialogmain.
		setContentView(R.layout.dialogmain);

		String text = "";
		Button btn = (Button)findViewById(R.id.button_wifi);
		if(mWifimanager != null) {
			if(mWifimanager.isWifiEnabled()) {		
				text = "Turn Off\nWifi";
				btn.setText(text);
			}  
			else if(!mWifimanager.isWifiEnabled()) {
				text = "Turn On\nWifi";
				btn.setText(text);
			} 
		}  else {
			text = "Turn On\nWifi";
			btn.setText(text);
		}
		

		adapter = new MyListAdapter(this);
		ListView listview = (ListView)findViewById(R.id.listview);
		listview.setAdapter(adapter);	
		
		//Broadcast Receiver
		breceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent == null) 
					return;
					
				String strAction = intent.getAction();
				if(strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					int wifistate = WifiManager.WIFI_STATE_UNKNOWN;
					WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
					if(mWifimanager != null)
						wifistate = mWifimanager.getWifiState();
					
					// Reacts only to settled states; performClick runs whatever click handler the
					// layout gives the refresh button, so the list is reloaded.
					if(wifistate == WifiManager.WIFI_STATE_ENABLED || wifistate == WifiManager.WIFI_STATE_DISABLED) {
						Button mButton = (Button)findViewById(R.id.button_wifi);
        				if(mWifimanager.isWifiEnabled()) 
        					mButton.setText("Turn Off\nWifi");
        				else if(!mWifimanager.isWifiEnabled())
        					mButton.setText("Turn On\nWifi");
        				
        				Button mRefreshBtn = (Button)findViewById(R.id.button_refresh);
        				mRefreshBtn.performClick();
					}
				} else if(strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
		        	NetworkInfo mnetInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		        	// Only a new connection triggers a refresh; disconnects are ignored.
		        	if(mnetInfo != null && mnetInfo.isConnected()) {
		        		Button mRefreshBtn = (Button)findViewById(R.id.button_refresh);
        				mRefreshBtn.performClick();
		        	}	
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); //connected config
		registerReceiver(breceiver,filter);
			
	}
	
	/**
	 * Goes back by starting MainActivity again, whose onCreate sets the main layout.
	 */
	public void GoBackButton(View view) {
			
		Intent mIntent = new Intent(this, MainActivity.class);
		startActivity(mIntent);
	}
	
	public void RemoveAllButton(View view) {
		// Selects every listed network and deletes them as DeleteButton does
		MyListAdapter.selectlist.clear();
		MyListAdapter.selectlist.addAll(wconfiglist);
		DeleteButton(view);
	}
	
	/**
	 * Toggles Wi-Fi and relabels the button with the opposite action: with Wi-Fi off, the label
	 * becomes "Turn Off" and setWifiEnabled(true) is called.
	 */
	public void TurnOnWifiButton(View view) {
		WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
		
		String text = "";
		Button btn = (Button)findViewById(R.id.button_wifi);
		text = btn.getText().toString();
		if(mWifimanager != null) {
			if(!mWifimanager.isWifiEnabled()) {
				text = "Turn Off\nWiFi";
				btn.setText(text);
				if(mWifimanager != null)
					mWifimanager.setWifiEnabled(true);
			}  
			else if(mWifimanager.isWifiEnabled()) {
				text = "Turn On\nWiFi";
				btn.setText(text);
				if(mWifimanager != null)	
					mWifimanager.setWifiEnabled(false);
			} 
		} 
		
		final Button mbutton = (Button)findViewById(R.id.button_selectall);
		text = "Select\nAll";
		mbutton.setText(text);
		
		//refresh the list
		List<WifiConfiguration> wcfg = null;
		if(mWifimanager != null) {
			wcfg = mWifimanager.getConfiguredNetworks();
		}
		
		// Unlike RefreshListButton, this clears the list even when the read returns nothing.
		wconfiglist.clear();
		if(wcfg != null && wcfg.size() > 0)		
			wconfiglist.addAll(wcfg);
				
		//adapter
		MyListAdapter.wconfiglist = wconfiglist;	
		// The select-all label was reset above, so checkAll and selectlist are reset to match
		// before the rows redraw.
		MyListAdapter.checkAll = false;
		MyListAdapter.selectlist.clear();
		
		//get data into UI thread
		adapter.notifyDataSetChanged();
	}
	
	public void RefreshListButton(View view) {
	
		//refresh the list
		WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
		List<WifiConfiguration> wcfg = null;
		if(mWifimanager != null) {
			wcfg = mWifimanager.getConfiguredNetworks();
		}
		
		// A null or empty read keeps the entries already shown.
		if(wcfg != null && wcfg.size() > 0)	{	
			wconfiglist.clear();
			wconfiglist.addAll(wcfg);
		}
		
		//adapter
		MyListAdapter.wconfiglist = wconfiglist;	
		MyListAdapter.checkAll = false;
		MyListAdapter.selectlist.clear();
		
		//get data into UI thread
		adapter.notifyDataSetChanged();
		
	}
	
	public void DeleteButton(View view) {
		WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
		
		ArrayList<WifiConfiguration> dlist = new ArrayList<WifiConfiguration>();
		dlist.addAll(MyListAdapter.selectlist);
		if(!dlist.isEmpty()) {	
			//Delete selected SSID's
			for(int i = 0 ; i < dlist.size(); i++) {
				// The id is read from the configuration's text form: j advances until the three
				// characters at j are "ID:", and the text is cut there and split on spaces. For
				// "ID: 3 ..." the first token is "ID:" and arry[1] gives 3 for removeNetwork; text
				// starting with a "*" token takes its id from arry[2].
				String tmpstring = dlist.get(i).toString();
				int j = 0;
				while((tmpstring != null) && (tmpstring.length() > j) && 
						tmpstring.substring(j, j+3).contains("ID:") == false) {				
					j++;
				}

				//Remove the heading string from tmpstring
				if(j < tmpstring.length())
					tmpstring = tmpstring.substring(j);

				String[] arry = tmpstring.split(" ");
				if(arry[0].equalsIgnoreCase("ID:")) {
					int delnetworkId = Integer.parseInt(arry[1]); 
					if(mWifimanager != null)
						mWifimanager.removeNetwork(delnetworkId);
				} else if (arry[0].contains("*")) {
					int delnetworkId = Integer.parseInt(arry[2]); 
					if(mWifimanager != null)
						mWifimanager.removeNetwork(delnetworkId);
				}

				WifiConfiguration cfg = dlist.get(i);
				// Removed locally as well, so the list is already pruned if the re-read below
				// comes back empty.
				wconfiglist.remove(cfg);
			}
		
			//Save the network config changes to supplicant after all removal
			if(mWifimanager != null)	
				mWifimanager.saveConfiguration();
			
			//Set Adapter list & check to false for all
			dlist.clear();
			List<WifiConfiguration> wcfg = null;
			if(mWifimanager != null) {
				wcfg = mWifimanager.getConfiguredNetworks();
			}
			
			// If every network was deleted the read is empty and wconfiglist keeps the locally
			// pruned, now empty, contents.
			if(wcfg != null && wcfg.size() > 0)	{	
				wconfiglist.clear();
				wconfiglist.addAll(wcfg);
			}
			
			//adapter
			MyListAdapter.wconfiglist = wconfiglist;	
			MyListAdapter.checkAll = false;
			MyListAdapter.selectlist.clear();
			
			//get data into UI thread
			adapter.notifyDataSetChanged();
		}	
	}

	/**
	 * Toggles between the two exact labels; any other label leaves checkAll unchanged.
	 */
	public void SelectAllButton(View view) {
		Button b = (Button)findViewById(view.getId());
		String label = b.getText().toString();
		if(label.equals("Select\nAll")) {
			b.setText("UnSelect\nAll");
			MyListAdapter.checkAll = true;
		}
		else if (label.equals("UnSelect\nAll")) {
			b.setText("Select\nAll");
			MyListAdapter.checkAll = false;
		}

		// The selection is emptied before the redraw applies the new checkAll to every row.
		MyListAdapter.selectlist.clear();
		//get data into UI thread
		adapter.notifyDataSetChanged();
	}
	
	public void ExitButton(View view) {
		// Only closes the activity; the service is not stopped, and the flag keeps onDestroy from
		// starting it again.
		isUserExit = true;
		finish();	
	}

	
}
