/*
 * Keeps Wi-Fi state in static fields and switches Wi-Fi on when a scan finds a saved, enabled
 * network in range, or asks the service to schedule a turn-off timeout when none is in range.
 * Screen, connectivity and alarm broadcasts each start a scan when scan-always-available mode is
 * on. The resulting scan-results broadcast drives the on/off decision, and the service's turn-off
 * action then disables Wi-Fi. All state is static, so every instance shares it. The four-argument
 * constructor must run first to set the managers; until then, most branches do nothing.
 */
package com.syvoto.android.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.syvoto.android.autowifienable.AutoService;

import java.util.ArrayList;
import java.util.List;

/**
 * It is used to register for broadcast intents for
 * WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, connectivity-change,
 * WifiManager.WIFI_STATE_CHANGED_ACTION, intent.ACTION_USER_PRESENT,
 * intent.ACTION_SCREEN_ON
 *
 */
public class AutoWifiOnOff extends BroadcastReceiver {

	public static final String TAG = "AutoWifiOnOff";
	public static boolean isdebug = true;
	public static final String ACTION_SCAN_ALARM = "com.syvoto.android.autowifionoff.MYALARM";
	public static final int mAlarmInterval = 300000; // 5 min
	public static AutoService mAutoService = null;
	public static WifiManager mWifiManager = null;

	public static ConnectivityManager mConnectivityManager = null;
	public static NetworkInfo mNetworkInfo = null;
	/**
	 * Set only by the four-argument constructor from getWifiState(); it is used just for logging
	 * there.
	 */
	public static int mWifiState = WifiManager.WIFI_STATE_DISABLED;

	private static boolean mIsWifiOn = false;
	public static boolean isSaaMode = true;
	private static boolean isCaptivePortal = false;
	private static boolean isScreenOn = true; // default value
	private static boolean isUserPresent = true;
	private static boolean alarmIsSet = false;

	/**
	 * Refreshed in place on each scan result; the same list object stays reachable through this
	 * static field.
	 */
	public static ArrayList<WifiConfiguration> wconfiglist = new ArrayList<WifiConfiguration>();
	public static boolean isWifiConnected = false;
	public static ArrayList<ScanResult> mScanResult = new ArrayList<ScanResult>();

	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (isdebug) {
			Log.i(TAG, "[yk2:] " + intent);
		}// if isdebug end

