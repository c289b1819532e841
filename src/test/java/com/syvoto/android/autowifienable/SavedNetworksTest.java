/*
 * Opens the saved networks list from the main screen and checks its rows and row colors, the Wi-Fi
 * toggle, check-box and Select All selection, deleting, and how the list reacts to Wi-Fi
 * broadcasts. openList saves three networks with different statuses and keeps their ids, so later
 * checks can compare against the Wi-Fi manager's saved list. It must run before list, rowText,
 * check and button(int), because they read views of the activity it stores in main. The selection
 * lives in the static MyListAdapter.selectlist, which the base class clears before each test.
 */
package com.syvoto.android.autowifienable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/** The saved networks screen, opened from the main screen. */
public class SavedNetworksTest extends AppTestBase {
	/**
	 * Kept so a test can drive the lifecycle to destroy after Exit and confirm that no service
	 * start follows.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;
	/**
	 * Ids returned by addNetwork; tests use them to remove particular networks and to check which
	 * one survives a delete.
	 */
	int home, cafe, old;

	/** Saves HomeNet, CafeNet (the current network) and OldNet, and opens the list. */
	void openList() {
		// In this save order, row 0 is HomeNet, row 1 is the current CafeNet and row 2 is the
		// disabled OldNet, which the row checks rely on.
		home = save("HomeNet", WifiConfiguration.Status.ENABLED);
		cafe = save("CafeNet", WifiConfiguration.Status.CURRENT);
		old = save("OldNet", WifiConfiguration.Status.DISABLED);
		controller = launch();
		main = controller.get();
		click(main, "Saved Networks");
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.listview);
	}

	TextView rowText(int row) {
		// getChildAt counts only the row views currently laid out, so a row index is a position
		// among the visible views.
		return (TextView) list().getChildAt(row).findViewById(R.id.text);
	}

	void check(int row) {
		// The click goes to the row's check box, and idle then runs whatever the click posted to
		// the main looper.
		list().getChildAt(row).findViewById(R.id.chkbox).performClick();
		idle();
	}

	/**
	 * Looked up by id because these labels change with state and contain a line break.
	 */
	Button button(int id) {
		return (Button) main.findViewById(id);
	}

	ArrayList<Integer> savedIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Reads the Wi-Fi manager itself rather than the list, so deletes are checked against what
		// was really removed.
		for (WifiConfiguration config : wifi.getConfiguredNetworks())
			ids.add(config.networkId);
		return ids;
	}

	@Test
	public void listsSavedNetworksWithCurrentInRed() {
		openList();
		assertEquals(3, list().getChildCount());
		assertEquals("Turn Off\nWifi", button(R.id.button_wifi).getText().toString());
		// Row 0 must equal the first saved configuration's toString, cut before the character that
		// precedes "FQDN".
		String description = wifi.getConfiguredNetworks().get(0).toString();
		assertEquals(description.substring(0, description.indexOf("FQDN") - 1),
				rowText(0).getText().toString());
		// The current network's row starts with "* ID: " and its id and is drawn in #FFCC0000; the
		// other rows are black.
		assertTrue(rowText(1).getText().toString().startsWith("* ID: " + cafe));
		assertEquals(Color.parseColor("#FFCC0000"), rowText(1).getCurrentTextColor());
		assertEquals(Color.BLACK, rowText(0).getCurrentTextColor());

		// A fresh launch with Wi-Fi off must offer Turn On and show no rows, even though three
		// networks are still saved.
		wifi.setWifiEnabled(false);
		main = launch().get();
		click(main, "Saved Networks");
		assertEquals("Turn On\nWifi", button(R.id.button_wifi).getText().toString());
		assertEquals(0, list().getChildCount());
	}

	/** A Wi-Fi manager that gives no saved networks list, as during a Wi-Fi transition. */
	@Implements(WifiManager.class)
	public static class NoAnswerWifiManager extends ShadowWifiManager {
		/**
		 * Counts the calls, so a screen that keeps asking after a null answer fails with a message
		 * instead of looping.
		 */
		int asked;

		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			if (++asked > 100)
				throw new AssertionError("asked " + asked + " times for the saved networks");
			return null;
		}
	}

	@Test
	@Config(shadows = NoAnswerWifiManager.class)
	public void listOpensEmptyWhenNoSavedNetworksAreGiven() {
		// openList still saves three networks through the inherited addNetwork, yet the list must
		// open empty.
		openList();
		assertEquals("Turn Off\nWifi", button(R.id.button_wifi).getText().toString());
		assertEquals(0, list().getChildCount());
	}

	@Test
	public void toggleWifiFlipsLabelAndResetsSelection() {
		openList();
		// "All" finds the Select All button by its text, and the click changes that label to
		// UnSelect.
		click(main, "All");
		assertEquals("UnSelect\nAll", button(R.id.button_selectall).getText().toString());

		button(R.id.button_wifi).performClick();
		idle();
		assertFalse(wifi.isWifiEnabled());
		// After a click the toggle reads "WiFi" with a capital F, while on opening and after a
		// broadcast it reads "Wifi"; each check matches its own spelling exactly.
		assertEquals("Turn On\nWiFi", button(R.id.button_wifi).getText().toString());
		assertEquals("Select\nAll", button(R.id.button_selectall).getText().toString());
		// Toggling Wi-Fi clears the static selection, so a later Delete cannot act on rows checked
		// earlier.
		assertTrue(MyListAdapter.selectlist.isEmpty());

		button(R.id.button_wifi).performClick();
		idle();
		assertTrue(wifi.isWifiEnabled());
		assertEquals("Turn Off\nWiFi", button(R.id.button_wifi).getText().toString());
	}

	@Test
	public void refreshReloadsAndKeepsListOnEmptyAnswer() {
		openList();
		wifi.removeNetwork(home);
		click(main, "Refresh");
		assertEquals(2, list().getChildCount());

		// Once the other two are removed the manager has no saved networks, yet Refresh must keep
		// the two rows already shown.
		wifi.removeNetwork(cafe);
		wifi.removeNetwork(old);
		click(main, "Refresh");
		assertEquals(2, list().getChildCount());
	}

	@Test
	public void checkingRowsSelectsAndDeleteRemovesByParsedId() {
		openList();
		// Delete with nothing checked removes nothing.
		click(main, "Delete");
		assertEquals(3, savedIds().size());

		// Checking the same row twice unchecks it and leaves the selection empty.
		check(0);
		check(0);
		assertTrue(MyListAdapter.selectlist.isEmpty());
		// the current network reads "* ID: n", the disabled one "- DSBLE\nID: n"
		check(1);
		// Rows 1 and 2 use the two text formats above; only home must survive, so the id has to be
		// read correctly from each.
		check(2);
		click(main, "Delete");
		assertEquals(1, savedIds().size());
		assertEquals(home, (int) savedIds().get(0));
		// ShadowWifiManager records that the configuration was saved after the removal.
		assertTrue(shadowOf(wifi).wasConfigurationSaved());
		assertEquals(1, list().getChildCount());
	}

	@Test
	public void checkedRowScrolledOutOfSightStaysSelected() {
		// Net0 is saved before openList's networks, so it is row 0 of nine rows, and scrolling a
		// page down brings other rows in over reused views.
		int first = save("Net0", WifiConfiguration.Status.ENABLED);
		for (int n = 1; n < 6; n++)
			save("Net" + n, WifiConfiguration.Status.ENABLED);
		openList();
		check(0);
		// a page down: the checked row's view is reused for a row scrolled in
		list().scrollListBy(list().getHeight());
		idle();
		click(main, "Delete");
		// The selection follows the network, not the view: Net0 is deleted even though its row is
		// off screen.
		assertFalse(savedIds().contains(first));
	}

	@Test
	public void deletingLeavesOnlyCurrentNetworkRed() {
		openList();
		// Deleting HomeNet moves CafeNet to row 0; the red must move with it, and OldNet, now row
		// 1, must be black.
		check(0);
		click(main, "Delete");
		assertEquals(2, list().getChildCount());
		assertEquals(Color.parseColor("#FFCC0000"), rowText(0).getCurrentTextColor());
		assertEquals(Color.BLACK, rowText(1).getCurrentTextColor());
	}

	@Test
	public void selectAllChecksEveryRowAndDeleteRemovesThem() {
		openList();
		click(main, "All");
		// With only three rows every row is laid out, so each check box can be read.
		for (int row = 0; row < 3; row++)
			assertTrue(((CheckBox) list().getChildAt(row).findViewById(R.id.chkbox)).isChecked());
		click(main, "Delete");
		assertTrue(savedIds().isEmpty());
	}

	@Test
	public void removeAllRemovesEveryListedNetwork() {
		openList();
		// "Remove" clears every listed network without any selection.
		click(main, "Remove");
		assertTrue(savedIds().isEmpty());
		assertEquals(0, list().getChildCount());
	}

	@Test
	public void goBackOpensMainScreenAndExitClosesWithoutService() {
		openList();
		// Back starts an intent for MainActivity.
		click(main, "Back");
		assertEquals(MainActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The list is shown inside the same MainActivity, so Exit here must finish it, and
		// destroying it must start no service.
		click(main, "Exit");
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void wifiBroadcastsUpdateLabelAndRefreshList() {
		openList();
		wifi.setWifiEnabled(false);
		// The broadcast carries no EXTRA_WIFI_STATE, yet the toggle must still switch to Turn On.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		assertEquals("Turn On\nWifi", button(R.id.button_wifi).getText().toString());

		save("NewNet", WifiConfiguration.Status.ENABLED);
		// A connected Wi-Fi network-state broadcast must reload the list so that NewNet shows as a
		// fourth row.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
		idle();
		assertEquals(4, list().getChildCount());
	}
}
