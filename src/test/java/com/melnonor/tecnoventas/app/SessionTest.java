/*
 * Robolectric tests of the order, photos and finish tabs of a client visit, run against the seeded
 * database and the test server. Each test opens a session for a client code, writes order lines,
 * photos, payments or formatos rows straight into the tables, then opens a tab and checks both
 * what it shows and the tblUp* rows it leaves behind. The open visit is the tblUpVisitas row with
 * isSync=-1, and closing it sets isSync to 0, or to 2 on a pause. The finish test runs several
 * sessions in a row, so later numbers depend on the config counters that earlier closes advanced.
 */
package com.melnonor.tecnoventas.app;

import static com.melnonor.tecnoventas.app.MiCuentaTest.tab;
import static com.melnonor.tecnoventas.app.MiCuentaTest.text;
import static com.melnonor.tecnoventas.app.VisitasTest.n;
import static com.melnonor.tecnoventas.app.VisitasTest.openSession;
import static com.melnonor.tecnoventas.app.VisitasTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order, photos and finish tabs of a visit session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * Runs once after all tests of the class rather than after each one, so TestServer is stopped
	 * a single time.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** First run, then the main menu, which fetches the seller's config (moneda) as the app does. */
	private static SQLite firstRunToMain() throws Exception {
		// Besides the first run, opens the main menu so that the seller's config is fetched.
		SQLite db = TestApp.firstRun();
		MiCuentaTest.main();
		// Waits until moneda is stored, so the config is present before any session starts.
		TestApp.waitUntil(() -> db.getMainConfig("moneda").length() > 0);
		return db;
	}

	private static String visita(SQLite db) {
		// isSync=-1 marks the visit that is still open. get(0) fails if no session is active.
		return db.getQuery("select codigo from tblUpVisitas where isSync=-1").get(0).getAsString("codigo");
	}

	private static String visit(SQLite db, String codigo, String campos) {
		// campos is pasted in as a SQL expression with the alias v, so one read can join several
		// columns with '|'.
		return db.getQuery("select " + campos + " as v from tblUpVisitas where codigo='" + codigo + "'").get(0).getAsString("v");
	}

	@Test
	public void orderTabShowsLinesTotalsDiscountCommentAndPrints() throws Exception {
		SQLite db = firstRunToMain();
		// The bt_printer local setting turns up as config's printer column at 470, and a printer
		// is one of the conditions for showing the print button.
		SQLite.setLocalSetting("bt_printer", "00:11:22:33:44:55");
		// openSession opens the visit for client J298765432, whose 5% discount applies to the
		// order.
		Activity_Session s = openSession("J298765432"); // porc_descuento 5
		String visita = visita(db);
		// The arguments are time, visit, product, price, quantity and tax percent: 2.1 × 10 =
		// 21.00 with 16% tax = 3.36. The next line adds 1.2 × 5 = 6.00 with no tax.
		TestApp.orderLine(db, System.currentTimeMillis() / 1000, visita, "7591004500069", 2.1, 10, 16); // 21.00 + 3.36
		TestApp.orderLine(db, System.currentTimeMillis() / 1000 + 1, visita, "7591004500014", 1.2, 5, 0); // 6.00
		ActivityTab_Pedido ped = tab(s, "Pedido");
		ListView list = ped.findViewById(R.id.lista);
		// Waits for the adapter and for a result line that starts with the line count.
		TestApp.waitUntil(() -> list.getAdapter() != null && text(ped, R.id.txtRes).startsWith("2 "));
		assertEquals("2 producto(s) en el pedido", text(ped, R.id.txtRes));
		// The subtotal is (21 + 6) less 5% = 25.65, and the tax is 3.36 less 5% = 3.192, shown as
		// 3.19. Together they make 28.842, shown as 28.84.
		assertEquals("Total Bs. 28.84", text(ped, R.id.txtTotalDev));
		assertEquals("Bs. 25.65 + IMP Bs. 3.19", text(ped, R.id.txtImpuestos));
		assertEquals("00:11:22:33:44:55", db.getQuery("select printer from config").get(0).getAsString("printer"));
		// session total: (27 + 3.36) less the client's 5%
		assertEquals(28.842, new SessionCliente(ped).getTotalPedido(), 1e-9);

		// general discount (config editar_precios=1)
		View desc = ped.findViewById(R.id.ImageButton01);
		// The general-discount button is shown because config has editar_precios=1.
		assertEquals(View.VISIBLE, desc.getVisibility());
		desc.performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dlg).getView();
		assertEquals("0", input.getText().toString());
		// A 20% general discount turns 25.65 into 20.52 and 3.192 into 2.5536, shown as 2.55.
		input.setText("20");
		press(DialogInterface.BUTTON_POSITIVE);
		TestApp.waitUntil(() -> text(ped, R.id.txtImpuestos).equals("Bs. 20.52 + IMP Bs. 2.55"));
		// The discount is stored on the visit as descpedido, and the session total scales by 0.8.
		assertEquals("20", visit(db, visita, "descpedido"));
		assertEquals(28.842 * 0.8, new SessionCliente(ped).getTotalPedido(), 1e-9);

		// comment for the order, kept in the visit's JSON comment
		ped.findViewById(R.id.imageButton1).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Entregar en la mañana");
		press(DialogInterface.BUTTON_POSITIVE);
		// The order comment is kept in the visit's comentario as JSON under the key pedido.
		assertEquals("{\"pedido\":\"Entregar en la mañana\"}", visit(db, visita, "comentario"));
		ped.findViewById(R.id.imageButton1).performClick();
		// Reopening the comment dialog prefills the stored text.
		assertEquals("Entregar en la mañana", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

		// print: shown with lines and a printer while formatos is empty
		View print = ped.findViewById(R.id.btnPrint);
		assertEquals(View.VISIBLE, print.getVisibility());
		print.performClick();
		// Printing starts Activity_Print with the visit code and the type "pedido".
		Intent p = shadowOf(ped).getNextStartedActivity();
		assertEquals(Activity_Print.class.getName(), p.getComponent().getClassName());
		assertEquals(visita, p.getStringExtra("visita"));
		assertEquals("pedido", p.getStringExtra("tipo"));
		db.execute("insert into formatos (codigo,nombre,data,tipo) values ('F1','Pedido','','p')");
		// Adding a formatos row and regaining window focus makes the tab check again and hide the
		// print button.
		ped.onWindowFocusChanged(true);
		TestApp.waitUntil(() -> print.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void orderAndFinishTabsShowTheOrdersTotal() throws Exception {
		SQLite db = firstRunToMain();
		Activity_Session s = openSession("V123456780");
		// PedidoTest.lineas writes three lines into the open visit.
		PedidoTest.lineas(db, visita(db));
		ActivityTab_Pedido ped = tab(s, "Pedido");
		TestApp.waitUntil(() -> text(ped, R.id.txtRes).startsWith("3 "));
		assertEquals(22.4352, new SessionCliente(ped).getTotalPedido(), 1e-9);
		assertEquals("Total Bs. 22.44", text(ped, R.id.txtTotalDev));
		// 20.52 + 1.92 = 22.44, the rounded session total of 22.4352. The finish tab shows the
		// same amount.
		assertEquals("Bs. 20.52 + IMP Bs. 1.92", text(ped, R.id.txtImpuestos));
		assertEquals("22.44 Bs. en pedido", text(tab(s, "Finalizar"), R.id.txtPedidos));
	}

	@Test
	public void photosTabShowsTheVisitsPhotosAndDeletesOne() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Session s = openSession("J301234561");
		ActivityTab_Fotos fotos = tab(s, "Fotos");
		// insertPhotoStream with an empty stream still adds a photo row for the open visit.
		s.insertPhotoStream(new java.io.ByteArrayOutputStream());
		// Gives the first photo codigo '1', so the row can be checked after it is deleted.
		db.execute("update tblUpFotos set codigo='1', foto=''");
		s.insertPhotoStream(new java.io.ByteArrayOutputStream());
		// A photo of an earlier visit that was already sent (isSync 0) must not appear, which is
		// why the grid counts 2.
		db.execute("insert into tblUpFotos (codigo,visita,foto,isSync) values ('9','1','',0)"); // an earlier visit's, sent
		fotos.findViewById(R.id.btnUpdateList).performClick();
		GridView grid = fotos.findViewById(R.id.grid);
		TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// A long press on a photo asks to delete it, and the positive button confirms.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView1).performLongClick();
		assertEquals("Eliminar imagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		TestApp.waitUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals("0", n(db, "tblUpFotos where codigo='1'"));
		// Only codigo '1' is deleted. The second new photo and the earlier visit's photo remain.
		assertEquals("2", n(db, "tblUpFotos"));
	}

	@Test
	public void finishTabRules() throws Exception {
		SQLite db = firstRunToMain();
		SQLite.setLocalSetting("bt_printer", "00:11:22:33:44:55");

		// no order nor collection: 0%, a reason is required
		Activity_Session s = openSession("J301234561");
		String v1 = visita(db);
		ActivityTab_Finalizar fin = tab(s, "Finalizar");
		NotificationManager nm = (NotificationManager) fin.getSystemService(Context.NOTIFICATION_SERVICE);
		// An active visit keeps one notification posted, and closing it at 563 removes the
		// notification.
		assertEquals(1, shadowOf(nm).size()); // the active visit's notification
		assertEquals("0%", text(fin, R.id.txtEfectividad));
		assertEquals("0.00 Bs. en pedido", text(fin, R.id.txtPedidos));
		assertEquals(View.INVISIBLE, fin.findViewById(R.id.btnImprimir).getVisibility());
		fin.findViewById(R.id.btnFinalizar).performClick();
		AlertDialog motivos = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Indique un motivo", shadowOf(motivos).getTitle().toString());
		// Pressing the positive button with no reason chosen leaves the visit open (isSync -1).
		press(DialogInterface.BUTTON_POSITIVE); // nothing chosen yet
		assertEquals("-1", visit(db, v1, "isSync"));
		// Item 1 of the reason list is "Encargado ausente".
		shadowOf(motivos).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		// The visit closes with isSync 0 and pedido 0.0, and with no corpedido because there was
		// no order.
		assertEquals("Encargado ausente|0|0.0|", visit(db, v1, "motivo||'|'||isSync||'|'||pedido||'|'||ifnull(corpedido,'')"));
		assertEquals(0, shadowOf(nm).size());
		assertEquals(Activity_Main.class.getName(), shadowOf(fin).getNextStartedActivity().getComponent().getClassName());
		// With no order, no tblUpConfig row is written, so no order number is used up.
		assertEquals("0", n(db, "tblUpConfig"));

		// an order and an unpaid collection: cannot finish until the collection is paid
		s = openSession("J298765432"); // no coords, porc_descuento 5
		String v2 = visita(db);
		TestApp.orderLine(db, System.currentTimeMillis() / 1000, v2, "7591004500069", 2.1, 10, 16);
		db.execute("update tblUpVisitas set descpedido='10' where isSync=-1");
		// An unpaid collection of 100 hides the finish button and shows txtNop in its place.
		db.execute("insert into tblUpCobranzaFacturas (codigo,visita,factura,monto,isSync) values (1,'" + v2 + "','F-00060','100',-1)");
		fin = tab(s, "Finalizar");
		assertEquals(View.INVISIBLE, fin.findViewById(R.id.btnFinalizar).getVisibility());
		assertEquals(View.VISIBLE, fin.findViewById(R.id.txtNop).getVisibility());
		// A cash payment of 100 covers the collection, and the formatos row makes printing a
		// requirement.
		db.execute("insert into tblUpPagos (codigo,visita,tipo,monto,fecha,numero,bancoemision,bancodestino,isSync) values (1,'" + v2 + "','Efectivo','100','','','','',-1)");
		db.execute("insert into formatos (codigo,nombre,data,tipo) values ('F1','Pedido','','p')");
		// Opening the tab again builds a new instance that sees the payment.
		ActivityTab_Finalizar fin2 = tab(s, "Finalizar");
		assertEquals("100%", text(fin2, R.id.txtEfectividad));
		assertEquals("20.83 Bs. en pedido", text(fin2, R.id.txtPedidos)); // 21 less 5% less 10%, plus 16%
		assertEquals("100.00 Bs. en cobranza", text(fin2, R.id.txtEfecCob));
		assertEquals(View.VISIBLE, fin2.findViewById(R.id.btnImprimir).getVisibility());

		// a GPS fix and a client without coords: the client's location is offered for update
		Location gps = new Location("gps");
		gps.setLatitude(10.5);
		gps.setLongitude(-66.9);
		// The GPS fix is set by reflection into the private location field of the tab's
		// SessionCliente.
		Field session = ActivityTab_Finalizar.class.getDeclaredField("session");
		session.setAccessible(true);
		Field loc = SessionCliente.class.getDeclaredField("location");
		loc.setAccessible(true);
		loc.set(session.get(fin2), gps);
		// Because this client has no coords, finishing first offers to store the fix.
		fin2.findViewById(R.id.btnFinalizar).performClick();
		assertEquals("¿Desea actualizar la ubicación del cliente?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// The fix is saved on the client and also written to tblUpGeocli.
		assertEquals("10.5,-66.9", db.getQuery("select coords from clientes where codigo='J298765432'").get(0).getAsString("coords"));
		assertEquals("10.5,-66.9", db.getQuery("select coords from tblUpGeocli where cliente='J298765432'").get(0).getAsString("coords"));

		// with formatos rows the documents must be printed first
		assertEquals("Debes imprimir los documentos para poder finalizar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button of the print-required dialog starts Activity_Print, and the visit
		// stays open.
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent p = shadowOf(fin2).getNextStartedActivity();
		assertEquals(Activity_Print.class.getName(), p.getComponent().getClassName());
		assertEquals(v2, p.getStringExtra("visita"));
		assertEquals("pedido", p.getStringExtra("tipo"));
		assertEquals("-1", visit(db, v2, "isSync"));
		SessionCliente.havePrintDocs = true; // as Activity_Print leaves it after printing
		fin2.findViewById(R.id.btnFinalizar).performClick();
		assertEquals("¿Seguro desea finalizar esta sesión de visita?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming closes the session and finishes the tab.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(fin2.isFinishing());
		// closing numbers the order and the collection from config (corped 00000120, corcob 00000050)
		assertEquals("Gestión efectiva|0|00000121|00000051|18.9|100.0",
				visit(db, v2, "motivo||'|'||isSync||'|'||corpedido||'|'||corcobranza||'|'||pedido||'|'||cobranza"));
		// The visit's 10% general discount is folded into the line: 21 × 0.9 = 18.9 and 2.1 × 0.9
		// = 1.89.
		assertEquals("18.9|1.89|0", db.getQuery("select total||'|'||precio||'|'||isSync as v from tblUpPedidos").get(0).getAsString("v"));
		// Config is written with the advanced counters, order 121 and collection 51, plus the
		// invoice counter.
		assertEquals("00000121|00000051|00000030|0", db.getQuery("select corped||'|'||corcob||'|'||corfac||'|'||isSync as v from tblUpConfig").get(0).getAsString("v"));
		assertEquals("0", n(db, "tblUpPagos where isSync!=0"));
		// A cash payment creates no deposit row.
		assertEquals("0", n(db, "tblUpDepositos")); // paid in cash: no deposit

		// pause in presupuesto mode: the order leaves in a closed visit of its own, numbered COT
		SQLite.setLocalSetting("isCot", "cot");
		s = openSession("V123456780");
		String v3 = visita(db);
		TestApp.orderLine(db, System.currentTimeMillis() / 1000, v3, "7591004500014", 1.2, 5, 0);
		ActivityTab_Finalizar fin3 = tab(s, "Finalizar");
		// There is an order but no collection, which shows as 50%.
		assertEquals("50%", text(fin3, R.id.txtEfectividad));
		assertEquals("6.00 Bs. en presupuesto", text(fin3, R.id.txtPedidos));
		fin3.findViewById(R.id.btnPause).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(fin3.isFinishing());
		assertFalse(new SessionCliente(fin3).isActive());
		// The paused visit keeps isSync 2 and pedido 0, because its order has moved to a new
		// visit.
		assertEquals("En pausa|2|0", visit(db, v3, "motivo||'|'||isSync||'|'||pedido"));
		// The new visit's code is the paused visit's code + 1.
		String v4 = String.valueOf(Long.parseLong(v3) + 1);
		// The new visit is closed (isSync 0) and numbered with the COT prefix and the next counter
		// value, 122.
		assertEquals("COT00000122|0|6.0", visit(db, v4, "corpedido||'|'||isSync||'|'||pedido"));
		assertEquals("0", db.getQuery("select isSync from tblUpPedidos where visita='" + v4 + "'").get(0).getAsString("isSync"));
		// The config row written for this pause carries isSync 2.
		assertEquals("00000122|2", db.getQuery("select corped||'|'||isSync as v from tblUpConfig where isSync=2").get(0).getAsString("v"));

		// an empty config corped turns numbering off: the order keeps the visit's code, no config goes up
		SQLite.setLocalSetting("isCot", "ped");
		// An empty corped turns order numbering off. Deleting formatos removes the print
		// requirement.
		db.execute("update config set corped=''");
		db.execute("delete from formatos");
		s = openSession("V098765430");
		String v5 = visita(db);
		TestApp.orderLine(db, System.currentTimeMillis() / 1000, v5, "7591004500014", 1.2, 5, 0);
		ActivityTab_Finalizar fin5 = tab(s, "Finalizar");
		fin5.findViewById(R.id.btnFinalizar).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Without numbering, corpedido takes the visit's own code.
		assertEquals(v5 + "|0", visit(db, v5, "corpedido||'|'||isSync"));
		// The count stays at the 2 config rows from the earlier closes, so this close adds none.
		assertEquals("2", n(db, "tblUpConfig"));
	}
}
