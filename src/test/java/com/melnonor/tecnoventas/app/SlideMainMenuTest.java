/*
 * Checks the sliding menu shared by the app's SlidingActivity screens, driving real screens under
 * Robolectric after TestApp.firstRun has seeded the database from TestServer. openMenu taps the
 * action bar's home action, then reads each entry's title from the menu list's adapter. tap looks
 * a title up in that list and clicks the row at its index. The tests walk every entry screen to
 * screen, check the extra first entry an open visit adds, and check that an xlarge landscape
 * configuration keeps the menu open without sliding.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.melnonor.tecnoventas.app.sql.SQLite;
import com.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sliding menu behind every SlidingActivity. */
@RunWith(RobolectricTestRunner.class)
public class SlideMainMenuTest {

	/**
	 * Runs once after all tests of the class, so the python process TestApp.firstRun starts does
	 * not outlive them.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	private static boolean menuShown(SlidingActivity a) {
		// The menu counts as shown when the sliding menu's first child is VISIBLE; both openMenu
		// and the large-landscape test rely on this check.
		return a.getSlidingMenu().getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/** Taps the home action of the screen's bar and returns the titles the menu shows. */
	private static List<String> openMenu(SlidingActivity a) {
		// Precondition: the menu starts closed, so a screen that opened it by itself would fail
		// here, before the tap.
		assertTrue(!menuShown(a));
		((ActionBar) a.findViewById(R.id.actionbar)).getChildAt(1).performClick();
		// The screen's class name is the failure message, so a broken hop in the walk names its
		// screen.
		assertTrue(a.getClass().getSimpleName(), menuShown(a));
		ListView list = a.findViewById(R.id.listSlidingMenu);
		List<String> titles = new ArrayList<>();
		// Rows come straight from the adapter rather than from the ListView's laid-out children,
		// so every entry is read even when the list has not drawn it.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) row(list, i).findViewById(R.id.titulo)).getText().toString());
		return titles;
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a new row on each call; the row is detached
		// and serves only to read its text or to be passed as the clicked view.
		return list.getAdapter().getView(i, null, list);
	}

	private static void tap(SlidingActivity a, List<String> titles, String title) {
		ListView list = a.findViewById(R.id.listSlidingMenu);
		// indexOf gives -1 for a title the menu lacks; the same index serves as position and id.
		int i = titles.indexOf(title);
		// performItemClick reaches the list's item listener without touch events.
		list.performItemClick(row(list, i), i, i);
	}

	@Test
	public void homeOpensTheMenuAndEveryEntryNavigates() throws Exception {
		TestApp.firstRun();
		SlidingActivity a = Robolectric.buildActivity(Activity_Clientes.class).setup().get();
		List<String> titles = openMenu(a);
		// With no open visit, Clientes heads the menu; openVisitAddsItsEntry checks the other
		// case.
		assertEquals("[Clientes, Productos, Visitas, Facturas, Mensajes, Mi cuenta, Dep\u00f3sitos]", titles.toString());
		ListView list = a.findViewById(R.id.listSlidingMenu);
		// The Clientes row's subtitle counts active and inactive clients in the seeded data.
		assertEquals("8 activos, 2 inactivos", ((TextView) row(list, 0).findViewById(R.id.subtitulo)).getText().toString());
		// the screen's own entry does nothing
		tap(a, titles, "Clientes");
		// No intent is queued, so the current screen's own entry neither starts nor restarts
		// anything.
		assertNull(shadowOf(a).getNextStartedActivity());

		// Each other entry is visited once and the walk ends on Clientes, closing the loop where
		// it began.
		String[] hops = { "Productos", "Visitas", "Facturas", "Mensajes", "Mi cuenta", "Dep\u00f3sitos", "Clientes" };
		for (String hop : hops) {
			tap(a, titles, hop);
			Intent next = shadowOf(a).getNextStartedActivity();
			// Each hop finishes the current screen and starts the next with
			// FLAG_ACTIVITY_CLEAR_TOP, so screens do not pile up on the back stack.
			assertTrue(hop, a.isFinishing());
			assertTrue(hop, (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			// The next screen is built from the captured intent; titles is read again from its own
			// menu before the next tap.
			a = TestApp.open(next);
			System.out.println("Pantalla: " + a.getClass().getSimpleName());
			titles = openMenu(a);
		}
		assertTrue(a instanceof Activity_Clientes);
	}

	@Test
	public void openVisitAddsItsEntry() throws Exception {
		SQLite db = TestApp.firstRun();
		// Starting a session for client J298765432 leaves an open visit that the Productos
		// screen's menu reads when it is built.
		new SessionCliente(Robolectric.buildActivity(Activity_Clientes.class).setup().get()).startSession("J298765432");
		SlidingActivity a = Robolectric.buildActivity(Activity_Productos.class).setup().get();
		List<String> titles = openMenu(a);
		// With a visit open, Visita activa is put ahead of the other entries and its subtitle
		// names the visit's client.
		assertEquals("Visita activa", titles.get(0));
		ListView list = a.findViewById(R.id.listSlidingMenu);
		assertEquals("Bodega El Sam\u00e1n", ((TextView) row(list, 0).findViewById(R.id.subtitulo)).getText().toString());
		tap(a, titles, "Visita activa");
		assertEquals(Activity_Session.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Marking every visit isSync=0 leaves no open visit, so the next screen built puts
		// Clientes first again.
		db.execute("update tblUpVisitas set isSync=0");
		a = Robolectric.buildActivity(Activity_Productos.class).setup().get();
		assertEquals("Clientes", openMenu(a).get(0));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeLandscapeScreenKeepsTheMenuOpen() throws Exception {
		TestApp.firstRun();
		SlidingActivity a = Robolectric.buildActivity(Activity_Clientes.class).setup().get();
		assertTrue(menuShown(a));
		assertTrue(!a.getSlidingMenu().isSlidingEnabled());
		assertEquals(View.GONE, ((ActionBar) a.findViewById(R.id.actionbar)).getChildAt(1).getVisibility());
	}
}
