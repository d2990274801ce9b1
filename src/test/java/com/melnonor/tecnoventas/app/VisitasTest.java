/*
 * Tests the visits list and the visit session screen on data from TestApp.firstRun.
 * Activity_Visitas loads its list off the main thread and sets a new adapter each time, so
 * reloaded waits for an adapter other than the one before each filter or search. The session part
 * builds Activity_Session from the intent a started visit queues, then checks its four tabs, the
 * document type kept in the isCot setting, and photos stored in tblUpFotos. It ends with what
 * happens to the visit and its photos when the visit's client code no longer exists, for each of
 * the two answers.
 */
package com.melnonor.tecnoventas.app;

import static com.melnonor.tecnoventas.app.MiCuentaTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The visits list and the visit session. */
@RunWith(RobolectricTestRunner.class)
public class VisitasTest {

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	private static ListAdapter reloaded(ListView list, ListAdapter before) throws InterruptedException {
		// The check is by identity, so a reload that kept the same adapter object would never end
		// the wait and would time out after 30 s.
		TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter() != before);
		return list.getAdapter();
	}

	/** Taps a button of the dialog on screen; the dialog delivers the tap through the main looper. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling the main looper runs the click the dialog posted before the caller checks its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String n(SQLite db, String from) {
		// from is pasted into the SQL, so callers may append a where clause; the count comes back
		// as a string, compared with string expectations.
		return db.getQuery("select count(*) as n from " + from).get(0).getAsString("n");
	}

	@Test
	public void visitasFiltersSearchAndStartVisit() throws Exception {
		SQLite db = TestApp.firstRun();
		ActivityController<Activity_Visitas> c = Robolectric.buildActivity(Activity_Visitas.class).setup();
		Activity_Visitas vis = c.get();
		ListView list = vis.findViewById(R.id.lista);
		// With null as before, the first adapter set ends the wait.
		ListAdapter all = reloaded(list, null);
		String todos = TestServer.sql("select count(*) from clientes where visita=1");
		// The total is the server's count of clients with visita=1.
		assertEquals("Se encontraron " + todos + " registros", text(vis, R.id.txtresult));

		// each row tells its next visit; every date filter keeps exactly the rows whose date it names
		LocalDate hoy = LocalDate.now();
		List<LocalDate> fechas = new ArrayList<>();
		for (int i = 0; i < all.getCount(); i++) {
			String f = ((TextView) all.getView(i, null, list).findViewById(R.id.txtPrecio2)).getText().toString();
			// A row reads either Visitar hoy, taken as today, or Visitar el followed by a
			// dd/MM/yyyy date.
			fechas.add(f.equals("Visitar hoy") ? hoy : LocalDate.parse(f.substring("Visitar el ".length()), DateTimeFormatter.ofPattern("dd/MM/yyyy")));
		}
		// Filters in the dialog's order: today, the same Monday-based week (two dates match when
		// moving each to its week's Monday gives the same day), this month, next month, and all
		// rows.
		List<Predicate<LocalDate>> filtros = List.of(hoy::equals,
				d -> d.with(DayOfWeek.MONDAY).equals(hoy.with(DayOfWeek.MONDAY)),
				d -> d.withDayOfMonth(1).equals(hoy.withDayOfMonth(1)),
				d -> d.withDayOfMonth(1).equals(hoy.withDayOfMonth(1).plusMonths(1)),
				d -> true);
		// The filter button is the first child of the action bar's fifth child.
		View filtro = ((ViewGroup) ((ViewGroup) vis.findViewById(R.id.actionbar)).getChildAt(4)).getChildAt(0);
		ListAdapter before = all;
		for (int i = 0; i < 5; i++) {
			filtro.performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			before = reloaded(list, before);
			// Item i of the filter dialog must keep exactly the rows predicate i accepts.
			assertEquals("filtro " + i, fechas.stream().filter(filtros.get(i)).count(), before.getCount());
		}

		// the system search the screen opens is declared for it and for an invoice's lines
		List<String> buscan = new ArrayList<>();
		// Lists this package's activities that handle ACTION_SEARCH, with the resource type of
		// each one's searchable meta-data.
		for (ResolveInfo r : vis.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(vis.getPackageName()), PackageManager.GET_META_DATA))
			buscan.add(r.activityInfo.name + " " + vis.getResources().getResourceTypeName(r.activityInfo.metaData.getInt("android.app.searchable")));
		assertEquals("[" + Activity_Factura.class.getName() + " xml, " + Activity_Visitas.class.getName() + " xml]", buscan.toString());
		// the search keeps the clients whose code or name holds the text
		for (String[] b : new String[][] { { "J2987", "J298765432" }, { "Abasto", "J301234561" } }) {
			// newIntent delivers the search intent to the running screen as the system would; the
			// first search matches part of a code, the second part of a name.
			c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, b[0]));
			before = reloaded(list, before);
			assertEquals("Se encontraron 1 registros de \"" + b[0] + "\"", text(vis, R.id.txtresult));
			assertEquals(b[1], ((TextView) before.getView(0, null, list).findViewById(R.id.txtCodigo)).getText().toString());
		}

		View row = before.getView(0, null, list);
		// Abasto La Esquina was visited in the last two months: the visit logo shows
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgMainLogo).getVisibility());
		// After the last search the only row is client J301234561.
		String cliente = ((TextView) row.findViewById(R.id.txtCodigo)).getText().toString();
		list.performItemClick(row, 0, 0);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// With no visit open the row's menu has four entries; the first starts a visit, stored in
		// tblUpVisitas with isSync=-1.
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		menu.clickOnItem(0);
		assertEquals(cliente, db.getQuery("select cliente from tblUpVisitas where isSync=-1").get(0).getAsString("cliente"));
		Intent sesion = TestApp.waitForNext(vis);
		assertEquals(Activity_Session.class.getName(), sesion.getComponent().getClassName());

		// with a visit open the menu has no "Iniciar visita": its first entry starts nothing
		list.performItemClick(before.getView(0, null, list), 0, 0);
		// Tapping the first entry of the shorter menu leaves a single visit row.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("1", n(db, "tblUpVisitas"));
	}

	/** Starts a visit as Activity_Visitas does and opens the screen it starts. */
	static Activity_Session openSession(String cliente) throws Exception {
		// Sleeping a second keeps two visits started in the same test from sharing a codigo.
		Thread.sleep(1000); // a visit's codigo is its start second
		Activity from = Robolectric.buildActivity(Activity_Visitas.class).setup().get();
		new SessionCliente(from).startSession(cliente);
		return TestApp.open(TestApp.waitForNext(from));
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40x30 bitmap compressed to PNG serves as the image bytes the content URIs
		// return.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void sessionTabsToggleDocumentTypeTakesPhotosAndHandlesLostClient() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity_Session s = openSession("J298765432");
		String visita = db.getQuery("select codigo from tblUpVisitas where isSync=-1").get(0).getAsString("codigo");
		// The session's title is the action bar's third child and names the visit's client.
		assertEquals("Sesión de visita | Bodega El Samán", ((TextView) ((ViewGroup) s.findViewById(R.id.actionbar)).getChildAt(2)).getText().toString());
		TabHost th = s.findViewById(android.R.id.tabhost);
		ShadowTabHost host = shadowOf(th);
		String[] tags = { "Pedido", "Cobranza", "Fotos", "Finalizar" };
		Class<?>[] tabs = { ActivityTab_Pedido.class, ActivityTab_Cobranza.class, ActivityTab_Fotos.class, ActivityTab_Finalizar.class };
		for (int i = 0; i < 4; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(host.getSpecByTag(tags[i]));
			assertEquals(tabs[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
			// Robolectric's TabHost hangs the indicators on itself; the real one puts them in its TabWidget
			th.removeView(spec.getIndicatorAsView());
			th.getTabWidget().addView(spec.getIndicatorAsView());
		}

		// long press on the document tab: first asks, then toggles pedido / presupuesto
		View docTab = th.getTabWidget().getChildAt(0);
		TextView label = docTab.findViewById(R.id.tabsText);
		docTab.performLongClick();
		// Only the first long press asks; confirming sets cot, shown as Cotización. Later presses
		// toggle without asking, and cot is then shown as Presupuesto.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("cot", SQLite.getLocalSetting("isCot"));
		assertEquals("Cotización", label.getText().toString());
		docTab.performLongClick();
		assertEquals("ped", SQLite.getLocalSetting("isCot"));
		assertEquals("Pedido", label.getText().toString());
		docTab.performLongClick();
		assertEquals("cot", SQLite.getLocalSetting("isCot"));
		assertEquals("Presupuesto", label.getText().toString());
		assertEquals("Se ha cambiado al modo Presupuesto!", ShadowToast.getTextOfLatestToast());
		// With the Cobranza tab current, a long press on the document tab leaves isCot as it was.
		th.setCurrentTab(1);
		docTab.performLongClick();
		assertEquals("cot", SQLite.getLocalSetting("isCot"));

		// photos: from the device's gallery and from the camera, through the Fotos tab
		ActivityTab_Fotos fotos = TestApp.open(shadowOf(host.getSpecByTag("Fotos")).getContentAsIntent());
		// capturePhoto asks for the source: the positive button opens a chooser for the gallery,
		// the negative one the camera.
		s.capturePhoto(fotos);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		Uri img = Uri.parse("content://media/external/images/media/7");
		shadowOf(s.getContentResolver()).registerInputStreamSupplier(img, () -> new ByteArrayInputStream(png()));
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(img));
		s.capturePhoto(fotos);
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent camara = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
		// The camera writes to the EXTRA_OUTPUT URI, so its result carries no data and the image
		// is read from that URI.
		Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(s.getContentResolver()).registerInputStreamSupplier(salida, () -> new ByteArrayInputStream(png()));
		shadowOf(s).receiveResult(camara, Activity.RESULT_OK, null);
		// Both photos are stored with the open visit's codigo.
		assertEquals("2", n(db, "tblUpFotos where isSync=-1 and length(foto)>0 and visita='" + visita + "'"));
		GridView grid = fotos.findViewById(R.id.grid);
		// The Fotos grid reloads off the main thread, so the count is awaited.
		TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		s.capturePhoto(fotos);
		press(DialogInterface.BUTTON_POSITIVE);
		// A canceled pick stores nothing and only shows a toast.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Carga de imagen cancelada", ShadowToast.getTextOfLatestToast());

		// the visit's client disappears: keep its data for the next visit
		db.execute("update clientes set codigo='J298765432-X' where codigo='J298765432'");
		// Reopening the session finds no client for the visit and shows the error dialog.
		Activity_Session lost = TestApp.open(new Intent(s, Activity_Session.class));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error en la visita", shadowOf(dlg).getTitle().toString());
		// The positive answer removes the visit, keeps its photos as isSync=3 under visita '0',
		// and returns to Activity_Main.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity_Main.class.getName(), shadowOf(lost).getNextStartedActivity().getComponent().getClassName());
		assertEquals("0", n(db, "tblUpVisitas"));
		assertEquals("2", n(db, "tblUpFotos where isSync=3 and visita='0'"));
		openSession("J301234561");
		String nueva = db.getQuery("select codigo from tblUpVisitas where isSync=-1").get(0).getAsString("codigo");
		// The next visit started takes over the two kept photos.
		assertEquals("2", n(db, "tblUpFotos where isSync=-1 and visita='" + nueva + "'"));

		// "Cancelar la visita" drops the visit with its data
		db.execute("update clientes set codigo='J301234561-X' where codigo='J301234561'");
		lost = TestApp.open(new Intent(s, Activity_Session.class));
		// The negative answer deletes the visit and every photo.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0", n(db, "tblUpFotos"));
		assertEquals("0", n(db, "tblUpVisitas"));
	}
}
