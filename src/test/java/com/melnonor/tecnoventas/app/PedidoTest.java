/*
 * Tests of Activity_Pedido, the detail opened from the first row of Mi cuenta's Pedidos or
 * Presupuestos tab: its totals with client discount, general discount and per-line IVA, the print
 * intent, converting a presupuesto into a new order visit, and the cases where conversion is
 * hidden or refused. Visits are built with MiCuentaTest's helpers, or with a session and lineas
 * directly, and checked both on screen and in tblUpPedidos. Visit codes are Unix seconds, so the
 * tests sleep over a second between visits.
 */
package com.melnonor.tecnoventas.app;

import static com.melnonor.tecnoventas.app.MiCuentaTest.dialog;
import static com.melnonor.tecnoventas.app.MiCuentaTest.ok;
import static com.melnonor.tecnoventas.app.MiCuentaTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order / presupuesto detail, its totals, printing and conversion into a new visit. */
@RunWith(RobolectricTestRunner.class)
public class PedidoTest {

	/**
	 * JUnit runs this once, after every test in the class.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** Opens the first row of a Mi cuenta list tab, as its user taps it. */
	private static Activity_Pedido detalle(Activity main, String tab) throws Exception {
		Activity lista = MiCuentaTest.tab(MiCuentaTest.miCuenta(main), tab);
		((ListView) lista.findViewById(R.id.lista)).performItemClick(null, 0, 0);
		Activity_Pedido p = TestApp.open(shadowOf(lista).getNextStartedActivity());
		// The detail fills txtresult only once it has loaded, so the helper waits for text there.
		TestApp.waitUntil(() -> text(p, R.id.txtresult).length() > 0);
		return p;
	}

	@Test
	public void presupuestoShowsTotalsPrintsAndBecomesANewVisit() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Main main = MiCuentaTest.main();
		// The visit made next is a presupuesto.
		SQLite.setLocalSetting("isCot", "cot");
		// Bodega El Samán has a 5% discount
		String cot = MiCuentaTest.visita(main, "J298765432", 0, false,
				new Object[]{"7591004500069", 2.5, 4.0, 16.0}, new Object[]{"7591004500076", 1.0, 10.0, 16.0});
		// the printer as ActivityTab_Opciones stores it
		db.execute("update config set printer='00:11:22:33:44:55', forfactura='01'");

		Activity_Pedido p = detalle(main, "Presupuestos");
		assertEquals("2 producto(s) en el presupuesto", text(p, R.id.txtresult));
		assertEquals(2, ((ListView) p.findViewById(R.id.lista)).getAdapter().getCount());
		// 2.5 × 4 + 1.0 × 10 = 20.00, less 5% is 19.00, and 16% IVA on that is 3.04.
		assertEquals("Bs. 19.00 + IVA Bs. 3.04", text(p, R.id.txtImpuestos));
		// 19.00 + 3.04 = 22.04.
		assertEquals("Total Bs. 22.04", text(p, R.id.txtTotalDev));

		p.findViewById(R.id.btnPrint).performClick();
		Intent print = shadowOf(p).getNextStartedActivity();
		assertEquals(Activity_Print.class.getName(), print.getComponent().getClassName());
		assertEquals(cot, print.getStringExtra("visita"));
		// The print screen gets the visit code and tipo "pedido", even for a presupuesto.
		assertEquals("pedido", print.getStringExtra("tipo"));

		p.findViewById(R.id.btnConv).performClick();
		assertEquals("Enviar a pedido", shadowOf(dialog()).getTitle().toString());
		// Confirming sets isCot to "ped", starts Activity_Session, and opens a visit for the same
		// client holding copies of both lines at isSync -1, total 22.04.
		ok();
		assertEquals("ped", SQLite.getLocalSetting("isCot"));
		assertEquals(Activity_Session.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		SessionCliente session = new SessionCliente(main);
		assertEquals("J298765432", session.getField("cliente"));
		ArrayList<ContentValues> lineas = db.getQuery("select * from tblUpPedidos where visita=" + session.getCodigo());
		assertEquals(2, lineas.size());
		assertEquals("-1", lineas.get(0).getAsString("isSync"));
		assertEquals(22.04, session.getTotalPedido(), 0.001);
		// The presupuesto keeps its own two lines.
		assertEquals(2, db.getQuery("select * from tblUpPedidos where visita=" + cot).size());

		// converted again once that visit is closed: the new lines get codes of their own
		session.closeSession("Gestión efectiva");
		Thread.sleep(1100); // visit codes are Unix seconds
		p.findViewById(R.id.btnConv).performClick();
		ok();
		// Two conversions leave four distinct line codes outside the presupuesto, so the second
		// copy does not reuse the first one's codes.
		assertEquals(4, db.getQuery("select distinct codigo from tblUpPedidos where visita!=" + cot).size());
	}

