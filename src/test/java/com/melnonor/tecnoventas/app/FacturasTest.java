/*
 * Robolectric tests of the invoices list, Activity_Facturas, opened from main menu item 3, and of
 * one invoice's lines in Activity_Factura. The action bar's first button offers due-date filters
 * and its second shows the search field; each change reloads the list, and the tests poll its
 * txtresult count and footerLabel debt. Once a visit has been started through
 * CobranzaTest.startVisit, the rows of that client's invoices show a pay button. Its dialog
 * writes, replaces or removes a line in tblUpCobranzaFacturas.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The invoices list (filters, search, paying from a visit) and one invoice's lines. */
@RunWith(RobolectricTestRunner.class)
public class FacturasTest {

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** Main menu → Facturas, waiting for the list. */
	private static Activity_Facturas facturas() throws Exception {
		Activity main = MiCuentaTest.main();
		GridView grid = main.findViewById(R.id.grid);
		grid.performItemClick(null, 3, 3);
		Activity_Facturas fac = TestApp.open(shadowOf(main).getNextStartedActivity());
		// Waits for all 8 invoices, so every test starts from the unfiltered list.
		waitFor(fac, "Se encontraron 8 registros");
		return fac;
	}

	/**
	 * Polls until txtresult reads exactly the given text, which is how the tests know a reload has
	 * finished.
	 */
	private static void waitFor(Activity fac, String result) throws InterruptedException {
		TextView txt = fac.findViewById(R.id.txtresult);
		TestApp.waitUntil(() -> txt.getText().toString().equals(result));
	}

	private static String footer(Activity fac) {
		return ((TextView) fac.findViewById(R.id.footerLabel)).getText().toString();
	}

