/*
 * Robolectric tests that drive the products list, the product detail screen and the photo gallery
 * against the seeded database that TestApp.firstRun() returns, with pictures read from the test
 * server. The static helpers open the list through the main menu, wait on the result line, tap
 * action-bar buttons by position, build rows by codigo, and wait for the adapter swap that follows
 * a menu pick. Settings changed through menu items, such as intSearch or the stock filter, stay in
 * force for the rest of the same test, so the steps inside each test must keep their order. The
 * server is stopped once, after the last test of the class.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Products list, product detail and gallery. */
@RunWith(RobolectricTestRunner.class)
public class ProductosTest {

	/**
	 * Runs once after all tests of the class rather than after each one, so TestServer is stopped
	 * a single time.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** Main menu (which also fetches the seller's config) → "Productos". */
	static Activity_Productos productos() throws Exception {
		// MiCuentaTest.main() brings up the main menu; its grid holds the entry for the products
		// screen.
		Activity main = MiCuentaTest.main();
		GridView grid = main.findViewById(R.id.grid);
		// Position 1 of the grid is the products entry. The view argument can be null because only
		// the item listener is exercised.
		grid.performItemClick(null, 1, 1);
		// Under Robolectric the click only records the intent, so TestApp.open has to launch the
		// activity from it.
		return TestApp.open(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Polls until txtresult equals text exactly, spaces included, as in the double space of "Se
	 * encontraron  mas de 500 registros".
	 */
	static void waitText(Activity a, String text) throws InterruptedException {
		TextView result = a.findViewById(R.id.txtresult);
		try {
			TestApp.waitUntil(() -> result.getText().toString().equals(text));
		} catch (AssertionError e) {
			// Rethrows with the expected and the actual text, which the AssertionError raised by
			// waitUntil does not show.
			throw new AssertionError("expected \"" + text + "\" but was \"" + result.getText() + "\"");
		}
	}

	/** Taps the n-th button of the action bar's action row. */
	static void tap(Activity a, int n) {
		// Child 4 of the action bar is the row of action buttons, and n counts from 0 inside that
		// row. This depends on the layout's child order.
		ViewGroup bar = a.findViewById(R.id.actionbar);
		((ViewGroup) bar.getChildAt(4)).getChildAt(n).performClick();
	}

	/** The row of the list (or grid) showing product codigo. */
	static View row(AbsListView list, String codigo) {
		// Each row is built fresh through getView with no convertView, so rows that are not laid
		// out on screen can be searched too.
		Adapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View v = ad.getView(i, null, list);
			// The match is exact on the txtCodigo text, so a codigo that is only a prefix of the
			// target does not match.
			if (((TextView) v.findViewById(R.id.txtCodigo)).getText().toString().equals(codigo)) return v;
		}
		// A missing codigo fails the test here instead of returning null.
		throw new AssertionError("no row " + codigo);
	}

	/** Picks a menu item and waits for the reload it starts. */
	static void select(Activity_Productos a, Menu menu, int id) throws InterruptedException {
		// The adapters of both the list and the grid are captured, because a menu pick may refill
		// either one.
		Adapter before = a.list.getAdapter(), beforeGrid = a.grid.getAdapter();
		a.onOptionsItemSelected(menu.findItem(id));
		// A reload shows up as a new adapter object. A menu item that does not replace an adapter
		// makes waitUntil time out.
		TestApp.waitUntil(() -> a.list.getAdapter() != before || a.grid.getAdapter() != beforeGrid);
	}

	static Dialog addProDialog() throws InterruptedException {
		// Waits for the newest dialog that holds txtCantidad, which marks it as the add-product
		// dialog rather than some other dialog.
		TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtCantidad) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void productsListSearchesFiltersTogglesAndScans() throws Exception {
		// The seeded catalogue holds 14 products, and the same db is later used to add 500 more
		// rows.
		SQLite db = TestApp.firstRun();
		Activity_Productos a = productos();
		waitText(a, "Se encontraron 14 registros");

		// plain search: every word somewhere in codigo, nombre, descripcion or data
		tap(a, 2);
		// Action button 2 opens the search bar.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layBuscar).getVisibility());
		EditText buscar = a.findViewById(R.id.txtTextBuscar);
		buscar.setText("polvo");
		// Each added word narrows the match, so "polvo leche" keeps only the one product holding
		// both words.
		waitText(a, "Se encontraron 2 registros de \"polvo\"");
		buscar.setText("polvo leche");
		waitText(a, "Se encontraron 1 registros de \"polvo leche\"");
		// intuitive search: the query must start codigo, nombre or descripcion
		Menu menu = new PopupMenu(a, a.list).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.menu_busqueda_intuitiva)); // unset: the first tap switches it on
		assertEquals("true", SQLite.getLocalSetting("intSearch"));
		buscar.setText("polvo");
		// "polvo" appears inside names but does not start any of the three fields, so intuitive
		// search finds 0 products.
		waitText(a, "Se encontraron 0 registros de \"polvo\"");
		buscar.setText("Leche");
		waitText(a, "Se encontraron 1 registros de \"Leche\"");
		// Clearing the search brings back all 14 products.
		a.findViewById(R.id.btnClear).performClick();
		waitText(a, "Se encontraron 14 registros");

