/*
 * Robolectric tests of Activity_Clientes and the screens it opens: the client list with its
 * filters and search, the add-client dialog with its checks, the per-client action menu and its
 * intents, the send/edit/schedule dialogs, and the deposits screen. Each test starts from
 * TestApp.firstRun and drives the UI through the action bar, whose action buttons are reached by
 * index in the order the screen added them. Results are checked in three places: the list's count
 * text, the toasts and alert messages, and the tblUp* rows the actions leave with isSync 0.
 * Because taps and reloads are asynchronous, helpers idle the main looper or wait for the bar's
 * progress indicator to hide before reading anything.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.markupartist.android.widget.ActionBar;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The clients list, adding a client, the actions on a client and its deposits. */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	private static ActionBar bar(Activity a) {
		return a.findViewById(R.id.actionbar);
	}

	/** Taps the n-th action button of the bar (in the order the screen added them). */
	private static void action(Activity a, int n) {
		((ViewGroup) bar(a).getChildAt(4)).getChildAt(n).performClick();
	}

	/** Waits for the list reload the last tap started (the bar's progress indicator hides). */
	private static String loaded(Activity a) throws InterruptedException {
		// Child 3 of the bar is the progress indicator; once it is GONE the reload is done and the
		// count text in txtresult is current.
		TestApp.waitUntil(() -> bar(a).getChildAt(3).getVisibility() == View.GONE);
		return ((TextView) a.findViewById(R.id.txtresult)).getText().toString();
	}

	/**
	 * Builds each row with a null convertView and reads the TextView with the given id, giving one
	 * string per adapter position.
	 */
	private static List<String> texts(Adapter adapter, ViewGroup parent, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add(((TextView) adapter.getView(i, null, parent).findViewById(id)).getText().toString());
		return out;
	}

	private static Activity_Clientes clientes() throws InterruptedException {
		Activity_Clientes a = Robolectric.buildActivity(Activity_Clientes.class).setup().get();
		loaded(a);
		return a;
	}

	/** Taps the client named nombre and returns the titles of its action menu. */
	private static List<String> tapClient(Activity_Clientes a, String nombre) {
		ListView list = a.findViewById(R.id.lista);
		int pos = texts(list.getAdapter(), list, R.id.txtNombre).indexOf(nombre);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// The client's action menu is the newest AlertDialog; its titles are read from R.id.title
		// of each row.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		return texts(menu.getListView().getAdapter(), menu.getListView(), R.id.title);
	}

	private static void choose(Activity_Clientes a, String nombre, String entry) {
		List<String> titles = tapClient(a, nombre);
		// The titles are the failure message, so a missing entry shows what was offered instead.
		assertTrue(titles.toString(), titles.contains(entry));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(entry));
		// The click's effects are posted to the main looper, so it is idled before the caller
		// checks for started activities or new dialogs.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a dialog button (the dialog posts the tap to the main thread). */
	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String rows(SQLite db, String sql) {
		return db.getQuery(sql).toString();
	}

	@Test
	public void clientsListSearchesFiltersAndClears() throws Exception {
		TestApp.firstRun();
		Activity main = MiCuentaTest.main();
		((android.widget.GridView) main.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		Activity_Clientes a = TestApp.open(TestApp.waitForNext(main));
		// Unfiltered, all 10 clients are listed.
		assertEquals("Se encontraron 10 registros", loaded(a));
		TextView title = (TextView) bar(a).getChildAt(2);
		assertEquals("Clientes (Todos)", title.getText().toString());

		String[] filters = { "Por cobrar", "Sin deudas", "Visitados menos de 60 d\u00edas", "Visitados mas de 60 d\u00edas", "Inactivos" };
		// Filter i is menu item i + 1; the test that adds a client picks Inactivos as item 5,
		// matching index 4 here.
		int[] counts = { 4, 4, 4, 4, 2 };
		ListView list = a.findViewById(R.id.lista);
		for (int i = 0; i < filters.length; i++) {
			action(a, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i + 1);
			assertEquals(filters[i], "Se encontraron " + counts[i] + " registros", loaded(a));
			assertEquals("Clientes (" + filters[i] + ")", title.getText().toString());
		}
		// After the loop the Inactivos filter is still active, which lists these two clients.
		assertEquals("[Distribuidora Oriente, Licorer\u00eda El Puerto]", texts(list.getAdapter(), list, R.id.txtNombre).toString());
		action(a, 0);
		// Item 1 is Por cobrar, which brings back four clients.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		loaded(a);
		assertEquals("[Abasto La Esquina, Bodega El Sam\u00e1n, Panader\u00eda Do\u00f1a Carmen, Supermercado Los Andes]",
				texts(list.getAdapter(), list, R.id.txtNombre).toString());

		// search: every word must match; the clear action shows while there is search text
		action(a, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layBuscar).getVisibility());
		// Counted before any search text, so the clear action's appearance and removal can be
		// checked against it.
		int actions = bar(a).getActionCount();
		((EditText) a.findViewById(R.id.txtTextBuscar)).setText("la esq");
		// Both words must match: "la" and "esq" together match only one client.
		assertEquals("Se encontraron 1 registros de \"la esq\"", loaded(a));
		assertEquals("[Abasto La Esquina]", texts(list.getAdapter(), list, R.id.txtNombre).toString());
		assertEquals(actions + 1, bar(a).getActionCount());
		// searching within the filter still leaves out inactive clients (Distribuidora Oriente owes)
		((EditText) a.findViewById(R.id.txtTextBuscar)).setText("a");
		assertEquals("Se encontraron 4 registros de \"a\"", loaded(a));
		// clearing keeps the filter chosen before
		action(a, actions);
		assertEquals("Se encontraron 4 registros", loaded(a));
		assertEquals(actions, bar(a).getActionCount());
	}

	@Test
	public void addClientChecksNameAndIdThenSavesIt() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Clientes a = clientes();
		// The three actions are the filter (index 0), the search (index 1) and adding a client
		// (index 2).
		assertEquals(3, bar(a).getActionCount());
		// Each case is refused with its message: a missing name or id, an id that matches an
		// existing client once dots and dashes are dropped (J-30.123.456-1 against J301234561),
		// and an id under 4 characters.
		String[][] cases = {
				{ "", "V-11222333-4", "Debe indicar al menos el nombre y su identificaci\u00f3n." },
				{ "Kiosco Nuevo", "", "Debe indicar al menos el nombre y su identificaci\u00f3n." },
				{ "Otro Abasto", "J-30.123.456-1", "Ya existe un cliente con el mismo identificador." },
				{ "Kiosco Nuevo", "A-1", "El identificador debe contener como m\u00ednimo 4 caracteres." } };
		for (String[] c : cases) {
			addClient(a, c[0], c[1]);
			// The id is the assertion message so a failing case can be told apart.
			assertEquals(c[1], c[2], alertMessage());
		}
		// None of the refused attempts may leave a row to upload.
		assertEquals("[]", rows(db, "select codigo from tblUpClientes"));

		// added from the "Inactivos" filter: the filter and its title go back to "Todos"
		action(a, 0);
		// Item 5 selects Inactivos, so the save below must reset the filter.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		loaded(a);
		addClient(a, "Kiosco Nuevo", "V-11.222.333-4");
		// After saving, the list is searched by the new client's name.
		assertEquals("Se encontraron 1 registros de \"Kiosco Nuevo\"", loaded(a));
		assertEquals("Clientes (Todos)", ((TextView) bar(a).getChildAt(2)).getText().toString());
		// From V-11.222.333-4 the code keeps only V112223334, while rif drops the dots but keeps
		// the dashes; price level 1 is stored.
		String row = "codigo=V112223334 nombre=Kiosco Nuevo rif=V-11222333-4 direccion=Calle 1 telefono=0212-1112233 email=kiosco@correo.example precio=1";
		String cols = "'codigo='||codigo||' nombre='||nombre||' rif='||rif||' direccion='||direccion||' telefono='||telefono||' email='||email||' precio='||precio as r";
		assertEquals("[r=" + row + "]", rows(db, "select " + cols + " from clientes where codigo='V112223334'"));
		assertEquals("[r=" + row + "]", rows(db, "select " + cols + " from tblUpClientes"));

		db.execute("update config set agrega_clientes=0");
		// With agrega_clientes=0, a newly built screen offers only two actions, so the add action
		// is gone.
		assertEquals(2, bar(clientes()).getActionCount());
	}

	private static void addClient(Activity_Clientes a, String nombre, String rif) {
		// Index 2 is the add action; every field is filled before the positive button so only name
		// and id vary between cases.
		action(a, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.txtNombre)).setText(nombre);
		((EditText) d.findViewById(R.id.txtRif)).setText(rif);
		((EditText) d.findViewById(R.id.txtDir)).setText("Calle 1");
		((EditText) d.findViewById(R.id.txtTel)).setText("0212-1112233");
		((EditText) d.findViewById(R.id.txtEmail)).setText("kiosco@correo.example");
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void clientActionsOpenVisitInvoicesInfoAndMaps() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Clientes a = clientes();
		assertEquals("[Iniciar visita, Cuentas por cobrar, Dep\u00f3sitos de pago, Informaci\u00f3n general, Enviar lista de precios, Enviar cat\u00e1logo, "
				+ "Programar visitas, Editar correo, Editar tel\u00e9fono para notificar, Ruta, \u00bfComo llegar?, Ubicaci\u00f3n en mapa]",
				tapClient(a, "Abasto La Esquina").toString());
		// The map-location entry is not offered for Bodega El Samán.
		assertFalse(tapClient(a, "Bodega El Sam\u00e1n").contains("Ubicaci\u00f3n en mapa"));

		choose(a, "Abasto La Esquina", "Cuentas por cobrar");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_Facturas.class.getName(), next.getComponent().getClassName());
		assertEquals("J301234561", next.getStringExtra("cli"));
		choose(a, "Abasto La Esquina", "Ruta, \u00bfComo llegar?");
		// The route opens a Google Maps URL with the client's latitude and longitude as daddr,
		// while the map entry uses a geo: URI with the same pair.
		assertEquals("http://maps.google.com/maps?daddr=10.5061,-66.9146", shadowOf(a).getNextStartedActivity().getDataString());
		choose(a, "Abasto La Esquina", "Ubicaci\u00f3n en mapa");
		assertEquals("geo:10.5061,-66.9146", shadowOf(a).getNextStartedActivity().getDataString());

		choose(a, "Abasto La Esquina", "Informaci\u00f3n general");
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		List<String> keys = texts(info.getListView().getAdapter(), info.getListView(), R.id.title);
		assertTrue(keys.toString(), keys.containsAll(List.of("Nombre", "Tel\u00e9fonos", "Telefono SMS", "Contacto", "D\u00edas de cr\u00e9dito")));
		// With CALL_PHONE granted, tapping Teléfonos starts ACTION_CALL with the client's number.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		shadowOf(info).clickOnItem(keys.indexOf("Tel\u00e9fonos"));
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, next.getAction());
		assertEquals("tel:0212-5551234", next.getDataString());
		shadowOf(info).clickOnItem(keys.indexOf("Correo electr\u00f3nico"));
		// The mail intent is wrapped in the started intent's EXTRA_INTENT, as a chooser carries
		// it.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("abasto.esquina@correo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// a visit: Iniciar visita opens the session and is no longer offered
		choose(a, "Abasto La Esquina", "Iniciar visita");
		assertEquals(Activity_Session.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The open visit is the tblUpVisitas row with isSync=-1.
		assertEquals("[cliente=J301234561]", rows(db, "select cliente from tblUpVisitas where isSync=-1"));
		// While a visit is open, no client offers Iniciar visita.
		assertFalse(tapClient(a, "Bodega El Sam\u00e1n").contains("Iniciar visita"));

		// the last order is offered once a printer is set up and the client has an order
		assertFalse(tapClient(a, "Abasto La Esquina").contains("\u00daltimo pedido emitido"));
		db.execute("update config set printer='00:11:22:33:44:55', forfactura='1'");
		// A printer and forfactura in config, plus a visit with an order total and order number,
		// are what make the last-order entry appear.
		db.execute("update tblUpVisitas set pedido='85.2', corpedido='00000121', isSync=0");
		choose(a, "Abasto La Esquina", "\u00daltimo pedido emitido");
		AlertDialog peds = ShadowAlertDialog.getLatestAlertDialog();
		View ped = peds.getListView().getAdapter().getView(0, null, peds.getListView());
		assertEquals("00000121", ((TextView) ped.findViewById(R.id.txtNombre)).getText().toString());
		// The row's btnAdd starts Activity_Print with tipo factura.
		ped.findViewById(R.id.btnAdd).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_Print.class.getName(), next.getComponent().getClassName());
		assertEquals("factura", next.getStringExtra("tipo"));
	}

	@Test
	public void clientActionsSendListsEditContactsAndScheduleVisits() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Clientes a = clientes();
		// price list and catalogue: the address must be present and valid
		String[][] sends = { { "Enviar lista de precios", null, "Correo procesado con \u00e9xito!" },
				{ "Enviar cat\u00e1logo", "", "Debe indicar un correo electr\u00f3nico" },
				{ "Enviar cat\u00e1logo", "no-es-correo", "El correo suministrado es inv\u00e1lido" },
				{ "Enviar cat\u00e1logo", "otro@correo.example", "Correo procesado con \u00e9xito!" } };
		// A null address keeps the client's e-mail that the dialog fills in; the other rows type
		// an address before sending.
		for (String[] s : sends) {
			choose(a, "Abasto La Esquina", s[0]);
			Dialog d = ShadowDialog.getLatestDialog();
			EditText to = d.findViewById(R.id.txtTo);
			if (s[1] == null) assertEquals("abasto.esquina@correo.example", to.getText().toString());
			else to.setText(s[1]);
			((EditText) d.findViewById(R.id.txtComentario)).setText("Saludos");
			d.findViewById(R.id.btnEnviar).performClick();
			assertEquals(s[2], ShadowToast.getTextOfLatestToast());
		}
		// Only the two accepted sends wrote rows; the empty and malformed addresses left nothing.
		assertEquals("[r=J301234561 abasto.esquina@correo.example Saludos 0]", rows(db, "select cliente||' '||correo||' '||comentario||' '||isSync as r from tblUpListaPrecios"));
		assertEquals("[r=J301234561 otro@correo.example]", rows(db, "select cliente||' '||correo as r from tblUpCatalogo"));

		// e-mail and SMS number: invalid input is refused, valid input is stored
		choose(a, "Abasto La Esquina", "Editar correo");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("malo@");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Correo inv\u00e1lido", ShadowToast.getTextOfLatestToast());
		choose(a, "Abasto La Esquina", "Editar correo");
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("nuevo@correo.example");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Correo procesado con \u00e9xito!", ShadowToast.getTextOfLatestToast());
		// A valid address is both queued in tblUpMailCli with isSync 0 and written to the client
		// row.
		assertEquals("[r=J301234561 nuevo@correo.example 0]", rows(db, "select cliente||' '||correo||' '||isSync as r from tblUpMailCli"));
		assertEquals("[email=nuevo@correo.example]", rows(db, "select email from clientes where codigo='J301234561'"));

		choose(a, "Abasto La Esquina", "Editar tel\u00e9fono para notificar");
		d = ShadowAlertDialog.getLatestAlertDialog();
		EditText sms = (EditText) shadowOf(d).getView();
		// The dialog is filled with the client's current SMS number.
		assertEquals("04141234567", sms.getText().toString());
		sms.setText("04149876543");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("[r=J301234561 04149876543 0]", rows(db, "select cliente||' '||numero||' '||isSync as r from tblUpSMSCli"));

		// scheduled visits: the day buttons show clientes.dias and the choice is written back
		choose(a, "Bodega El Sam\u00e1n", "Programar visitas");
		d = ShadowAlertDialog.getLatestAlertDialog();
		ToggleButton lun = d.findViewById(R.id.btnLun);
		ToggleButton mie = d.findViewById(R.id.btnMie);
		// The toggles follow clientes.dias: Lunes and Viernes on, Miércoles off.
		assertTrue(lun.isChecked() && !mie.isChecked() && ((ToggleButton) d.findViewById(R.id.btnVie)).isChecked());
		mie.setChecked(true);
		((EditText) d.findViewById(R.id.txtInterval)).setText("14");
		press(d, DialogInterface.BUTTON_POSITIVE);
		// Accepting reloads the list, so the test waits for it before reading the rows.
		loaded(a);
		// Adding Miércoles to Lunes and Viernes stores dias as 246, together with visita 1 and the
		// 14-day interval.
		assertEquals("[r=J298765432 1 14 246 0]", rows(db, "select cliente||' '||visita||' '||intervalo||' '||dias||' '||isSync as r from tblUpProvis"));
		assertEquals("[r=1 14 246]", rows(db, "select visita||' '||intervalo||' '||dias as r from clientes where codigo='J298765432'"));
	}

	@Test
	public void clientDepositsListAndAddWithAmountCheck() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Clientes clientes = clientes();
		choose(clientes, "Abasto La Esquina", "Dep\u00f3sitos de pago");
		Activity a = TestApp.open(shadowOf(clientes).getNextStartedActivity());
		assertEquals("Dep\u00f3sitos de Abasto La Esquina", ((TextView) bar(a).getChildAt(2)).getText().toString());
		// The client starts with no deposits.
		assertEquals("Se encontraron 0 registros", loaded(a));

		action(a, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.txtFecha).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 2 is March; the row stores it as 07/03/2024.
		picker.updateDate(2024, 2, 7);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		((EditText) d.findViewById(R.id.txtNombre)).setText("00112233");
		((EditText) d.findViewById(R.id.txtDescripcion)).setText("Banesco");
		// Both "1.500,00" and "-50" are refused: the dialog stays open and no deposit row is
		// written.
		for (String monto : new String[] { "1.500,00", "-50" }) {
			((EditText) d.findViewById(R.id.txtMonto)).setText(monto);
			d.findViewById(R.id.btnOK).performClick();
		}
		assertTrue(d.isShowing());
		assertEquals("[]", rows(db, "select codigo from tblUpDepositosCli"));

		((EditText) d.findViewById(R.id.txtMonto)).setText("1500.75");
		d.findViewById(R.id.btnOK).performClick();
		assertFalse(d.isShowing());
		assertEquals("Se encontraron 1 registros", loaded(a));
		assertEquals("[r=J301234561 1500.75 00112233 07/03/2024 Banesco 0]",
				rows(db, "select cliente||' '||monto||' '||numero||' '||fecha||' '||banco||' '||isSync as r from tblUpDepositosCli"));
		ListView list = a.findViewById(R.id.lista);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("00112233", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// A deposit not yet synced shows as Por sincronizar.
		assertEquals("Por sincronizar", ((TextView) row.findViewById(R.id.sub3)).getText().toString());
	}
}
