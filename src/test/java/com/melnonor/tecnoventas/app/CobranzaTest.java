/*
 * Robolectric tests that drive a visit's collection tab the way a seller would, then check both
 * the tab's "Pendiente por pagar" label and the rows written to the tbl tables. startVisit opens
 * the clients list, taps a client, starts the visit and then opens ActivityTab_Cobranza itself.
 * The tests tap rows of the tab's list (0 pending invoices, 1 order payment, 2 retentions, 3
 * credit notes, 4 payments), fill the dialogs those rows open, and finally call closeSession on
 * the tab's session. Each test begins from TestApp.firstRun(), whose database the assertions
 * query, and the class stops TestServer once every test is done.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The collection tab of a visit, its pending amount and the deposit built at close. */
@RunWith(RobolectricTestRunner.class)
public class CobranzaTest {
	/**
	 * Database returned by TestApp.firstRun() at the start of each test; the tests read results
	 * through getQuery and also write fixture rows through it.
	 */
	private SQLite db;

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** Taps the client in Activity_Clientes and "Iniciar visita"; returns the visit's collection tab. */
	static ActivityTab_Cobranza startVisit(String cliente) throws Exception {
		Activity clientes = TestApp.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Clientes.class));
		ListView list = clientes.findViewById(R.id.lista);
		// The list fills in after the activity opens, so without this wait the loop below would
		// see no rows.
		TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Clicks every row whose txtCodigo equals the client code; if none matches, nothing is
		// clicked and the dialog read next is not the client's menu.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.txtCodigo)).getText().toString().equals(cliente))
				list.performItemClick(row, i, i);
		}
		// The row click opens an AlertDialog menu, and item 0 of it starts the visit.
		ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		menu.clickOnItem(0);
		// The session activity is opened from the intent that the clients screen started, as
		// handed back by waitForNext.
		Activity session = TestApp.open(TestApp.waitForNext(clientes));
		// the host's LocalActivityManager starts no tab activity here: open the tab with the host's intent
		return TestApp.open(new Intent(session, ActivityTab_Cobranza.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Picks a shown dialog by counting back from the newest: 0 is the latest, 1 the one before it.
	 */
	private static Dialog shown(int fromLast) {
		List<Dialog> d = ShadowDialog.getShownDialogs();
		return d.get(d.size() - 1 - fromLast);
	}

	/**
	 * Clicks every item in the latest AlertDialog's list whose text equals the label; a label that
	 * is not in the list clicks nothing.
	 */
	private static void pick(String text) {
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = picker.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(text)) shadowOf(picker).clickOnItem(i);
	}

	/**
	 * The tab is given window focus before its total is read, so the label reflects rows written
	 * since the last read, including rows inserted straight into the database.
	 */
	private static String pendiente(Activity tab) {
		tab.onWindowFocusChanged(true);
		return ((TextView) tab.findViewById(R.id.txtTotalDev)).getText().toString();
	}

	@Test
	public void visitPaysAnInvoiceByTransferPrintsAndClosesIntoADeposit() throws Exception {
		db = TestApp.firstRun();
		db.execute("update config set printer='00:11:22:33:44:55', forfactura='01'");
		ActivityTab_Cobranza tab = startVisit("J301234561");
		// The session code identifies the visit in every table row the assertions filter on.
		String visita = tab.session.getCodigo();
		// The client has two invoices to pay, yet the pending amount starts at zero: only lines
		// taken into the visit count.
		assertEquals("Pendiente por pagar: 0.00", pendiente(tab));
		ListView list = tab.findViewById(R.id.lista);
		TextView facturas = list.getAdapter().getView(0, null, list).findViewById(R.id.textLeft);
		assertEquals("2 por pagar", facturas.getText().toString());

		// Facturas pendientes → the client's invoices; pay F-00101 in full with an IVA retention
		list.performItemClick(null, 0, 0);
		// The tap starts the invoices activity with the client code in the "cli" extra.
		Intent cuentas = shadowOf(tab).getNextStartedActivity();
		assertEquals("J301234561", cuentas.getStringExtra("cli"));
		Activity_Facturas fac = TestApp.open(cuentas);
		ListView lf = fac.findViewById(R.id.lista);
		TestApp.waitUntil(() -> lf.getAdapter() != null && lf.getAdapter().getCount() == 2);
		View row = lf.getAdapter().getView(0, null, lf);
		assertEquals("F-00101", ((TextView) row.findViewById(R.id.txtNombre)).getText().toString());
		// The row's btnAdd opens the payment dialog for F-00101; button3 in it fills the amount,
		// stored below as the whole 120.5.
		row.findViewById(R.id.btnAdd).performClick();
		Dialog pago = ShadowDialog.getLatestDialog();
		pago.findViewById(R.id.button3).performClick();
		((EditText) pago.findViewById(R.id.txtMontoIVA)).setText("10.5");
		pago.findViewById(R.id.btnOK).performClick();
		// The stored line holds the full amount with the IVA retention beside it, and isSync is -1
		// while the visit is open.
		assertEquals("120.5|10.5|0.0|-1", db.getQuery("select monto||'|'||montoretencioniva||'|'||montoretencionislr||'|'||isSync as r"
				+ " from tblUpCobranzaFacturas where factura='F-00101' and visita='" + visita + "'").get(0).getAsString("r"));
		// Pending is the invoice less its retention: 120.5 - 10.5 = 110.00.
		assertEquals("Pendiente por pagar: 110.00", pendiente(tab));

		// Pagos → Agregar: Transferencia from Banesco for the rest
		list.performItemClick(null, 4, 4);
		Dialog pagos = ShadowDialog.getLatestDialog();
		pagos.findViewById(R.id.btnAdd).performClick();
		pick("Transferencia");
		// Once the type is picked, the form is the dialog shown one before the latest.
		Dialog form = shown(1);
		// layAlt is visible for a transfer; for Efectivo the next test finds it invisible.
		assertEquals(View.VISIBLE, form.findViewById(R.id.layAlt).getVisibility());
		form.findViewById(R.id.txtDescripcion).performClick();
		pick("Banesco");
		((EditText) form.findViewById(R.id.txtNombre)).setText("00987");
		// button3 fills in the pending 110.0, so the transfer pays exactly the rest.
		form.findViewById(R.id.button3).performClick();
		assertEquals("110.0", ((EditText) form.findViewById(R.id.txtMonto)).getText().toString());
		form.findViewById(R.id.btnOK).performClick();
		assertEquals("1 pagos en la lista", ((TextView) pagos.findViewById(R.id.txtImpuestos)).getText().toString());
		pagos.findViewById(R.id.btnClose).performClick();
		assertEquals("Pendiente por pagar: 0.00", pendiente(tab));

		// print hands the visit to Activity_Print
		tab.findViewById(R.id.btnPrint).performClick();
		// The print button starts Activity_Print with the visit code and the "cobranza" type.
		Intent print = shadowOf(tab).getNextStartedActivity();
		assertEquals(Activity_Print.class.getName(), print.getComponent().getClassName());
		assertEquals(visita, print.getStringExtra("visita"));
		assertEquals("cobranza", print.getStringExtra("tipo"));

		// closing a visit paid only by transfer records one bank deposit for its collection
		tab.session.closeSession("Gestión efectiva");
		// The visit's cobranza is the invoice line's 120.5, while the deposit takes only the 110
		// paid by transfer; the deposit's cobranzas is the visit's corcobranza followed by a
		// comma.
		ContentValues v = db.getQuery("select corcobranza, cobranza from tblUpVisitas where codigo=" + visita).get(0);
		assertEquals("120.5", v.getAsString("cobranza"));
		ContentValues dep = db.getQuery("select * from tblUpDepositos").get(0);
		assertEquals(v.getAsString("corcobranza") + ",", dep.getAsString("cobranzas"));
		assertEquals(110.0, dep.getAsDouble("monto"), 0.001);
		assertEquals("00987|Banesco", dep.getAsString("numero") + "|" + dep.getAsString("banco"));
		// After closing, no payment row is left with isSync -1.
		assertEquals("0", db.getQuery("select count(*) as n from tblUpPagos where isSync=-1").get(0).getAsString("n"));
	}

	/** Opens a row's list dialog, taps Agregar and picks the type; returns the form. */
	private static Dialog add(ListView list, int row, String tipo) {
		// The row click opens that row's list dialog; its Agregar button shows the type picker.
		list.performItemClick(null, row, row);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAdd).performClick();
		pick(tipo);
		return shown(1);
	}

	/**
	 * Types the amount into the given field and confirms the form, then closes the list dialog
	 * that add opened, found two back among the shown dialogs.
	 */
	private static void ok(Dialog form, int field, String monto) {
		((EditText) form.findViewById(field)).setText(monto);
		form.findViewById(R.id.btnOK).performClick();
		shown(2).findViewById(R.id.btnClose).performClick();
	}

	@Test
	public void pendingAmountWeighsRetentionsCreditNotesAnticipoAndPayments() throws Exception {
		db = TestApp.firstRun();
		ActivityTab_Cobranza tab = startVisit("J298765432");
		String visita = tab.session.getCodigo();
		ListView list = tab.findViewById(R.id.lista);

		// no order yet: Pago del pedido is refused
		list.performItemClick(null, 1, 1);
		assertEquals("Debe cargar por lo menos un producto en el pedido",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// A municipal retention of 5 on its own makes pending -5.00, since retentions count
		// against what is owed.
		ok(add(list, 2, "Retención municipal"), R.id.txtMonto, "5");
		assertEquals("Pendiente por pagar: -5.00", pendiente(tab));
		// a returned-goods note adds its retentions back: -5 - 30 + (2 + 1)
		Dialog nc = add(list, 3, "NC por Devolución");
		((EditText) nc.findViewById(R.id.txtMonto)).setText("30");
		((EditText) nc.findViewById(R.id.txtMontoIVA)).setText("2");
		ok(nc, R.id.txtISLR, "1");
		assertEquals("Pendiente por pagar: -32.00", pendiente(tab));
		// a discount note has no amount and subtracts its retentions
		nc = add(list, 3, "NC por Descuento");
		// The discount note hides txtMonto, so only its IVA retention of 4 counts: -32 - 4 =
		// -36.00.
		assertEquals(View.INVISIBLE, nc.findViewById(R.id.txtMonto).getVisibility());
		ok(nc, R.id.txtMontoIVA, "4");
		assertEquals("Pendiente por pagar: -36.00", pendiente(tab));
		// The returned-goods note is stored with monto 30 and the discount note with 0.
		assertEquals("30.0|0.0", db.getQuery("select group_concat(monto*1.0,'|') as m from tblUpNotasCredito where visita='" + visita + "'").get(0).getAsString("m"));

		// an invoice line adds its amount less its retentions (as Adapter_ListFacturas stores it)
		ContentValues linea = new ContentValues();
		// The line is written straight into the table, bypassing the dialog; pending becomes -36 +
		// 240 - 0 - 20 = 184.00.
		linea.put("codigo", 1);
		linea.put("visita", visita);
		linea.put("factura", "F-00098");
		linea.put("monto", "240");
		linea.put("montoretencioniva", "0");
		linea.put("montoretencionislr", "20");
		linea.put("isSync", -1);
		db.insert("tblUpCobranzaFacturas", linea);
		assertEquals("Pendiente por pagar: 184.00", pendiente(tab));

		// an order of 100 + 16 IVA less the client's 5 %: the anticipo fills in 110.20 and counts as owed
		db.execute("insert into tblUpPedidos (codigo,visita,producto,precio,cantidad,total,iva,isSync) values (1," + visita + ",'7591004500014',10,10,100,16,-1)");
		// The order line totals 100 with 16 IVA, so the anticipo is 116 × 0.95 = 110.20 and
		// pending becomes 184 + 110.20 = 294.20.
		list.performItemClick(null, 1, 1);
		Dialog anticipo = ShadowDialog.getLatestDialog();
		EditText monto = anticipo.findViewById(R.id.txtMonto);
		// A non-numeric amount raises an error dialog naming the typed text, and the form stays
		// open so button3 can refill it.
		monto.setText("abc");
		anticipo.findViewById(R.id.btnOK).performClick();
		assertEquals("El monto abc no es numérico", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		anticipo.findViewById(R.id.button3).performClick();
		assertEquals("110.20", monto.getText().toString());
		anticipo.findViewById(R.id.btnOK).performClick();
		assertEquals("Pendiente por pagar: 294.20", pendiente(tab));

		// cash and a deposit pay part of it; a visit not paid only through the bank gets no deposit at close
		Dialog pago = add(list, 4, "Efectivo");
		assertEquals(View.INVISIBLE, pago.findViewById(R.id.layAlt).getVisibility());
		ok(pago, R.id.txtMonto, "50");
		// Cash 50 and a deposit of 30 take 80 off: 294.20 - 80 = 214.20.
		ok(add(list, 4, "Deposito"), R.id.txtMonto, "30");
		assertEquals("Pendiente por pagar: 214.20", pendiente(tab));
		// the rest in two cash payments: paid up
		ok(add(list, 4, "Efectivo"), R.id.txtMonto, "214.1");
		// 214.1 + 0.1 clears the rest, and the label shows 0.00 rather than a rounding remainder.
		ok(add(list, 4, "Efectivo"), R.id.txtMonto, "0.1");
		assertEquals("Pendiente por pagar: 0.00", pendiente(tab));
		tab.session.closeSession("Gestión efectiva");
		// The visit's cobranza adds the invoice line and the anticipo, 240 + 110.2 = 350.2; the
		// payments are not part of it.
		assertEquals("350.2", db.getQuery("select cobranza from tblUpVisitas where codigo=" + visita).get(0).getAsString("cobranza"));
		// A visit with cash among its payments gets no deposit row.
		assertEquals("0", db.getQuery("select count(*) as n from tblUpDepositos").get(0).getAsString("n"));
	}

	@Test
	public void anticipoWithFormatosTakesCommaAmountsAndStoresCashAndPercepcion() throws Exception {
		db = TestApp.firstRun();
		// the server sends a formato and the client's 3 % percepción
		db.execute("insert into formatos (codigo,nombre,data,tipo) values ('1','Factura','','d')");
		db.execute("update clientes set data='[{\"k\":\"porc_retencion\",\"v\":\"3\"}]' where codigo='J301234561'");
		ActivityTab_Cobranza tab = startVisit("J301234561");
		String visita = tab.session.getCodigo();
		// The last argument of orderLine is the line's IVA percent, 0 here and 16 in the second
		// call.
		TestApp.orderLine(db, 1, visita, "7591004500014", 10, 10, 0);
		ListView list = tab.findViewById(R.id.lista);
		String percepcion = "select monto from tblUpRetenciones where descripcion='Percepcion' and visita='" + visita + "'";
		// Switches the default locale to one with a comma decimal separator; the finally block
		// restores it so later tests keep the original.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("es", "AR"));
		try {
			// the whole order fills in with a comma; a typed 50,5 is offered as 50.50 % and accepted
			list.performItemClick(null, 1, 1);
			Dialog anticipo = ShadowDialog.getLatestDialog();
			EditText monto = anticipo.findViewById(R.id.txtMonto);
			// button3 fills in the whole order, 10 × 10 = 100, written with the locale's comma.
			anticipo.findViewById(R.id.button3).performClick();
			assertEquals("100,00", monto.getText().toString());
			monto.setText("50,5");
			// btnMinus offers a percentage dialog, and accepting it unchanged gives back the typed
			// amount with two decimals.
			anticipo.findViewById(R.id.btnMinus).performClick();
			AlertDialog porc = (AlertDialog) ShadowDialog.getLatestDialog();
			porc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The positive button's effect runs on the main looper, so the queue is idled before
			// the field is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("50,50", monto.getText().toString());
			// an order without IVA: cash for all of it and no percepción
			anticipo.findViewById(R.id.btnOK).performClick();
			// The anticipo is saved with a dot whatever the locale.
			assertEquals("50.50", db.getQuery("select monto from tblUpCobranzaFacturas where factura='ANTICIPO'").get(0).getAsString("monto"));
			// The anticipo's cash payment is recorded for the full order, 100.0, not for the 50.50
			// typed.
			assertEquals("Efectivo|100.0", db.getQuery("select tipo||'|'||monto as p from tblUpPagos where visita='" + visita + "'").get(0).getAsString("p"));
			// An order without IVA gets no percepción row.
			assertEquals(0, db.getQuery(percepcion).size());

			// a line with 16 % IVA: 3 % of 116, stored with a dot
			TestApp.orderLine(db, 2, visita, "7591004500069", 10, 10, 16);
			list.performItemClick(null, 1, 1);
			ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
			// The second line is 100 + 16 IVA = 116, and 3 % of it is 3.48, stored as a negative
			// monto.
			assertEquals("-3.48", db.getQuery(percepcion).get(0).getAsString("monto"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
