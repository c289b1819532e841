package com.syvoto.android.autowifienable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.syvoto.android.wifi.AutoWifiOnOff;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up: the app's static state is cleared between tests, the app is launched through its
 * manifest, and its buttons are clicked by their labels.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	Application app;
	WifiManager wifi;

	@Before
	public void clearStaticState() {
		AutoService.mHandler = null;
		AutoService.pintent = null;
		AutoService.srvIntent = null;
		AutoService.mIsLowMemory = false;
		ReflectionHelpers.setStaticField(AutoWifiOnOff.class, "alarmIsSet", false);
		MyListAdapter.selectlist.clear();
		MyListAdapter.checkAll = false;
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	/** Launches the manifest's launcher activity as the launcher would. */
	ActivityController<MainActivity> launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** Starts AutoService as the system does for the main screen's Start button. */
	ServiceController<AutoService> startService(Activity main) {
		click(main, "Start Service");
		return Robolectric.buildService(AutoService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
	}

	static View button(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	static void click(Activity activity, String label) {
		button(activity, label).performClick();
		idle();
	}

	ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	/** The scheduled alarms that repeat every interval ms; 0 for the one-shot ones. */
	List<ScheduledAlarm> alarmsEvery(long interval) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (alarm.getIntervalMs() == interval)
				found.add(alarm);
		return found;
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a network in the Wi-Fi manager and returns its network id. */
	int save(String ssid, int status) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.status = status;
		return wifi.addNetwork(config);
	}

	void inRange(String... ssids) {
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
	}

	/** Scans asked for: the system answers each one with SCAN_RESULTS_AVAILABLE_ACTION. */
	int scans() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction()))
				n++;
		return n;
	}
}
