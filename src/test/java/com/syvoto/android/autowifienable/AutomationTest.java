/*
 * Drives AutoWifiOnOff with scan results and checks when it turns Wi-Fi on and when it schedules
 * the one-shot turn-off alarm. Each test uses save and inRange to set the saved networks and
 * visible SSIDs before the service starts or a SCAN_RESULTS_AVAILABLE_ACTION broadcast is sent, so
 * the outcome depends on what is in place at that moment.
 */
package com.syvoto.android.autowifienable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** AutoWifiOnOff acts on the scan results that the system sends it. */
public class AutomationTest extends AppTestBase {

	@Test
	public void savedNetworkInRangeTurnsWifiOn() {
		// Wi-Fi starts off and no scan broadcast is sent, so only the service's start-up pass can
		// turn it on.
		wifi.setWifiEnabled(false);
		save("HomeNet", WifiConfiguration.Status.ENABLED);
		// HomeNet is the second result, so a match on any scanned SSID counts, not just the first.
		inRange("Elsewhere", "HomeNet");
		startService(launch().get());
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void onlyEnabledOrCurrentSavedNetworkWithQuotedSsidMatches() {
		wifi.setWifiEnabled(false);
		// The service starts before anything is saved, so the checks below come only from the
		// explicit broadcasts.
		startService(launch().get());
		save("OldNet", WifiConfiguration.Status.DISABLED);
		// Unlike save, this SSID has no surrounding quotes; although it is enabled and in range,
		// it must not count as a match.
		WifiConfiguration bare = new WifiConfiguration();
		bare.SSID = "BareNet";
		bare.status = WifiConfiguration.Status.ENABLED;
		wifi.addNetwork(bare);

		inRange("OldNet", "BareNet", "Elsewhere");
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertFalse(wifi.isWifiEnabled());

		// A saved network with status CURRENT counts, as ENABLED does.
		save("CafeNet", WifiConfiguration.Status.CURRENT);
		inRange("CafeNet");
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void noSavedNetworkInRangeTurnsWifiOffOnceAfterAMinute() {
		// Wi-Fi keeps its Robolectric default, which the check after the second scan expects to be
		// on.
		save("HomeNet", WifiConfiguration.Status.ENABLED);
		inRange("Elsewhere");
		long start = System.currentTimeMillis();
		startService(launch().get());
		assertEquals("WiFi will turn-off in 60 secs", ShadowToast.getTextOfLatestToast());
		assertEquals(1, alarmsEvery(0).size());
		assertTrue(alarmsEvery(0).get(0).getTriggerAtMs() >= start + AutoService.alarmIntv);

		// A scan while a turn-off is pending adds no second one-shot alarm, and Wi-Fi stays on
		// until the alarm fires.
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertEquals(1, alarmsEvery(0).size());
		assertTrue(wifi.isWifiEnabled());

		// Idling the main looper runs the alarm's receiver, which turns Wi-Fi off and leaves no
		// one-shot alarm.
		alarms().fireAlarm(alarmsEvery(0).get(0));
		idle();
		assertFalse(wifi.isWifiEnabled());
		assertEquals(0, alarmsEvery(0).size());

		// With Wi-Fi back on and still no saved network in range, the next scan schedules a fresh
		// turn-off.
		wifi.setWifiEnabled(true);
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertEquals(1, alarmsEvery(0).size());
	}

	@Test
	public void savedNetworkBackInRangeCancelsPendingTurnOff() {
		save("HomeNet", WifiConfiguration.Status.ENABLED);
		inRange("Elsewhere");
		startService(launch().get());
		assertEquals(1, alarmsEvery(0).size());

		// Bringing the saved network into range cancels the pending alarm; losing it again
		// schedules a new one.
		inRange("HomeNet");
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertEquals(0, alarmsEvery(0).size());

		inRange("Elsewhere");
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertEquals(1, alarmsEvery(0).size());
	}
}