	/**
	 * Binds a fresh view for position i rather than reusing one from the list.
	 */
	private static View row(Activity fac, int i) {
		ListView list = fac.findViewById(R.id.lista);
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Returns the resource id the pay button's drawable was created from, which tells the plus
	 * icon from the paid one.
	 */
	private static int icon(View row) {
		return shadowOf(((ImageButton) row.findViewById(R.id.btnAdd)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void invoicesFilterBySearchAndOpenTheirLines() throws Exception {
		TestApp.firstRun();
		Activity_Facturas fac = facturas();
		assertEquals("Deuda total: Bs. 1,103.85", footer(fac));
		ViewGroup acciones = (ViewGroup) ((ViewGroup) fac.findViewById(R.id.actionbar)).getChildAt(4);

		String[][] filtros = { { "Por vencer", "2", "122.15" }, { "Vencidos", "6", "981.70" },
				// exactly 30 days overdue (F-00087) is not "más de 30"
				{ "Más de 30 días vencidos", "4", "861.20" }, { "Más de 90 días vencidos", "1", "58.90" }, { "Todos", "8", "1,103.85" } };
		for (String[] f : filtros) {
			// Child 0 opens the filter dialog, and the loop clicks the item with the filter's
			// name.
			acciones.getChildAt(0).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
				if (dialog.getListView().getAdapter().getItem(i).equals(f[0])) shadowOf(dialog).clickOnItem(i);
			waitFor(fac, "Se encontraron " + f[1] + " registros");
			assertEquals("Deuda total: Bs. " + f[2], footer(fac));
		}

		// every word must match the client or the invoice
		acciones.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, fac.findViewById(R.id.layBuscar).getVisibility());
		EditText buscar = fac.findViewById(R.id.txtTextBuscar);
		buscar.setText("sam 00120");
		// Both words must match: sam against the client and 00120 against the invoice.
		waitFor(fac, "Se encontraron 1 registros de \"sam 00120\"");
		buscar.setText("abasto");
		waitFor(fac, "Se encontraron 2 registros de \"abasto\"");
		View vencida = row(fac, 0), porVencer = row(fac, 1);
		assertEquals("F-00101|15 días vencido|Abasto La Esquina", text(vencida, R.id.txtNombre) + "|" + text(vencida, R.id.txtPrecio2) + "|" + text(vencida, R.id.txtCodigo));
		// Overdue rows show their days in red.
		assertEquals(Color.RED, ((TextView) vencida.findViewById(R.id.txtPrecio2)).getCurrentTextColor());
		assertEquals("F-00115|20 días por vencer", text(porVencer, R.id.txtNombre) + "|" + text(porVencer, R.id.txtPrecio2));
		// no visit: no pay button
		assertEquals(View.GONE, vencida.findViewById(R.id.layVBut).getVisibility());

		// Tapping the row's left part opens the invoice's lines, with its code in codigoFac.
		vencida.findViewById(R.id.layLeft).performClick();
		Intent detalle = shadowOf(fac).getNextStartedActivity();
		assertEquals("F-00101", detalle.getStringExtra("codigoFac"));
		Activity factura = TestApp.open(detalle);
		waitFor(factura, "2 items");
		assertEquals("Total: Bs. 123", footer(factura));
		assertEquals("Harina de maíz precocida 1 kg", text(row(factura, 0), R.id.txtNombre));
	}

	@Test
	public void payingAnInvoiceFromAVisitIsCappedAndReplaced() throws Exception {
		SQLite db = TestApp.firstRun();
		// Starting a visit for J298765432 makes that client's invoices payable in the list.
		String visita = CobranzaTest.startVisit("J298765432").session.getCodigo();
		Activity_Facturas fac = facturas();
		String linea = "select group_concat(monto,'|') as m from tblUpCobranzaFacturas where visita='" + visita + "' and factura='F-00098'";
		// Row 0 belongs to another client and row 2 to the visit's client.
		View otro = row(fac, 0), propia = row(fac, 2);
		assertEquals("F-00060", text(otro, R.id.txtNombre));
		assertEquals(View.GONE, otro.findViewById(R.id.layVBut).getVisibility());
		assertEquals("F-00098", text(propia, R.id.txtNombre));

		// more than the debt is cut to the debt
		propia.findViewById(R.id.btnAdd).performClick();
		Dialog pago = ShadowDialog.getLatestDialog();
		// btnAceptar, which later removes the line, is disabled while no line exists.
		assertTrue(!pago.findViewById(R.id.btnAceptar).isEnabled());
		((EditText) pago.findViewById(R.id.txtMonto)).setText("999");
		pago.findViewById(R.id.btnOK).performClick();
		// The typed 999 is cut to the invoice's debt of 240.
		assertEquals("240", db.getQuery(linea).get(0).getAsString("m"));

		// a reused row shows its own state: F-00098 in the other client's row gets the button and the
		// paid icon; that row reused for the unpaid F-00120 gets the plus icon back
		ListView list = fac.findViewById(R.id.lista);
		// Row 0's view, bound for another client without the button, is reused for F-00098;
		// binding must show the button and the paid icon.
		View pagada = list.getAdapter().getView(2, row(fac, 0), list);
		assertEquals(View.VISIBLE, pagada.findViewById(R.id.layVBut).getVisibility());
		assertEquals(R.drawable.apply, icon(pagada));
		// Position 6, bound onto the paid row's view, gets ic_input_add back.
		assertEquals(android.R.drawable.ic_input_add, icon(list.getAdapter().getView(6, pagada, list)));
		// an invoice's lines during the visit: a discontinued product's row reused for one that can be added
		db.execute("delete from productos where codigo='7591004500106'");
		Activity factura = TestApp.open(new Intent(fac, Activity_Factura.class).putExtra("codigoFac", "F-00120"));
		waitFor(factura, "2 items");
		ListView lineas = factura.findViewById(R.id.lista);
		assertEquals(View.VISIBLE, lineas.getAdapter().getView(0, row(factura, 1), lineas).findViewById(R.id.layVBut).getVisibility());

		// editing: a non-numeric amount saves nothing; 25 % off the debt replaces the line
		waitFor(fac, "Se encontraron 8 registros");
		row(fac, 2).findViewById(R.id.btnAdd).performClick();
		pago = ShadowDialog.getLatestDialog();
		EditText monto = pago.findViewById(R.id.txtMonto);
		// The dialog opens with the saved 240.
		assertEquals("240", monto.getText().toString());
		monto.setText("abc");
		pago.findViewById(R.id.btnOK).performClick();
		// A non-numeric amount keeps the dialog open and saves nothing.
		assertTrue(pago.isShowing());
		monto.setText("240");
		pago.findViewById(R.id.btnMinus).performClick();
		AlertDialog porc = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) shadowOf(porc).getView();
		assertEquals("0.0", input.getText().toString());
		input.setText("25");
		porc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitUntil(() -> !porc.isShowing());
		// 240 less 25 % is 180.00.
		assertEquals("180.00", monto.getText().toString());
		pago.findViewById(R.id.btnOK).performClick();
		// group_concat returns a single value, so the line was replaced, not added.
		assertEquals("180.00", db.getQuery(linea).get(0).getAsString("m"));

		waitFor(fac, "Se encontraron 8 registros");
		row(fac, 2).findViewById(R.id.btnAdd).performClick();
		pago = ShadowDialog.getLatestDialog();
		pago.findViewById(R.id.btnAceptar).performClick();
		// btnAceptar removes the line; group_concat over no rows gives null.
		assertEquals(null, db.getQuery(linea).get(0).getAsString("m"));
	}

	@Test
	public void aPercentageOffAnInvoiceIsSavedInACommaLocale() throws Exception {
		SQLite db = TestApp.firstRun();
		String visita = CobranzaTest.startVisit("J298765432").session.getCodigo();
		Activity_Facturas fac = facturas();
		Locale locale = Locale.getDefault();
		// Switches to a comma-decimal locale; the finally block restores the previous default.
		Locale.setDefault(new Locale("es", "AR"));
		try {
			// 120,5 typed against a debt of 240: the offered percentage off gives it back, saved with a dot
			row(fac, 2).findViewById(R.id.btnAdd).performClick();
			Dialog pago = ShadowDialog.getLatestDialog();
			EditText monto = pago.findViewById(R.id.txtMonto);
			monto.setText("120,5");
			pago.findViewById(R.id.btnMinus).performClick();
			AlertDialog porc = (AlertDialog) ShadowDialog.getLatestDialog();
			// Accepting the offered percentage unchanged, computed against the 240 debt, gives
			// back 120,5.
			porc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TestApp.waitUntil(() -> !porc.isShowing());
			pago.findViewById(R.id.btnOK).performClick();
			// The amount is saved with a dot and two decimals.
			assertEquals("120.50", db.getQuery("select monto from tblUpCobranzaFacturas where visita='" + visita + "' and factura='F-00098'").get(0).getAsString("monto"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
