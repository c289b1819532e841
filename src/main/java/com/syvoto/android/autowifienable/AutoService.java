/*
 * Runs a background service that keeps screen, unlock and Wi-Fi/scan-always flags in public static
 * fields, and connects the AutoWifiOnOff receiver to screen events and alarms. onCreate does the
 * setup: a background HandlerThread, the initial Wi-Fi reading, two dynamic receivers and a
 * repeating scan alarm. onStartCommand saves the starting intent for later restarts, refreshes the
 * flags and starts a scan when scan-always mode is on. A restart goes through the
 * ACTION_RESTARTSERVICE broadcast, which this service's own receiver turns back into startService
 * with the saved intent. startAlarm and stopAlarm arm and cancel a one-shot turn-off alarm that is
 * also delivered to AutoWifiOnOff.
 */
package com.syvoto.android.autowifienable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.syvoto.android.wifi.AutoWifiOnOff;

public class AutoService extends Service {

	final public static int REQCODE = 1111;
	/**
	 * These flags are static, so they outlive a single service instance and hold the last value an
	 * event or lifecycle call wrote, not a live query.
	 */
	public static boolean isScreenOn = true;
	public static boolean isUserPresent = true;
	public static boolean isdebug = true;
	public static boolean mIsWifiOn = false; //WiFi enabled state
	public static boolean mIsSaaMode = false; //Can be scaned even if WiFi is Off	
	public static boolean mIsLowMemory = false;
	

	public static final String TAG = "AutoService";
	public static final String ACTION_RESTARTSERVICE =
			"com.syvoto.android.service.RESTARTSERVICE";
	public static final String ACTION_TURNOFF_ALARM =
			"com.syvoto.autowifienable.MYALARM";
	/**
	 * Milliseconds: 60000 ms is the 60 seconds that startAlarm's toast announces.
	 */
	public static final int alarmIntv = 60000; //Turn WiFi OFF after this
	
	public static ServiceHandler mHandler = null;
	public static BroadcastReceiver bReceiver = null;
	public static Intent srvIntent = null;
	/**
	 * Built once by startAlarm and kept, so later cancel calls match the same PendingIntent.
	 */
	public static  PendingIntent pintent = null;
	private Looper mlooper = null;
	public AutoWifiOnOff mAutoWifiOnOff = null;
	IntentFilter wififilter = null;

	
	
