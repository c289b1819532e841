/*
 * Starts AutoService with the main screen's Start Service button and checks what it sets up and
 * tears down: registered receivers, the repeating scan alarm and the one-shot turn-off alarm, scan
 * requests, toasts, and the static flags set from screen, Wi-Fi and network broadcasts. scans()
 * counts the SCAN_RESULTS_AVAILABLE_ACTION broadcasts, one per scan requested. Where earlier steps
 * also scan, a test compares the count before and after an event instead of checking an absolute
 * number.
 */
package com.syvoto.android.autowifienable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.syvoto.android.wifi.AutoWifiOnOff;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** AutoService started and stopped from the main screen. */
public class ServiceTest extends AppTestBase {

	/**
	 * The repeating alarm is told apart from the one-shot turn-off by its interval; get(0) fails
	 * the test if none was scheduled.
	 */
	ScheduledAlarm scanAlarm() {
		return alarmsEvery(AutoWifiOnOff.mAlarmInterval).get(0);
	}

	@Test
	public void startRegistersReceiversSchedulesScanAlarmAndScans() {
		wifi.setWifiEnabled(false);
		inRange("Elsewhere");
		startService(launch().get());

		assertEquals("Service Started", ShadowToast.getTextOfLatestToast());
		// the manifest's AutoWifiOnOff, the service's receiver and its AutoWifiOnOff
		assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(AutoWifiOnOff.ACTION_SCAN_ALARM,
				shadowOf(scanAlarm().operation).getSavedIntent().getAction());
		// one scan from AutoWifiOnOff's set-up, one from onStartCommand
		assertEquals(2, scans());
	}

	@Test
	public void startWithoutScanAlwaysAvailableAsksForItInsteadOfScanning() {
		// With the global scan-always setting at 0, starting the service must request no scan and
		// instead ask the user with a toast.
		Settings.Global.putInt(app.getContentResolver(), "wifi_scan_always_enabled", 0);
		inRange("Elsewhere");
		startService(launch().get());

		assertEquals(0, scans());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enable"));
	}

	@Test
	public void stopUnregistersReceiversAndCancelsTurnOffAlarm() {
		save("HomeNet", WifiConfiguration.Status.ENABLED);
		inRange("Elsewhere");
		MainActivity main = launch().get();
		ServiceController<AutoService> service = startService(main);
		// The two alarms are the repeating scan alarm and the one-shot turn-off for HomeNet being
		// out of range.
		assertEquals(2, alarms().getScheduledAlarms().size());

		click(main, "Stop Service");
		assertEquals(AutoService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Service Stopped", ShadowToast.getTextOfLatestToast());
		// Robolectric only records the stop request; destroy is what runs the service's teardown.
		service.destroy();

		// Afterwards only the manifest's receiver is still registered and only the repeating scan
		// alarm is left, so the teardown cancels the turn-off alarm but keeps the scan alarm.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(1, alarmsEvery(AutoWifiOnOff.mAlarmInterval).size());

		// started again, it schedules a new turn-off for the network still out of range
		startService(main);
		assertEquals(1, alarmsEvery(0).size());
	}

	@Test
	public void periodicAlarmAsksForScan() {
		wifi.setWifiEnabled(false);
		inRange("Elsewhere");
		startService(launch().get());
		int before = scans();
		// Firing the repeating alarm must lead to at least one more scan request.
		alarms().fireAlarm(scanAlarm());
		idle();
		assertTrue(scans() > before);
	}

	@Test
	public void screenEventsScanAndScreenOnRestartsService() {
		wifi.setWifiEnabled(false);
		inRange("Elsewhere");
		ServiceController<AutoService> service = startService(launch().get());
		int before = scans();

		send(Intent.ACTION_SCREEN_OFF);
		assertFalse(AutoService.isScreenOn);
		assertTrue(scans() > before);

		send(Intent.ACTION_USER_PRESENT);
		assertTrue(AutoService.isUserPresent);

		before = scans();
		// Screen on sets isScreenOn, clears isUserPresent, requests a scan and starts the service
		// again with ACTION_RESTARTSERVICE.
		send(Intent.ACTION_SCREEN_ON);
		assertTrue(AutoService.isScreenOn);
		assertFalse(AutoService.isUserPresent);
		assertTrue(scans() > before);
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(AutoService.ACTION_RESTARTSERVICE, restart.getAction());

		before = scans();
		// Delivering that restart intent to the running service must scan again; startId 2 follows
		// the first start's 1.
		service.withIntent(restart).startCommand(0, 2);
		assertTrue(scans() > before);
	}

	@Test
	public void stateBroadcastsUpdateFlags() {
		startService(launch().get());

		wifi.setWifiEnabled(false);
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		idle();
		assertFalse(AutoService.mIsWifiOn);
		assertEquals("Turning Off WiFi", ShadowToast.getTextOfLatestToast());

		wifi.setWifiEnabled(true);
		// This broadcast has no extras, so mIsWifiOn becomes true only from the manager's enabled
		// state.
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(AutoService.mIsWifiOn);

		for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[] {
				NetworkInfo.DetailedState.CONNECTED, NetworkInfo.DetailedState.DISCONNECTED }) {
			// The last argument, isConnected, follows the state, and isWifiConnected must match it
			// for both states.
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
							ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED)));
			idle();
			assertEquals(state == NetworkInfo.DetailedState.CONNECTED, AutoWifiOnOff.isWifiConnected);
		}
	}

	@Test
	public void lowMemoryDestroyKeepsReceiversAndRestarts() {
		ServiceController<AutoService> service = startService(launch().get());
		// Calling onLowMemory before destroy must keep all three receivers and ask for a restart,
		// unlike a plain stop; the base class resets mIsLowMemory before each test.
		service.get().onLowMemory();
		service.destroy();
		// Runs whatever destroy posted to the main looper before the checks.
		idle();

		assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(AutoService.ACTION_RESTARTSERVICE, restart.getAction());
		assertEquals(AutoService.class.getName(), restart.getComponent().getClassName());
	}
}
