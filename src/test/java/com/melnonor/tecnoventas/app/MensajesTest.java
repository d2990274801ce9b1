/*
 * Robolectric tests of the messages screens: the user list opened from main menu entry 4 with an
 * unread count per row, the conversation a row opens, and sending a message, which is queued in
 * tblUpMensajes. Both tests start from the data TestApp.firstRun() seeds, which, as asserted,
 * holds two users with two messages in each conversation. The users screen's controller is kept
 * through the first test so that pausing and resuming it shows the counts re-read after the
 * conversation marked its messages read.
 */
package com.melnonor.tecnoventas.app;

import static com.melnonor.tecnoventas.app.MiCuentaTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Users with their unread counts, a conversation, sending a message. */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {

	/**
	 * JUnit runs this once, after every test in the class has run.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/**
	 * Builds row i's view from the adapter with no view to recycle, so it reflects the adapter's
	 * data even for rows not laid out, and reads its subtitle.
	 */
	private static String unread(Activity main, int i) {
		ListView list = main.findViewById(R.id.lista);
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.subtitle)).getText().toString();
	}

	@Test
	public void conversationMarksReadAndSends() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity menu = MiCuentaTest.main();
		((GridView) menu.findViewById(R.id.grid)).performItemClick(null, 4, 4);
		// The users screen is built from the intent the menu tap started, so it gets whatever
		// extras the menu set; the controller is kept so the screen can be paused and resumed
		// later.
		ActivityController<Activity_MensajesMain> users = Robolectric.buildActivity(Activity_MensajesMain.class, shadowOf(menu).getNextStartedActivity()).setup();
		Activity main = users.get();
		assertEquals("2 usuarios", text(main, R.id.txtresult));
		assertEquals("1 sin leer", unread(main, 0));
		assertEquals("1 sin leer", unread(main, 1));

		ListView list = main.findViewById(R.id.lista);
		// Position and id are both 1; the intent this starts must name sup01 in the extra usuario.
		list.performItemClick(null, 1, 1);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals("sup01", chat.getStringExtra("usuario"));
		Activity mensajes = TestApp.open(chat);
		assertEquals("2 mensajes encontrados", text(mensajes, R.id.txtresult));
		// Opening the conversation marks its messages read: afterwards no sup01 row has a status
		// below 2.
		assertEquals("0", db.getQuery("select count(*) as n from mensajes where usuario='sup01' and status<2").get(0).getAsString("n"));

		EditText sms = mensajes.findViewById(R.id.txtPrecioUnit);
		// Sending with the text field empty must queue nothing.
		mensajes.findViewById(R.id.imageButton1).performClick();
		assertEquals("0", db.getQuery("select count(*) as n from tblUpMensajes").get(0).getAsString("n"));
		sms.setText("Voy hoy a l'Esquina");
		mensajes.findViewById(R.id.imageButton1).performClick();
		// The four columns are joined with '|' so one assertion checks them all; the apostrophe
		// comes through intact, with status 2 and isSync 0.
		assertEquals("Voy hoy a l'Esquina|sup01|2|0", db.getQuery("select mensaje||'|'||usuario||'|'||status||'|'||isSync as m from tblUpMensajes").get(0).getAsString("m"));
		assertEquals("", sms.getText().toString());
		assertEquals("3 mensajes encontrados", text(mensajes, R.id.txtresult));
		ListView chatList = mensajes.findViewById(R.id.lista);
		assertEquals("Voy hoy a l'Esquina", ((TextView) chatList.getAdapter().getView(2, null, chatList).findViewById(R.id.text3)).getText().toString());

		// back in the users list, only admin still has an unread message
		users.pause().resume();
		assertEquals("1 sin leer", unread(main, 0));
		assertEquals("0 sin leer", unread(main, 1));
	}

	@Test
	public void withoutUsersTheAdminConversationOpensDirectly() throws Exception {
		SQLite db = TestApp.firstRun();
		// With every user deleted the list would be empty, so the screen finishes itself and
		// starts the admin conversation instead.
		db.execute("delete from usuarios");
		Activity main = Robolectric.buildActivity(Activity_MensajesMain.class).setup().get();
		assertTrue(main.isFinishing());
		Activity mensajes = TestApp.open(shadowOf(main).getNextStartedActivity());
		// The conversation's title sits in the action bar's third child.
		assertEquals("Administrador", ((TextView) ((android.view.ViewGroup) mensajes.findViewById(R.id.actionbar)).getChildAt(2)).getText().toString());
		assertEquals("2 mensajes encontrados", text(mensajes, R.id.txtresult));
	}
}