	/**
	 * An order on the open visit of V123456780 (given a 10 % discount): 10.00 at 16 %, 8.00 at 8 %
	 * (the product's own is 16) and 6.00 at 0 %, general discount 5 %. Its total is 22.44.
	 */
	static void lineas(SQLite db, String visita) {
		// Reductions: 24.00 less 10% is 21.60, less 5% is 20.52; IVA is 1.368 + 0.547 + 0 = 1.92,
		// rounded.
		db.execute("update clientes set porc_descuento=10 where codigo='V123456780'");
		// c, c + 1 and c + 2 give the three lines distinct codes.
		long c = System.currentTimeMillis();
		TestApp.orderLine(db, c, visita, "7591004500069", 2.0, 5, 16);
		TestApp.orderLine(db, c + 1, visita, "7591004500076", 0.8, 10, 8);
		TestApp.orderLine(db, c + 2, visita, "7591004500014", 1.2, 5, 0);
		// The general discount goes on every visit row still at isSync -1.
		db.execute("update tblUpVisitas set descpedido='5' where isSync=-1");
	}

	@Test
	public void closedOrderShowsOneTotalInDetailAndLists() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Main main = MiCuentaTest.main();
		// The same three lines are closed once as an order and once as a presupuesto, so both tabs
		// must show 22.44.
		for (String isCot : new String[]{"ped", "cot"}) {
			SQLite.setLocalSetting("isCot", isCot);
			SessionCliente s = new SessionCliente(main);
			s.startSession("V123456780");
			lineas(db, s.getCodigo());
			s.closeSession("Gestión efectiva");
			Thread.sleep(1100); // visit codes are Unix seconds
		}
		Activity_Pedido p = detalle(main, "Pedidos");
		assertEquals("Total Bs. 22.44", text(p, R.id.txtTotalDev));
		assertEquals("Bs. 20.52 + IVA Bs. 1.92", text(p, R.id.txtImpuestos));
		// Row 1 is 7.60 plus 8% = 8.208, shown as 8.21.
		assertEquals("+IMP Bs. 8.21", MiCuentaTest.row(p.findViewById(R.id.lista), 1, R.id.txtPrecio2)); // 7.60 at 8 %
		Activity_MiCuenta cuenta = MiCuentaTest.miCuenta(main);
		// The Pedidos row writes "Código" with the accent and Presupuestos "Codigo" without it.
		assertEquals("Código: 00000121\r\n3 items. Bs. 22.44", MiCuentaTest.row(MiCuentaTest.tab(cuenta, "Pedidos").findViewById(R.id.lista), 0, R.id.sub2));
		assertEquals("Codigo: 00000122\r\n3 items. Bs. 22.44", MiCuentaTest.row(MiCuentaTest.tab(cuenta, "Presupuestos").findViewById(R.id.lista), 0, R.id.sub2));
	}

	@Test
	public void pedidoOffersNoConversionAndActiveVisitRefusesIt() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Main main = MiCuentaTest.main();
		SQLite.setLocalSetting("isCot", "ped");
		String ped = MiCuentaTest.visita(main, "J301234561", 0, false, new Object[]{"7591004500014", 1.2, 10.0, 0.0});
		Activity_Pedido p = detalle(main, "Pedidos");
		assertEquals("1 producto(s) en el pedido", text(p, R.id.txtresult));
		// 1.2 × 10 at 0% IVA gives 12.00.
		assertEquals("Total Bs. 12.00", text(p, R.id.txtTotalDev));
		// Conversion is GONE for an order, while the print button is only INVISIBLE when no
		// printer is set.
		assertEquals(View.GONE, p.findViewById(R.id.btnConv).getVisibility());
		// no printer configured
		assertEquals(View.INVISIBLE, p.findViewById(R.id.btnPrint).getVisibility());

		SQLite.setLocalSetting("isCot", "cot");
		String cot = MiCuentaTest.visita(main, "J301234561", 0, false, new Object[]{"7591004500014", 1.2, 5.0, 0.0});
		// Starting a session for V123456780 leaves an active visit.
		new SessionCliente(main).startSession("V123456780");
		Activity_Pedido c = detalle(main, "Presupuestos");
		c.findViewById(R.id.btnConv).performClick();
		// With a visit active the conversion stops at "Visita activa" and copies nothing: no line
		// is at isSync -1 and both visits keep their single lines.
		assertEquals("Visita activa", shadowOf(dialog()).getTitle().toString());
		assertEquals(0, db.getQuery("select * from tblUpPedidos where isSync=-1").size());
		assertEquals(1, db.getQuery("select * from tblUpPedidos where visita=" + ped).size());
		assertEquals(1, db.getQuery("select * from tblUpPedidos where visita=" + cot).size());
	}
}