	@Override
	public void onCreate() {
		// mHandler is static and cleared in onDestroy, so setup runs again only after an earlier
		// instance has been torn down.
		if(mHandler == null) {
			HandlerThread thread = new HandlerThread("AutoService",
					Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			mlooper = thread.getLooper();
			mHandler = new ServiceHandler(mlooper);

			ConnectivityManager mConnMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);	
			WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
			// A missing WifiManager counts as Wi-Fi off and scan-always unavailable.
			mIsWifiOn = (mWifimanager != null ? mWifimanager.isWifiEnabled() : false);
			mIsSaaMode = (mWifimanager != null ? mWifimanager.isScanAlwaysAvailable() : false);
			
			mAutoWifiOnOff = new AutoWifiOnOff(this, mConnMgr, mWifimanager);
			mAutoWifiOnOff.setWifiDebugEnabled(isdebug);
			
			//Register for Network State & ScreenON/OFF Receiver
			bReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(action == null || action.equals(""))
						return;

					if (action.equals(Intent.ACTION_SCREEN_ON)) {
						isScreenOn = true;
						// Screen on does not mean unlocked; presence stays false until
						// ACTION_USER_PRESENT arrives, and the restart broadcast comes back into
						// this receiver's ACTION_RESTARTSERVICE branch.
						isUserPresent = false;
						sendBroadcastServiceRestart();
					} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
						isScreenOn = false;
						isUserPresent = false;
					} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
						isUserPresent = true;
						WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
						mIsWifiOn = (mWifimanager != null ? mWifimanager.isWifiEnabled() : false);
						mIsSaaMode = (mWifimanager != null ? mWifimanager.isScanAlwaysAvailable() : false);
					} else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
								WifiManager.WIFI_STATE_UNKNOWN);

						// Only the settled ENABLED and DISABLED states change the flag and toast;
						// ENABLING, DISABLING and UNKNOWN fall through.
						switch(wifistate) {
						case WifiManager.WIFI_STATE_ENABLED:
							mIsWifiOn = true;
							if(isdebug)
								Toast.makeText(getBaseContext(), "Turning On WiFi",
										Toast.LENGTH_LONG).show();
							break;
						case WifiManager.WIFI_STATE_DISABLED:
							mIsWifiOn = false;
							if(isdebug)
								Toast.makeText(getBaseContext(), "Turning Off WiFi",
										Toast.LENGTH_LONG).show();
							break;
						}

						WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
						// Re-reading from the manager overrides the value set from the extra
						// above, so the flag matches the manager even for states the switch
						// skipped.
						mIsWifiOn = (mWifimanager != null ? mWifimanager.isWifiEnabled() : false);
						mIsSaaMode = (mWifimanager != null ? mWifimanager.isScanAlwaysAvailable() : false);

					} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
						mIsWifiOn = (mWifimanager != null ? mWifimanager.isWifiEnabled() : false);
						mIsSaaMode = (mWifimanager != null ? mWifimanager.isScanAlwaysAvailable() : false);
						
					} else if(action.equals(ACTION_RESTARTSERVICE) && srvIntent != null) {
						srvIntent.setAction(ACTION_RESTARTSERVICE);
						startService(srvIntent);	
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(ACTION_RESTARTSERVICE); //To restart the service
			// Screen on/off broadcasts reach only receivers registered at runtime, which is why
			// both receivers are registered here.
			registerReceiver(bReceiver, filter);

			//Register AutoWifiOnOff 
			wififilter = new IntentFilter();
			wififilter.addAction(Intent.ACTION_SCREEN_ON);
			wififilter.addAction(Intent.ACTION_SCREEN_OFF);
			wififilter.addAction(ACTION_TURNOFF_ALARM);
			// ACTION_TURNOFF_ALARM is also the action of the PendingIntent built in startAlarm; that
			// intent names AutoWifiOnOff, so the alarm reaches it as the receiver declared in the
			// manifest.
			registerReceiver(mAutoWifiOnOff,wififilter);
			
			// The first scan fires one interval after now; reusing REQCODE with
			// FLAG_UPDATE_CURRENT means a later onCreate replaces this alarm instead of adding a
			// second one.
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(this, AutoWifiOnOff.class).setAction(AutoWifiOnOff.ACTION_SCAN_ALARM);
			// Periodic scan every mAlarmInterval (5 min), handled by AutoWifiOnOff's
			// ACTION_SCAN_ALARM branch
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AutoWifiOnOff.mAlarmInterval,
					AutoWifiOnOff.mAlarmInterval, PendingIntent.getBroadcast(this, REQCODE, i,
					PendingIntent.FLAG_UPDATE_CURRENT));

		}	

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent keeps the previously saved srvIntent.
		if(intent != null) {
			//When Service started
			srvIntent = intent;
		}

		if(mAutoWifiOnOff != null) {
		}

		//Read WiFi & Scan-Always-Available (SAA) state, scan when SAA is on
		WifiManager mWifimanager = (WifiManager)getSystemService(WIFI_SERVICE);
		if(mWifimanager != null) {
			mIsWifiOn = (mWifimanager != null ? mWifimanager.isWifiEnabled() : false);
			mIsSaaMode = (mWifimanager != null ? mWifimanager.isScanAlwaysAvailable() : false);
			// Without scan-always mode no scan is requested and the toast is shown on every start
			// command.
			if(mIsSaaMode == true) {	
				mWifimanager.startScan();
			} else {
				Toast.makeText(this, "Please enable \"Scan Always Available\" mode\n in Wi-Fi Setting for app to work", Toast.LENGTH_LONG).show();
			}
		}

		//always be running
        return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLowMemory() {
		// Read by onDestroy to choose between a normal teardown and a restart.
		mIsLowMemory = true;
	}

	@Override
	public void onDestroy() {

		//unregister receivers
		if(mIsLowMemory == false) {
			unregisterReceiver(bReceiver);
			unregisterReceiver(mAutoWifiOnOff);
		}
		
		mAutoWifiOnOff = null;
		// Quitting the looper ends the HandlerThread started in onCreate.
		mlooper.quit();
		mHandler = null; 
		// After a low-memory teardown the receivers were not unregistered, so bReceiver is still
		// there to catch this broadcast and start the service again with srvIntent.
		if(mIsLowMemory == true)
			sendBroadcastServiceRestart();
		mIsLowMemory = false;

		//Stop Alarm
		stopAlarm();

	}
	
	/**
	 * An implicit broadcast with only an action; the receiver registered in onCreate picks it up.
	 */
	public void sendBroadcastServiceRestart() {
		Intent mresintent = new Intent();
		mresintent.setAction(ACTION_RESTARTSERVICE);
		sendBroadcast(mresintent);
	}

	/**
	 * Posts to the background handler thread; mHandler is set only between onCreate and onDestroy.
	 */
	public static  void sendMsgToServiceHandler(int msg) {
		Message mMessage=mHandler.obtainMessage();
		mMessage.obj=null;
		mMessage.what=msg;
		mMessage.arg1=0;
		mMessage.arg2=0;
		mHandler.sendMessage(mMessage);
	}

	public class ServiceHandler extends Handler {

		public ServiceHandler(Looper mlooper) {
			super(mlooper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			}
		}

	}

	/**
	 * Each call moves the deadline to 60 s after the latest call: calls at t=0 s and t=40 s cancel
	 * the first alarm, and Wi-Fi turns off at t=100 s.
	 */
	public void startAlarm() {

		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if(pintent == null) {
			Intent i = new Intent(this, AutoWifiOnOff.class).setAction(ACTION_TURNOFF_ALARM);
			pintent = PendingIntent.getBroadcast(this, 22222, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			am.cancel(pintent);
		}
		// setExact with RTC_WAKEUP fires at the set wall-clock time even if the device is asleep.
		am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmIntv, pintent);

		if(isdebug) {
			Toast.makeText(this, "WiFi will turn-off in 60 secs", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * pintent is kept after cancelling, so a later startAlarm cancels and re-arms the same
	 * PendingIntent.
	 */
	public void stopAlarm() {

		if(pintent != null) {
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);		
			am.cancel(pintent);		
		}
	}

}