		// A broadcast with a null or empty action is ignored before any state changes.
		if (action == null || action.equals("")) {
			return;
		}
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) // Wifi State
		// changed
		// Action
		{
			// A missing extra reads as UNKNOWN and counts as off. Enabling and disabling fall to
			// the default case and leave mIsWifiOn unchanged.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			switch (state) {
			case WifiManager.WIFI_STATE_DISABLED:
				if (isdebug) {
					Log.i(TAG, "[yk2:] Wifi is disabled");
				}
				mIsWifiOn = false;
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				if (isdebug) {
					Log.i(TAG, "[yk2:] Wifi is enabled");
				}
				mIsWifiOn = true;
				break;
			case WifiManager.WIFI_STATE_UNKNOWN:
				if (isdebug) {
					Log.i(TAG, "[yk2:] Wifi is unknown");
				}
				mIsWifiOn = false;
				break;
			default:
			}// switch end
			// Re-read in every branch so it follows the current device setting. With no manager it
			// is false, which suppresses every scan request below.
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);

		}// if WifiManager.WIFI_STATE_CHANGED_ACTION end

		else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) // Scan
		// results
		// available
		// Action
		{

			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);

			if (mWifiManager != null) {

				List<ScanResult> scanlist = mWifiManager.getScanResults();
				if (isdebug) {
					Log.i(TAG, "[yk2:] No. of Scan Results: "
							+ scanlist.size());// Scan results
				}// if isdebug end

				// Clearing and refilling replaces the old results rather than appending, so
				// matching sees only the latest scan.
				mScanResult.clear();
				mScanResult.addAll(scanlist);
				if (isdebug) {
					Log.i(TAG, "[yk2:] new scan results size = "
							+ mScanResult.size());
				}

				if (mScanResult != null && mScanResult.size() > 0) {

					for (int i = 0; i < mScanResult.size(); i++) {

						if (isdebug) {
							Log.i(TAG, "[yk2:] " + i + ". "
									+ mScanResult.get(i).toString());
						}// if isdebug end

					}// for end
				}// if scanresult !=null end

				List<WifiConfiguration> wc = null;
				if (mWifiManager != null) {
					wc = mWifiManager.getConfiguredNetworks();
				}
				// When getConfiguredNetworks() returns null, the previous list is kept and
				// matching uses the last known configurations.
				if (wc != null) {
					wconfiglist.clear();
					wconfiglist.addAll(wc);
					if (isdebug) {
						Log.i(TAG,
								"[yk2:] IF wc.size = "
										+ (wc != null ? wc.size() : 0)
										+ ", wificonfiglist.size= "
										+ wconfiglist.size());
					}
				}
				if (isdebug) {
					Log.i(TAG, "[yk2:] wconfiglist.size = "
							+ (wconfiglist != null ? wconfiglist.size() : 0));
				}

				WifiConfiguration config = null;
				ScanResult scanresult = null;
				boolean found = false;
				if (wconfiglist != null && wconfiglist.size() > 0
						&& mScanResult != null && mScanResult.size() > 0) {

					// Stops at the first saved network that is in range. Configurations with
					// DISABLED status are skipped, and only ENABLED or CURRENT ones are compared.
					for (int i = 0; i < wconfiglist.size() && found == false; i++) {
						config = wconfiglist.get(i);
						if (isdebug) {
							Log.i(TAG, "[yk2:] " + i + ". " + config);
						}// if isdebug end
						if (config.status == WifiConfiguration.Status.DISABLED) {
							continue;
						} else if (config.status == WifiConfiguration.Status.ENABLED
								|| config.status == WifiConfiguration.Status.CURRENT) {
							for (int j = 0; j < mScanResult.size(); j++) {
								// Reset for each scan entry. Only the break below leaves it true,
								// which also ends the outer loop.
								found = false;
								scanresult = mScanResult.get(j);
								if (isdebug) {
									Log.i(TAG, "[yk2:] config.ssid= "
											+ config.SSID + ", scan.ssid= \""
											+ scanresult.SSID
											+ "\", config.status= "
											+ config.status);
								}
								// Null or empty configuration SSIDs can never match, so every scan
								// entry is skipped for them.
								if (config.SSID == null
										|| config.SSID.equals("")) {
									continue;
								}
								// Saved SSIDs carry surrounding quotes, so the scan SSID is
								// wrapped before comparing. For example, config "\"Home\"" matches
								// a scan SSID of Home. An unquoted config SSID never matches.
								if (config.SSID
										.equals("\"" + scanresult.SSID + "\"")) {
									found = true;
									if (isdebug) {
										Log.i(TAG, "[yk2:] found config= "
												+ config);
									}
									if (isdebug) {
										Log.i(TAG, "[yk2:] found scanresult = "
												+ scanresult);
									}
									break;
								}
							}// inner for end
						}
					}// outer for end

					// If either list is empty, this whole decision is skipped: Wi-Fi is neither
					// turned on nor scheduled off.
					if (found) {
						if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
							if (isdebug) {
							       Log.i(TAG, "[yk2:] Turning On Wifi ....");
							    }
							 mWifiManager.setWifiEnabled(true);
						} 
						// A saved network in range cancels a pending turn-off timeout.
						if (alarmIsSet) {
							mAutoService.stopAlarm();
							alarmIsSet = false;
						}
					}
					else {
						// alarmIsSet stops every later scan from scheduling another timeout while
						// one is pending. It is cleared when the turn-off action below is received,
						// when a saved network is found, and when a new service sets this up.
						if (!found && mWifiManager != null && mWifiManager.isWifiEnabled() && !alarmIsSet) {
							if (isdebug) {
							       Log.i(TAG, "[yk2:] Schedule timeout to turn Off Wifi ....");
							    }
							 // The turn-off timeout comes back later as
							 // AutoService.ACTION_TURNOFF_ALARM, handled at the end of this
							 // method.
							 mAutoService.startAlarm();
							 alarmIsSet = true;
						}

					}

				}// if

			}// outermost if
		}// ScanResults end

		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))// Network
		// state
		// changed
		// Action
		{
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);
			mNetworkInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			// Only Wi-Fi network info updates the connection flag; other network types just log.
			if (mNetworkInfo != null
					&& mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (isdebug) {
					Log.i(TAG, "[yk2:] Wifi Network state is - "
							+ mNetworkInfo.getDetailedState());
				}
				// Cleared first, so any detailed state other than CONNECTED, such as CONNECTING,
				// leaves the flag false.
				isWifiConnected = false;
				if (mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
					isWifiConnected = true;
				} else if (mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
					isWifiConnected = false;
				}
			} else {
				if (isdebug) {
					Log.i(TAG, "[yk2:] NetworkType is not Wifi");
				}
			}

		}// NETWORK_STATE_CHANGED_ACTION end
		else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			if (isdebug) {
				Log.i(TAG, "[yk2:] Screen is On");
			}
			isScreenOn = true;
			// Screen-on alone does not mean the user is present. That flag becomes true only when
			// ACTION_USER_PRESENT arrives.
			isUserPresent = false;
			boolean status = false;
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);
			if (isSaaMode) {
				// The startScan() result is only logged. The scan itself answers later as
				// SCAN_RESULTS_AVAILABLE_ACTION.
				status = ((mWifiManager != null) ? mWifiManager.startScan()
						: false);
			}
			if (isdebug && status) {
				Log.i(TAG, "[yk2:] Wifi scan is triggered");
			}
		}// ACTION_SCREEN_ON end
		else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			if (isdebug) {
				Log.i(TAG, "[yk2:] Screen is Off");
			}
			// Screen-off also requests a scan, so the on/off decision still runs while the display
			// is dark.
			isScreenOn = false;
			isUserPresent = false;
			boolean status = false;
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);
			if (isSaaMode) {
				status = ((mWifiManager != null) ? mWifiManager.startScan()
						: false);
			}
			if (isdebug && status) {
				Log.i(TAG, "[yk2:] Wifi scan is triggered");
			}
		}// ACTION_SCREEN_OFF end
		else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			if (isdebug) {
				Log.i(TAG, "[yk2:] " + action);
			}
			isUserPresent = true;
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);
			// On unlock, Wi-Fi on/off is read directly from the manager instead of waiting for a
			// state broadcast.
			mIsWifiOn = ((mWifiManager != null) ? mWifiManager.isWifiEnabled()
					: false);
		}// ACTION_USER_PRESENT end
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// A connectivity change starts a scan, so losing or gaining a network re-runs the
			// saved-network check.
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);
			mIsWifiOn = ((mWifiManager != null) ? mWifiManager.isWifiEnabled()
					: false);
			boolean status = false;
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);
			if (isSaaMode) {
				status = ((mWifiManager != null) ? mWifiManager.startScan()
						: false);
			}
			if (isdebug && status) {
				Log.i(TAG, "[yk2:] Wifi scan is triggered");
			}
		}// CONNECTIVITY_CHANGE END
		else if (action.equals(ACTION_SCAN_ALARM)) {

			// The periodic scan alarm only requests a scan; the decision happens when its results
			// arrive.
			boolean status = false;
			if (isdebug) {
				Log.i(TAG, "[yk2:] AutoWifiOnOff Alarm triggered");
			}
			isSaaMode = ((mWifiManager != null) ? mWifiManager
					.isScanAlwaysAvailable() : false);
			if (isSaaMode) {
				status = ((mWifiManager != null) ? mWifiManager.startScan()
						: false);
			}
			if (isdebug && status) {
				Log.i(TAG, "[yk2:] Wifi scan is triggered");
			}

		}
		else if (action.equals(AutoService.ACTION_TURNOFF_ALARM)) {
			
			// Turning Wi-Fi off here produces a WIFI_STATE_CHANGED broadcast, which updates
			// mIsWifiOn.
			if (mWifiManager != null ) {
				mWifiManager.setWifiEnabled(false);
			}
			
			// Cleared so a later scan with no saved network in range can schedule a new timeout.
			alarmIsSet = false;
			
			if (isdebug) {
				Log.i(TAG, "[yk2:] Wifi will Turn Off Now");
			}
		}	// AutoService.ACTION_TURNOFF_ALARM end
	}// onReceived end

	/**
	 * Instances built without arguments rely on the static managers and service set by the other
	 * constructor.
	 */
	public AutoWifiOnOff() {
	}

	/**
	 * Stores the service and managers in static fields shared with every instance. A null manager
	 * causes an early return, leaving the mode and state fields at their previous values and
	 * starting no scan.
	 */
	public AutoWifiOnOff(AutoService ds, ConnectivityManager cm, WifiManager wm) {

		Log.i(TAG, "[yk2:] AutoWifiOnOff invoked");
		mAutoService = ds;
		// The previous service cancelled its turn-off timeout when it was destroyed.
		alarmIsSet = false;
		mConnectivityManager = cm;
		mWifiManager = wm;
		if (mWifiManager == null) {
			if (isdebug) {
				Log.e(TAG, "[yk2:] Wifi Mgr is null ...");
			}
			return;
		}

		if (mConnectivityManager == null) {
			if (isdebug) {
				Log.e(TAG, "[yk2:] Connection Manager is null ...");
			}
			return;
		}

		// Initial mode and on/off values, so decisions made before any state broadcast use real
		// values.
		isSaaMode = ((mWifiManager != null) ? mWifiManager
				.isScanAlwaysAvailable() : false);
		mIsWifiOn = ((mWifiManager != null) ? mWifiManager.isWifiEnabled()
				: false);
		mWifiState = mWifiManager.getWifiState();
		if (mWifiState == WifiManager.WIFI_STATE_DISABLED) {
			if (isdebug) {
				Log.e(TAG, "[yk2:] Wifi is disabled... ");
			}
		} else if (mWifiState == WifiManager.WIFI_STATE_ENABLED) {
			if (isdebug) {
				Log.e(TAG, "[yk2:] Wifi is enabled");
			}
		}
		// An initial scan makes the first on/off decision without waiting for a screen,
		// connectivity or alarm broadcast.
		if (isSaaMode) {
			if (mWifiManager != null) {
				mWifiManager.startScan();
			}
		}

	}// constructor end

	/**
	 * Changes the static flag for every instance. The info log on entry and the constructor's
	 * first log are written regardless of this flag.
	 */
	public void setWifiDebugEnabled(boolean isDebug) {
		Log.i(TAG, "[yk2:] setWifiDebugEnabled= " + isDebug);
		isdebug = isDebug;

	}

}// class end
