/*
 * Tests of Mi cuenta: its General, Resumen, Presupuestos, Pedidos, Cobranzas and Sistema tabs, its
 * options menu and the user switching behind its action bar button. Its static helpers are shared
 * with MensajesTest and PedidoTest: they build visits as the screens would, open activities from
 * the intents they start, read texts from views and list rows, and answer the latest dialog.
 * Expected figures come partly from the seeded data and partly from queries run through
 * TestServer, so they follow whatever visits the server holds. Visit codes are Unix seconds, so
 * code that creates visits sleeps between them to keep the codes distinct.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTabHost;

/** Mi cuenta, its tabs and its menu. */
@RunWith(RobolectricTestRunner.class)
public class MiCuentaTest {

	/**
	 * JUnit runs this once, after every test in the class.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/**
	 * A visit as the screens make it: Activity_Clientes starts it, AddPro adds the lines
	 * {producto, precio, cantidad, iva}, ActivityTab_Cobranza an advance payment, ActivityTab_Finalizar
	 * closes or pauses it. Returns its code.
	 */
	static String visita(Activity from, String cliente, double cobro, boolean pausar, Object[]... lineas) throws Exception {
		// The session is started, given its lines and an optional advance payment, then paused or
		// closed with "Gestión efectiva", in that order.
		SQLite db = SQLite.getInstance(from);
		SessionCliente session = new SessionCliente(from);
		session.startSession(cliente);
		String codigo = session.getCodigo();
		// Each line is cast as {String, Double, Double, Double}; a line written with an int
		// literal such as 10 instead of 10.0 boxes to Integer and throws ClassCastException.
		for (Object[] l : lineas)
			TestApp.orderLine(db, System.currentTimeMillis() / 1000, codigo, (String) l[0], (Double) l[1], (Double) l[2], (Double) l[3]);
		if (cobro > 0) {
			ContentValues f = new ContentValues();
			// The payment's code is the current Unix second, cast to int.
			f.put("codigo", (int) (System.currentTimeMillis() / 1000));
			f.put("visita", codigo);
			f.put("factura", "ANTICIPO");
			f.put("monto", cobro + "");
			// The payment is stored with isSync -1.
			f.put("isSync", -1);
			db.insert("tblUpCobranzaFacturas", f);
		}
		if (pausar) session.pauseSession();
		else session.closeSession("Gestión efectiva");
		// visit codes are Unix seconds (and a paused order takes code + 1)
		Thread.sleep(2100);
		// The returned code is the one the session had before pausing, even though a paused order
		// moves to that code plus one.
		return codigo;
	}

	/**
	 * setup() runs the activity through create, start and resume; the user name is filled in
	 * later, so the poll waits until txtUserName is non-empty before returning.
	 */
	static Activity_Main main() throws Exception {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		TestApp.waitUntil(() -> ((TextView) main.findViewById(R.id.txtUserName)).getText().length() > 0);
		return main;
	}

	/** Main menu entry 5 opens Mi cuenta. */
	static Activity_MiCuenta miCuenta(Activity main) {
		((GridView) main.findViewById(R.id.grid)).performItemClick(null, 5, 5);
		// Position and id are both 5; Mi cuenta is created from the intent the main menu started.
		return TestApp.open(shadowOf(main).getNextStartedActivity());
	}

