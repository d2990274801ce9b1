package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** AddPro, the dialog that puts a product into the open visit's order. */
@RunWith(RobolectricTestRunner.class)
public class AddProTest {
	private static final String ABASTO = "J301234561", SAMAN = "J298765432";
	private static final String JABON = "7591004500113", HARINA = "7591004500014", PASTA = "7591004500137",
			CAFE = "7591004500045", ARROZ = "7591004500021", DETERGENTE = "7591004500090";

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** The main menu (it fetches the seller's config) with a visit started as "Iniciar visita" does. */
	private static Activity visit(String cliente) throws Exception {
		Activity main = MiCuentaTest.main();
		new SessionCliente(main).startSession(cliente);
		return main;
	}

	/** Runs the tap that opens AddPro and returns the new dialog. */
	private static Dialog open(Runnable tap) throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		tap.run();
		TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	private static Dialog addPro(Activity act, String codigo) throws InterruptedException {
		return open(() -> new AddPro(act, codigo).addPro());
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void set(Dialog d, int id, String value) {
		((EditText) d.findViewById(id)).setText(value);
	}

	private static ArrayList<ContentValues> line(SQLite db, String producto) {
		return db.getQuery("select * from tblUpPedidos where isSync=-1 and producto='" + producto + "'");
	}

	/** Aceptar; the line is written on a thread of its own. */
	private static void accept(SQLite db, Dialog d, String producto, int lines) throws InterruptedException {
		d.findViewById(R.id.btnAceptar).performClick();
		TestApp.waitUntil(() -> line(db, producto).size() == lines);
	}

	/** The message of the error dialog the tap shows. */
	private static String error(Runnable tap) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap.run();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addsChangesAndRemovesAnOrderLine() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity main = visit(ABASTO);
		((GridView) main.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		Activity_Productos list = TestApp.open(shadowOf(main).getNextStartedActivity());
		// during a visit only products with stock are listed
		ProductosTest.waitText(list, "Se encontraron 10 registros");
		// this client's preciosclientes rule: 0.20 off everything in Limpieza
		assertEquals("Bs. 3.70", text(ProductosTest.row(list.list, DETERGENTE), R.id.txtPrecio));

		Dialog d = open(() -> ProductosTest.row(list.list, JABON).findViewById(R.id.btnAdd).performClick());
		assertEquals("1", text(d, R.id.txtCantidad));
		assertEquals("2.3", text(d, R.id.txtPrecioUnit));
		assertEquals("1", text(d, R.id.txtPorc));
		assertEquals("Bs. 2.30", text(d, R.id.txtTotalDev));
		assertEquals("Bs. 2.67", text(d, R.id.textTotalTotal));
		d.findViewById(R.id.btnPlus).performClick();
		set(d, R.id.txtDescuento, "10");
		assertEquals("Bs. 4.14", text(d, R.id.txtTotalDev));
		assertEquals("Bs. 4.80", text(d, R.id.textTotalTotal));
		assertEquals("Bs. 0.66", text(d, R.id.txtImpuesto));
		// another tax rate from opciones (16 is the product's own, so it is not repeated)
		d.findViewById(R.id.lblImpuestos).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowAlertDialog taxes = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[Impuesto por defecto 16%, Impuesto al 8%, Libre de impuesto (0%)]", Arrays.toString(taxes.getItems()));
		taxes.clickOnItem(1);
		assertEquals("Impuesto (8%)", text(d, R.id.lblImpuestos));
		assertEquals("Bs. 4.47", text(d, R.id.textTotalTotal));
		accept(db, d, JABON, 1);
		ContentValues l = line(db, JABON).get(0);
		assertEquals(new SessionCliente(main).getCodigo(), l.getAsString("visita"));
		assertEquals(2.07, l.getAsDouble("precio"), 1e-9);
		assertEquals(4.14, l.getAsDouble("total"), 1e-9);
		assertEquals(8, l.getAsDouble("iva"), 0);
		assertEquals(10, l.getAsDouble("descuento"), 0);

		// the line again: its values come back, the discount added back to the price, its own tax; 0 removes it
		d = open(() -> ProductosTest.row(list.list, JABON).findViewById(R.id.btnAdd).performClick());
		assertEquals(2, Double.parseDouble(text(d, R.id.txtCantidad)), 0);
		assertEquals("2.30", text(d, R.id.txtPrecioUnit));
		assertEquals("Impuesto (8%)", text(d, R.id.lblImpuestos));
		assertEquals("Bs. 4.47", text(d, R.id.textTotalTotal));
		d.findViewById(R.id.btnMinus).performClick();
		d.findViewById(R.id.btnMinus).performClick();
		accept(db, d, JABON, 0);
		TestApp.waitUntil(() -> "Se ha quitado el producto del pedido".equals(ShadowToast.getTextOfLatestToast()));

		// a suggested product: its quantity and the ticked box; unticking and ticking queue tblUpSugeridos rows
		d = addPro(list, HARINA);
		CheckBox sug = d.findViewById(R.id.checkSuggest);
		assertTrue(sug.isChecked());
		assertEquals("10", text(d, R.id.txtCantidad));
		sug.performClick();
		assertEquals(0, db.getQuery("select * from sugeridos where producto='" + HARINA + "'").size());
		set(d, R.id.txtCantidad, "12");
		sug.performClick();
		assertEquals("Producto sugerido al cliente (12)", sug.getText().toString());
		assertEquals(12, db.getQuery("select cantidad from sugeridos where producto='" + HARINA + "'").get(0).getAsDouble("cantidad"), 0);
		ArrayList<ContentValues> up = db.getQuery("select cantidad from tblUpSugeridos where isSync=0 and cliente='" + ABASTO
				+ "' and producto='" + HARINA + "' order by rowid");
		assertEquals(2, up.size());
		assertEquals(0, up.get(0).getAsDouble("cantidad"), 0);
		assertEquals(12, up.get(1).getAsDouble("cantidad"), 0);

		// more than the stock is refused
		Dialog pasta = addPro(list, PASTA);
		set(pasta, R.id.txtCantidad, "4");
		assertEquals("La cantidad no debe ser mayor a la existencia", error(() -> pasta.findViewById(R.id.btnAceptar).performClick()));
		assertEquals(0, line(db, PASTA).size());
	}

	@Test
	public void emptyQuantityForASuggestionAndAPriceWithADecimalComma() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity main = visit(ABASTO);
		Dialog d = addPro(main, JABON);
		// the quantity cleared, then "suggested" ticked: the quantity is asked for, nothing is suggested
		set(d, R.id.txtCantidad, "");
		CheckBox sug = d.findViewById(R.id.checkSuggest);
		assertEquals("Debe existir una cantidad", error(sug::performClick));
		assertFalse(sug.isChecked());
		assertEquals(0, db.getQuery("select * from sugeridos where producto='" + JABON + "'").size());
		// the price typed with a decimal comma, as the totals read it
		set(d, R.id.txtCantidad, "2");
		set(d, R.id.txtPrecioUnit, "2,50");
		assertEquals("Bs. 5.00", text(d, R.id.txtTotalDev));
		accept(db, d, JABON, 1);
		assertEquals(2.5, line(db, JABON).get(0).getAsDouble("precio"), 1e-9);
	}

	@Test
	public void stockOfEarlierOrdersAndTheLimitOfProductsPerOrder() throws Exception {
		SQLite db = TestApp.firstRun();
		TestServer.sql("update srv_sellers set limit_pro_ped='2'");
		db.setSetting("autoSync", "false");
		Activity main = visit(ABASTO);
		Dialog d = addPro(main, PASTA);
		set(d, R.id.txtCantidad, "2");
		accept(db, d, PASTA, 1);
		d = addPro(main, HARINA);
		set(d, R.id.txtCantidad, "5");
		accept(db, d, HARINA, 1);
		// a third product is refused, an existing line can still be changed
		Activity m = main;
		assertEquals("Ya ha alcanzado la cantidad máxima permitida de productos en un pedido!", error(() -> new AddPro(m, CAFE).addPro()));
		assertEquals(2, Double.parseDouble(text(addPro(main, PASTA), R.id.txtCantidad)), 0);
		new SessionCliente(main).closeSession("");

		// without autoSync, the closed order's 2 units leave 1 of the 3 in stock
		Thread.sleep(1100); // visit codes are Unix seconds
		main = visit(SAMAN);
		Dialog two = addPro(main, PASTA);
		set(two, R.id.txtCantidad, "2");
		assertEquals("La cantidad no debe ser mayor a la existencia", error(() -> two.findViewById(R.id.btnAceptar).performClick()));
		d = addPro(main, PASTA);
		accept(db, d, PASTA, 1);
		// noexistencia=1 lets any quantity through
		db.execute("update opciones set noexistencia='1'");
		d = addPro(main, PASTA);
		set(d, R.id.txtCantidad, "5");
		d.findViewById(R.id.btnAceptar).performClick();
		TestApp.waitUntil(() -> line(db, PASTA).size() == 1 && line(db, PASTA).get(0).getAsDouble("cantidad") == 5);
	}

	@Test
	public void clientPricesLevelsAndDiscounts() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity main = visit(SAMAN); // price level 2, 10% off the coffee (procat 1, tipo 1, descuento 1)
		SessionCliente s = new SessionCliente(main);
		assertEquals(4.14, s.getPrecioProducto(4.6, CAFE), 1e-9);
		assertEquals(1.45, s.getPrecioProducto(1.45, ARROZ), 0); // no rule
		assertEquals(3.8, s.getPrecioProducto(3.8, DETERGENTE), 0); // another client's rule
		// a category rule (procat 0): fixed 0.25 off; the product's own rule still comes first
		db.execute("insert into preciosclientes (codigo,cliente,producto,procat,descuento,tipo,monto) values ('T1','" + SAMAN + "','CAT1',0,1,0,0.25)");
		assertEquals(1.2, s.getPrecioProducto(1.45, ARROZ), 1e-9);
		assertEquals(4.14, s.getPrecioProducto(4.6, CAFE), 1e-9);
		// descuento 0: the amount is the price itself
		db.execute("update preciosclientes set descuento=0 where codigo='T1'");
		assertEquals(0.25, s.getPrecioProducto(1.45, ARROZ), 0);

		// AddPro: the client's level, and the level list with the client's prices
		Dialog d = addPro(main, CAFE);
		assertEquals("2", text(d, R.id.txtPorc));
		assertEquals("4.6", text(d, R.id.txtPrecioUnit));
		d.findViewById(R.id.txtPorc).performClick();
		ShadowAlertDialog niveles = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[Precio 1: Bs.4.32, Precio 2: Bs.4.14, Precio 3: Bs.3.96]", Arrays.toString(niveles.getItems()));
		niveles.clickOnItem(2);
		assertEquals("3.96", text(d, R.id.txtPrecioUnit));
		assertEquals("3", text(d, R.id.txtPorc));
		// prices stored with tax (changepass not 0): the level price net of tax, then the client's rule
		db.execute("update opciones set changepass='1'");
		assertEquals("3.83", text(addPro(main, CAFE), R.id.txtPrecioUnit));
	}
}