		// category filter: Bebidas ticked, then unticked
		tap(a, 0);
		// Each category item reads as its name followed by the product count, for example "Bebidas
		// (3)".
		assertEquals("Bebidas (3)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		// The first tick selects Bebidas, and the positive button applies the filter. Repeating
		// this at 137 and 138 unticks it.
		clickItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitText(a, "Se encontraron 3 registros");
		tap(a, 0);
		clickItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitText(a, "Se encontraron 14 registros");

		// stock filter: the menu's "with stock" (unset: one tap), without stock (0 or less), all, the menu again
		a.onOptionsItemSelected(menu.findItem(R.id.menu_show_existencias));
		waitText(a, "Se encontraron 10 registros");
		tap(a, 1);
		// Item 2 of the stock dialog selects products with no stock: 14 − 10 = 4.
		clickItem(2);
		waitText(a, "Se encontraron 4 registros");
		tap(a, 1);
		// Item 0 selects all products again.
		clickItem(0);
		waitText(a, "Se encontraron 14 registros");
		a.onOptionsItemSelected(menu.findItem(R.id.menu_show_existencias));
		waitText(a, "Se encontraron 10 registros");

		// images and prices toggles
		View cafe = row(a.list, "7591004500045");
		// While images are on, linearLayout1 holds one child, and the price shows with two
		// decimals.
		assertEquals(1, ((ViewGroup) cafe.findViewById(R.id.linearLayout1)).getChildCount());
		assertEquals("Bs. 4.80", ((TextView) cafe.findViewById(R.id.txtPrecio)).getText().toString());
		select(a, menu, R.id.menu_show_images);
		select(a, menu, R.id.menu_show_prices);
		cafe = row(a.list, "7591004500045");
		// With images and prices turned off, the same row has no child and an empty price.
		assertEquals(0, ((ViewGroup) cafe.findViewById(R.id.linearLayout1)).getChildCount());
		assertEquals("", ((TextView) cafe.findViewById(R.id.txtPrecio)).getText().toString());

		// grid, then grid x2 (its menu entry only shows in grid mode)
		assertFalse(menu.findItem(R.id.tipo_vista_x2).isVisible());
		select(a, menu, R.id.menu_tipo_vista);
		assertTrue(menu.findItem(R.id.tipo_vista_x2).isVisible());
		assertEquals(View.VISIBLE, a.grid.getVisibility());
		assertEquals(View.GONE, a.list.getVisibility());
		assertEquals(10, a.grid.getAdapter().getCount());
		// Widths are compared in pixels, since getRequestedColumnWidth returns pixels: 150 dp for
		// the grid, 250 dp for the x2 grid.
		assertEquals(dp(a, 150), a.grid.getRequestedColumnWidth());
		select(a, menu, R.id.tipo_vista_x2);
		assertEquals(dp(a, 250), a.grid.getRequestedColumnWidth());
		select(a, menu, R.id.menu_tipo_vista);
		assertEquals(View.VISIBLE, a.list.getVisibility());

		// at most 500 rows unless "all products" is on
		db.execute("with recursive n(i) as (select 1 union all select i+1 from n where i<500) "
				+ "insert into productos (codigo,nombre,existencia,precio,cod_iva,data) select 'X'||i,'Extra '||i,1,1,0,'[]' from n");
		// With "all products" on, all 510 products are counted.
		a.onOptionsItemSelected(menu.findItem(R.id.menu_show_all_products));
		waitText(a, "Se encontraron 510 registros");
		// Turning it off again caps the list, and the result line reads "mas de 500".
		a.onOptionsItemSelected(menu.findItem(R.id.menu_show_all_products));
		waitText(a, "Se encontraron  mas de 500 registros");

		// DataWedge scans: without a visit a single match is listed like any search result
		Intent scan = new Intent(a.getString(R.string.activity_intent_filter_action));
		scan.putExtra(a.getString(R.string.datawedge_intent_key_data), "7591004500069");
		a.sendBroadcast(scan);
		waitText(a, "Se encontraron 1 registros de \"7591004500069\"");
		// during a visit: several matches are listed, so is a typed single match after them; one scanned match opens AddPro
		new SessionCliente(a).startSession("J301234561");
		// "75910045001" is a prefix shared by 3 codes, so the matches are listed rather than
		// added.
		scan.putExtra(a.getString(R.string.datawedge_intent_key_data), "75910045001");
		a.sendBroadcast(scan);
		waitText(a, "Se encontraron 3 registros de \"75910045001\"");
		buscar.setText("Refresco");
		waitText(a, "Se encontraron 1 registros de \"Refresco\"");
		// A typed search with a single match opens no dialog. The check tolerates the case where
		// no dialog exists at all.
		assertNull(ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.txtCantidad));
		scan.putExtra(a.getString(R.string.datawedge_intent_key_data), "7591004500069");
		a.sendBroadcast(scan);
		Dialog add = addProDialog();
		// The quantity field is prefilled with 6 for this client rather than 1.
		assertEquals("6", ((EditText) add.findViewById(R.id.txtCantidad)).getText().toString()); // suggested for this client
		// After the scanned product opens the dialog, the result line shows the unfiltered list,
		// still capped because "all products" is off.
		waitText(a, "Se encontraron  mas de 500 registros");
	}

	/** Taps an item of the dialog on screen, once it is drawn (a drawn list shows the ticks it holds). */
	static void clickItem(int i) {
		// Idling the main looper for 100 ms lets the dialog's list be drawn, so its ticks are
		// current before the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	private static int dp(Activity a, int dp) {
		// Converts dp to pixels with the activity's display metrics, the same unit the grid
		// reports.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, a.getResources().getDisplayMetrics());
	}

	/**
	 * Returns the detail rows as "title=subtitle" strings.
	 */
	private static List<String> rows(Activity_Producto p) {
		ListView list = p.findViewById(R.id.lista);
		List<String> out = new ArrayList<>();
		// Starts at 1 because position 0 is the header holding the name and the picture.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			out.add(((TextView) v.findViewById(R.id.title)).getText() + "=" + ((TextView) v.findViewById(R.id.subtitle)).getText());
		}
		return out;
	}

	private static Activity_Producto producto(String codigo) {
		// Opens the detail screen directly with the codigoPro extra, skipping the list.
		return TestApp.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Producto.class).putExtra("codigoPro", codigo));
	}

	@Test
	public void productDetailShowsPricesStockAttributesLevelsAndImage() throws Exception {
		TestApp.firstRun();
		Activity_Productos list = productos();
		waitText(list, "Se encontraron 14 registros");
		// Tapping layLeft, the row's left area, starts the detail activity.
		row(list.list, "7591004500045").findViewById(R.id.layLeft).performClick();
		Activity_Producto p = TestApp.open(shadowOf(list).getNextStartedActivity());
		// Iva 8% of 4.80 is 0.384, shown as 0.38, and 4.80 + 0.384 = 5.184 is shown as 5.18. The
		// product's own attributes and levels follow the stock and unit rows.
		assertEquals("[Código=7591004500045, Precio sin iva=Bs. 4.8, Iva=8.0% | Bs. 0.38, Precio con iva=Bs. 5.18, Existencia=60, "
				+ "Unidad=UND, Marca=Montaña Alta, Tueste=Oscuro, Precio de referencia=$ 4.8, Precio 2=Bs. 4.97, Precio 3=Bs. 4.75]",
				rows(p).toString());
		ViewGroup bar = p.findViewById(R.id.actionbar);
		// Outside a visit the action row has no buttons.
		assertEquals(0, ((ViewGroup) bar.getChildAt(4)).getChildCount());

		// the picture from pic.php, tapped: the zoom view; back closes it first
		ListView lista = p.findViewById(R.id.lista);
		View header = lista.getAdapter().getView(0, null, lista);
		assertEquals("Café molido 500 g", ((TextView) header.findViewById(R.id.txtNombre)).getText().toString());
		header.findViewById(R.id.imagen).performClick();
		View zoom = p.findViewById(R.id.imgPhoto);
		TestApp.waitUntil(() -> zoom.getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) zoom).getDrawable());
		// The first back hides the zoom view without finishing the activity. The second back
		// finishes it.
		p.onBackPressed();
		assertEquals(View.GONE, zoom.getVisibility());
		assertFalse(p.isFinishing());
		p.onBackPressed();
		assertTrue(p.isFinishing());

		// during a visit of a level-2 client: the client's level price (table precios), its
		// preciosclientes discount (10% off the coffee) and the add action
		new SessionCliente(p).startSession("J298765432");
		// 1.98 is the level-2 price of product 7591004500069 in the precios table.
		assertTrue(rows(producto("7591004500069")).contains("Precio sin iva=Bs. 1.98"));
		p = producto("7591004500045");
		// 4.80 less 10% is 4.32.
		assertTrue(rows(p).contains("Precio sin iva=Bs. 4.32"));
		bar = p.findViewById(R.id.actionbar);
		((ViewGroup) bar.getChildAt(4)).getChildAt(0).performClick();
		assertEquals("1", ((EditText) addProDialog().findViewById(R.id.txtCantidad)).getText().toString());
	}

	@Test
	public void galleryShowsTheBase64Photos() throws Exception {
		// The picture is fetched from pic.php with the rid setting, a width of 300 and the codigo
		// encoded in Base64. It is then encoded to Base64 again, because the gallery takes its
		// photos as Base64 strings.
		SQLite db = TestApp.firstRun();
		String cod = "7591004500014";
		URL url = new URL(SQLite.getLocalSetting("clientHost") + "pic.php?rid=" + db.getSetting("rid") + "&w=300&cod="
				+ Base64.getEncoder().encodeToString(cod.getBytes("UTF-8")));
		String foto;
		try (InputStream in = url.openStream()) {
			foto = Base64.getEncoder().encodeToString(in.readAllBytes());
		}
		// The gallery's input is a JSON object with count and a data array of Base64 photos. Here
		// the same photo is passed twice.
		JSONObject data = new JSONObject().put("count", 2).put("data", new JSONArray().put(foto).put(foto));
		Activity_Galeria g = TestApp.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Galeria.class)
				.putExtra("data", data.toString()).putExtra("codigoPro", cod));
		ViewGroup bar = g.findViewById(R.id.actionbar);
		// Child 2 of the action bar is the title, which shows the photo count and the codigo.
		assertEquals("2 foto(s) del producto " + cod, ((TextView) bar.getChildAt(2)).getText().toString());
		Gallery gallery = g.findViewById(R.id.Gallery01);
		assertEquals(2, gallery.getAdapter().getCount());
		ImageView first = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		// The decoded bitmap keeps the width of 300 that pic.php was asked for.
		assertEquals(300, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
		gallery.performItemClick(first, 0, 0);
		// The toast numbers photos from 1, while gallery positions start at 0.
		assertEquals("Foto N° 1 del producto", ShadowToast.getTextOfLatestToast());

		// data that is not JSON: an empty gallery
		g = TestApp.open(new Intent(RuntimeEnvironment.getApplication(), Activity_Galeria.class).putExtra("data", "{"));
		// This second gallery is opened without codigoPro, and only the adapter count is checked.
		assertEquals(0, ((Gallery) g.findViewById(R.id.Gallery01)).getAdapter().getCount());
	}
}