	/** The tab's activity, started with the intent the host gives it. */
	static <T extends Activity> T tab(Activity host, String tag) {
		// The tab's content intent is taken from the shadow of its spec and opened as a separate
		// activity, outside the host's window.
		TabHost th = host.findViewById(android.R.id.tabhost);
		ShadowTabHost sh = shadowOf(th);
		return TestApp.open(shadowOf(sh.getSpecByTag(tag)).getContentAsIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the row view with no view to recycle and reads the TextView with the given id.
	 */
	static String row(ListView list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * The latest AlertDialog shown anywhere, so callers read it right after the action that opens
	 * it.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the latest dialog's positive button. */
	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted, such as a follow-up dialog, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsListTheAccount() throws Exception {
		// Three visits: a closed order for J301234561, a closed presupuesto for J298765432 while
		// isCot is "cot", and a paused order with a 30 advance for V123456780; isCot is set back
		// to "ped" before the third.
		SQLite db = TestApp.firstRun();
		Activity_Main main = main();
		String ped = visita(main, "J301234561", 0, false, new Object[]{"7591004500014", 1.2, 10.0, 0.0});
		SQLite.setLocalSetting("isCot", "cot");
		String cot = visita(main, "J298765432", 0, false, new Object[]{"7591004500069", 2.1, 2.0, 16.0});
		SQLite.setLocalSetting("isCot", "ped");
		String pausa = visita(main, "V123456780", 30, true, new Object[]{"7591004500076", 0.9, 5.0, 16.0});
		// Pausing moves the order to the next code: a pausa of "1000" gives movido "1001".
		String movido = (Long.parseLong(pausa) + 1) + "";

		Activity_MiCuenta cuenta = miCuenta(main);
		TabHost th = cuenta.findViewById(android.R.id.tabhost);
		// Mi cuenta opens on its General tab.
		assertEquals("General", th.getCurrentTabTag());

		// General: goals from config, aging of the synced invoices
		Activity general = tab(cuenta, "General");
		assertEquals("Meta Bs. 5,000.00", text(general, R.id.txtMetaPed));
		assertEquals("Bs. 122.15", text(general, R.id.txtPorVencer));
		assertEquals("Bs. 120.50", text(general, R.id.txt60Dias));
		assertEquals("Bs. 861.20", text(general, R.id.txt90Dias));
		assertEquals("Bs. 1,103.85", text(general, R.id.txtTotalDev));
		// The month total is summed on the server over visits with a positive pedido whose inicio
		// falls in the current year and month, printed with two decimals and passed through the
		// app's own formatter.
		String mes = TestServer.sql("select printf('%.2f', ifnull(sum(pedido),0)) from visitas where pedido>0"
				+ " and strftime('%Y%m','now')=strftime('%Y%m',inicio,'unixepoch')");
		assertEquals("Total Bs. " + new Utils().NumberFormat(mes), text(general, R.id.txtTotalPed));

		// Resumen: the range is read when Desde or Hasta changes; a wide range takes all the server's visits
		Activity resumen = tab(cuenta, "Resumen");
		((EditText) resumen.findViewById(R.id.txtHasta)).setText("31/12/2099");
		((EditText) resumen.findViewById(R.id.txtDesde)).setText("01/01/2000");
		// The divisor is the server's visit count, so a server with no visits would make the
		// division below throw.
		int visitas = Integer.parseInt(TestServer.sql("select count(*) from visitas"));
		int efectivas = Integer.parseInt(TestServer.sql("select count(*) from visitas where cobranza>0 or pedido>0"));
		// Integer arithmetic, multiplying before dividing: 7 effective of 9 visits gives 700 / 9 =
		// 77, so "Efectividad 77.00%"; dividing first would give 0.
		String efectividad = "Efectividad " + efectivas * 100 / visitas + ".00%";
		assertEquals(efectividad, text(resumen, R.id.txtEfectividad));
		assertEquals("Bs. " + TestServer.sql("select printf('%.2f', sum(cobranza)) from visitas") + " en cobranzas.", text(resumen, R.id.txtCobranza));
		assertEquals("Bs. " + TestServer.sql("select printf('%.2f', sum(pedido)) from visitas") + " en pedidos.", text(resumen, R.id.txtPedidos));
		// The 60-day aging figure comes from the seeded data and does not depend on the range.
		assertEquals("Bs. 390.00", text(resumen, R.id.txt60Dias));
		((EditText) resumen.findViewById(R.id.txtHasta)).setText("02/01/2000");
		// A range ending 02/01/2000 holds no visits, and that case is shown as "0%" with no
		// decimals.
		assertEquals("Efectividad 0%", text(resumen, R.id.txtEfectividad));
		((EditText) resumen.findViewById(R.id.txtDesde)).setText("01/01/2000");
		// Setting Desde again makes the screen read the range once more, with the same result.
		assertEquals("Efectividad 0%", text(resumen, R.id.txtEfectividad));

		// Presupuestos: the COT visit only; a tap opens it as presupuesto
		Activity cots = tab(cuenta, "Presupuestos");
		ListView lc = cots.findViewById(R.id.lista);
		// Only the visit made while isCot was "cot" is listed.
		assertEquals(1, lc.getAdapter().getCount());
		assertEquals("Bodega El Samán", row(lc, 0, R.id.title));
		// Bodega El Samán's 5% discount: 2.1 × 2 = 4.20, less 5% is 3.99, plus 16% IVA is 4.6284,
		// shown as 4.63; this tab writes "Codigo" without the accent.
		assertEquals("Codigo: 00000122\r\n1 items. Bs. 4.63", row(lc, 0, R.id.sub2));
		lc.performItemClick(null, 0, 0);
		Intent det = shadowOf(cots).getNextStartedActivity();
		assertEquals(Activity_Pedido.class.getName(), det.getComponent().getClassName());
		assertEquals(cot, det.getStringExtra("visita"));
		// The default passed is true, so the extra must be present and false for the detail to
		// open as a presupuesto.
		assertFalse(det.getBooleanExtra("isPed", true));

		// Pedidos: the paused visit's order went to a closed visit (code + 1); newest first
		Activity sync = tab(cuenta, "Pedidos");
		ListView lp = sync.findViewById(R.id.lista);
		// The closed order and the visit that took the paused order, newest first, so ped is row
		// 1.
		assertEquals(2, lp.getAdapter().getCount());
		assertEquals("Farmacia Santa Rosa", row(lp, 0, R.id.title));
		assertEquals("Abasto La Esquina", row(lp, 1, R.id.title));
		assertEquals("Por sincronizar", row(lp, 1, R.id.sub3));
		lp.performItemClick(null, 1, 1);
		assertEquals(ped, shadowOf(sync).getNextStartedActivity().getStringExtra("visita"));
		// resend (no printer): the service had synced it
		db.execute("update tblUpVisitas set isSync=1 where codigo=" + ped);
		// btnUpdate reloads the list, so the isSync just written shows as "Sincronizado".
		sync.findViewById(R.id.btnUpdate).performClick();
		assertEquals("Sincronizado", row(lp, 1, R.id.sub3));
		// The long-click listener is called directly with no view; confirming "Reenviar
		// información" puts isSync back to 0.
		lp.getOnItemLongClickListener().onItemLongClick(lp, null, 1, 1);
		assertEquals("Reenviar información", shadowOf(dialog()).getTitle().toString());
		ok();
		assertEquals("Por sincronizar", row(lp, 1, R.id.sub3));
		assertEquals("0", db.getQuery("select isSync from tblUpVisitas where codigo=" + ped).get(0).getAsString("isSync"));
		// The paused visit's line for 7591004500076 now belongs to the code after pausa.
		assertEquals(movido, db.getQuery("select visita from tblUpPedidos where producto='7591004500076'").get(0).getAsString("visita"));

		// Cobranzas: the paused visit is resumed
		Activity cobs = tab(cuenta, "Cobranzas");
		ListView lb = cobs.findViewById(R.id.lista);
		assertEquals(1, lb.getAdapter().getCount());
		// The paused visit with its 30 advance; this tab writes the amount with no decimals.
		assertEquals("Código: 00000051\r\nBs. 30", row(lb, 0, R.id.sub2));
		assertEquals("En pausa", row(lb, 0, R.id.sub3));
		// Confirming "Reanudar visita" makes pausa the active session again, with fin 0, and
		// leaves its payment at isSync -1.
		lb.getOnItemLongClickListener().onItemLongClick(lb, null, 0, 0);
		assertEquals("Reanudar visita", shadowOf(dialog()).getTitle().toString());
		ok();
		SessionCliente s = new SessionCliente(main);
		assertEquals(pausa, s.getCodigo());
		assertEquals("0", s.getField("fin"));
		assertEquals("-1", db.getQuery("select isSync from tblUpCobranzaFacturas where visita=" + pausa).get(0).getAsString("isSync"));

		// with that visit active, another paused one cannot be resumed
		db.execute("update tblUpVisitas set isSync=2 where codigo=" + ped);
		sync.findViewById(R.id.btnUpdate).performClick();
		assertEquals("En pausa", row(lp, 1, R.id.sub3));
		lp.getOnItemLongClickListener().onItemLongClick(lp, null, 1, 1);
		assertEquals("No se puede reactivar esta visita porque ya posee una activa.", shadowOf(dialog()).getMessage().toString());
	}

	/** Taps the button that shows text. */
	static void tap(Activity a, String text) {
		// findViewsWithText matches views whose text contains the given text, ignoring case; the
		// first match is clicked, and no match throws IndexOutOfBoundsException.
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void sistemaTabSetsSyncPrinterAndMaintenance() throws Exception {
		// Sistema: the auto-sync toggle, the bluetooth printer, the update download, maintenance
		// and restore.
		SQLite db = TestApp.firstRun();
		Activity cuenta = miCuenta(main());
		Activity op = tab(cuenta, "Sistema");

		// btnLun is the auto-sync toggle, and it starts in the state the autoSync setting holds.
		ToggleButton auto = op.findViewById(R.id.btnLun);
		assertEquals(db.getSetting("autoSync").equals("true"), auto.isChecked());
		// setChecked notifies only on a change, so switching on first makes the switch off a real
		// change whatever the starting state.
		auto.setChecked(true);
		auto.setChecked(false);
		assertEquals("false", db.getSetting("autoSync"));
		// Switching auto-sync off also pauses the service's downloads; switching it on resumes
		// them.
		assertTrue(AppService.pauseDownload);
		assertEquals("La autosincronización ha sido desactivada", ShadowToast.getTextOfLatestToast());
		auto.setChecked(true);
		assertEquals("true", db.getSetting("autoSync"));
		assertFalse(AppService.pauseDownload);

		// Bluetooth off: the user is asked to switch it on
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, choosing the printer starts the system request to enable
		// bluetooth, for a result.
		shadowOf(bt).setEnabled(false);
		tap(op, "Impresora bluetooth");
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(op).getNextStartedActivityForResult().intent.getAction());
		// on: the paired printer chosen is stored in config and as local setting bt_printer
		shadowOf(bt).setEnabled(true);
		// A single paired device stands in as the printer.
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("Impresora 58mm");
		shadowOf(bt).setBondedDevices(Collections.singleton(printer));
		tap(op, "Impresora bluetooth");
		// Item 1 is the paired device; choosing it shows its name and stores its address in the
		// local setting bt_printer and in config.printer, with forfactura "01".
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Impresora 58mm", shadowOf(dialog()).getMessage().toString());
		assertEquals("00:11:22:33:44:55", SQLite.getLocalSetting("bt_printer"));
		ContentValues config = db.getQuery("select printer, forfactura from config").get(0);
		assertEquals("00:11:22:33:44:55", config.getAsString("printer"));
		assertEquals("01", config.getAsString("forfactura"));
		tap(op, "Impresora bluetooth");
		// Item 0 clears the printer in both places.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("", db.getSetting("printer"));
		assertEquals("", SQLite.getLocalSetting("bt_printer"));

		tap(op, "Descargar actualización");
		// The update is opened through ACTION_VIEW on an https address ending in app.apk.
		Intent apk = shadowOf(op).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, apk.getAction());
		assertTrue(apk.getDataString().endsWith("app.apk"));
		assertEquals("https", apk.getScheme());

		// maintenance: exact duplicates collapse, sync ends switched on
		int motivos = db.getQuery("select * from motivos").size();
		// Every motivos row is doubled; maintenance must bring the count back.
		db.execute("insert into motivos select * from motivos");
		tap(op, "Mantenimiento de la base de datos");
		// Maintenance runs behind a progress dialog, so the test waits until it is dismissed.
		TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(motivos, db.getQuery("select * from motivos").size());
		assertEquals("true", db.getSetting("autoSync"));

		// restore: synced tables and tblSync emptied, then a full sync from Start
		tap(op, "Restaurar datos");
		// After confirmation, restore empties clientes and tblSync, sets autoSync to "fullsync",
		// starts Start and finishes the screen.
		ok();
		assertEquals(0, db.getQuery("select * from clientes").size());
		assertEquals(0, db.getQuery("select * from tblSync").size());
		assertEquals("fullsync", db.getSetting("autoSync"));
		assertEquals(Start.class.getName(), shadowOf(op).getNextStartedActivity().getComponent().getClassName());
		assertTrue(op.isFinishing());
	}

	/** The database the background service works on. */
	private static Object serviceDb() throws Exception {
		// Reads AppService's private field db from its current instance through reflection.
		Field f = AppService.class.getDeclaredField("db");
		f.setAccessible(true);
		// Used with assertSame to check that the service works on the database the app has just
		// switched to.
		return f.get(AppService.getInstance());
	}

	/** The action bar's user button (its first action). */
	static void usuarios(Activity cuenta) {
		// The last child of the action bar holds the actions; its first child is the user button.
		ViewGroup bar = cuenta.findViewById(R.id.actionbar);
		((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(0).performClick();
	}

	@Test
	public void menuCleansRestoresAndAddsAndChangesUsers() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_MiCuenta cuenta = miCuenta(main());
		RoboMenu menu = new RoboMenu(cuenta);
		// Items are found by id only after the activity fills the RoboMenu through its own
		// onCreateOptionsMenu.
		cuenta.onCreateOptionsMenu(menu);
		cuenta.onOptionsItemSelected(menu.findItem(R.id.menu_descargar));
		Intent apk = shadowOf(cuenta).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, apk.getAction());
		assertEquals("https", apk.getScheme());

		int motivos = db.getQuery("select * from motivos").size();
		db.execute("insert into motivos select * from motivos");
		// menu_limpiar runs the same maintenance as the Sistema tab.
		cuenta.onOptionsItemSelected(menu.findItem(R.id.menu_limpiar));
		TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(motivos, db.getQuery("select * from motivos").size());
		assertEquals("true", db.getSetting("autoSync"));

		// add a user: a new database, the assistant and a full sync for the new login
		usuarios(cuenta);
		// The user dialog lists vendedor first; its positive button leads to an "Agregar usuario"
		// confirmation.
		assertEquals("vendedor", shadowOf(dialog()).getItems()[0].toString());
		ok();
		assertEquals("Agregar usuario", shadowOf(dialog()).getTitle().toString());
		ok();
		// The new user gets database 1: getInstance now returns it, the service holds the same
		// object, it is empty and set to start the assistant.
		assertEquals("1", SQLite.getLocalSetting("activeDB"));
		SQLite db1 = SQLite.getInstance(cuenta);
		assertSame(db1, serviceDb());
		assertEquals("true", db1.getSetting("startAsistent"));
		assertEquals(0, db1.getQuery("select * from clientes").size());
		Activity start = TestApp.open(shadowOf(cuenta).getNextStartedActivity());
		// Start, then the assistant it starts, are each opened from the intent before them.
		Activity asistente = TestApp.open(shadowOf(start).getNextStartedActivity());
		// drop the assistant's permission request, so the next screen is the full sync
		while (shadowOf(asistente).getNextStartedActivity() != null) { }
		((EditText) asistente.findViewById(R.id.login)).setText("supervisor");
		((EditText) asistente.findViewById(R.id.passw)).setText("5678");
		// Logging in as supervisor starts a full sync; the test opens that screen and waits until
		// it finishes.
		asistente.findViewById(R.id.btnAcceder).performClick();
		Activity fullSync = TestApp.open(TestApp.waitForNext(asistente));
		TestApp.waitUntil(fullSync::isFinishing);
		assertEquals("supervisor", db1.getSetting("login"));
		assertTrue(db1.getQuery("select * from clientes").size() > 0);
		// The full sync filled database 1 only; database 0 keeps its login.
		assertEquals("vendedor", db.getSetting("login"));

		// change back to the first user: its database, the service reconnected, the app restarted
		Activity_MiCuenta cuenta1 = miCuenta(main());
		usuarios(cuenta1);
		// Both users are listed now; item 0 is vendedor.
		assertEquals(2, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(0);
		// The switch finishes the screen asynchronously, hence the wait.
		TestApp.waitUntil(cuenta1::isFinishing);
		assertEquals("0", SQLite.getLocalSetting("activeDB"));
		assertEquals("vendedor", SQLite.getInstance(cuenta1).getSetting("login"));
		assertFalse(AppService.pauseDownload);
		Intent again = shadowOf(cuenta1).getNextStartedActivity();
		assertEquals(Start.class.getName(), again.getComponent().getClassName());
		// Start is restarted with exactly these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, again.getFlags());
		assertTrue(cuenta1.isFinishing());
		// the first user's database is as it was: the app goes on to the main menu
		assertEquals(Activity_Main.class.getName(), shadowOf((Activity) TestApp.open(again)).getNextStartedActivity().getComponent().getClassName());

		// restore the first user's data
		Activity_MiCuenta cuenta0 = miCuenta(main());
		menu = new RoboMenu(cuenta0);
		cuenta0.onCreateOptionsMenu(menu);
		cuenta0.onOptionsItemSelected(menu.findItem(R.id.menu_restaurar));
		ok();
		SQLite db0 = SQLite.getInstance(cuenta0);
		assertEquals(0, db0.getQuery("select * from clientes").size());
		assertEquals("fullsync", db0.getSetting("autoSync"));
		assertTrue(db1.getQuery("select * from clientes").size() > 0);
		assertEquals(Start.class.getName(), shadowOf(cuenta0).getNextStartedActivity().getComponent().getClassName());

		// a user added while the first of two is active gets a fresh database
		usuarios(cuenta0);
		// The first ok answers the user list and the second confirms the new user.
		ok();
		ok();
		// The third user gets database 2, with no login yet.
		assertEquals("2", SQLite.getLocalSetting("activeDB"));
		assertEquals("", SQLite.getInstance(cuenta0).getSetting("login"));
	}

	@Test
	public void changingUserWaitsForTheDownloadOffTheScreen() throws Exception {
		// Switching users must wait for a running download before restarting the app.
		TestApp.firstRun();
		Activity_MiCuenta cuenta = miCuenta(main());
		usuarios(cuenta);
		// a background download is running; it ends 3 s later
		AppService.isRunningDownload = true;
		Thread download = new Thread(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			AppService.isRunningDownload = false;
		});
		download.start();
		// Right after the click, the download is still running and the screen has not finished.
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(AppService.isRunningDownload);
		assertFalse(cuenta.isFinishing());
		download.join();
		// Once the thread clears the flag the switch goes on, finishing the screen and starting
		// Start.
		TestApp.waitUntil(cuenta::isFinishing);
		assertEquals(Start.class.getName(), shadowOf(cuenta).getNextStartedActivity().getComponent().getClassName());
	}
}
