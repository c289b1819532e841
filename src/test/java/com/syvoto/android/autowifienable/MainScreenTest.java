/*
 * Launches MainActivity through the launcher intent and checks its action bar, its four buttons,
 * and which ways of leaving start or stop AutoService. Robolectric's shadow of the application
 * records service start and stop intents, which the tests read with getNextStartedService and
 * getNextStoppedService.
 */
package com.syvoto.android.autowifienable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, its Exit, and leaving it another way. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void launcherOpensMainScreenWithActionBarAndButtons() {
		MainActivity main = launch().get();
		assertTrue(main.getSupportActionBar().isShowing());
		View bar = main.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
		// The container keeps its background in a private field, so it is read by reflection; the
		// expected color has alpha FF, so it is opaque.
		ColorDrawable background = ReflectionHelpers.getField(bar, "mBackground");
		assertEquals(0xFF00C4CD, background.getColor());
		for (String label : new String[] { "Start Service", "Stop Service", "Exit", "Saved Networks" })
			assertTrue(button(main, label) instanceof Button);
	}

	@Test
	public void exitStopsServiceAndClosesWithoutRestart() {
		ActivityController<MainActivity> main = launch();
		click(main.get(), "Exit");
		assertEquals(AutoService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
		// Destroying the activity is the path that starts the service in the next test; after
		// Exit, no start may be recorded.
		main.pause().stop().destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void leavingWithoutExitStartsService() {
		// The full lifecycle runs to destroy without Exit being clicked, and that must start
		// AutoService.
		launch().pause().stop().destroy();
		assertEquals(AutoService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
