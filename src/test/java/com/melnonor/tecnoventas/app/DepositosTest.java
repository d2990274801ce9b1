/*
 * Robolectric tests of the bank deposits screens: Activity_Depositos lists deposits, and its Add
 * button starts a new-deposit activity whose TabHost holds Cobranzas, Fotos and Datos tabs. The
 * host starts no tab activity here, so tab() builds each one from its TabSpec intent with the
 * new-deposit activity as parent. Checking collections and typing into fields update a draft row
 * in tblUpDepositos with codigo 'new'. Saving through the action bar and its confirmation leaves
 * one stored deposit, links the waiting photos to it, and the list shows it after a pause and
 * resume.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Deposits list, new deposit with its three tabs, save. */
@RunWith(RobolectricTestRunner.class)
public class DepositosTest {

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** The tab's activity started with the intent the host gives it, as the host's child. */
	private static Activity tab(Activity host, String tag) throws Exception {
		// The TabSpec's content intent is the one the host would have used to start the tab.
		TabHost.TabSpec spec = shadowOf((TabHost) host.findViewById(android.R.id.tabhost)).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		// The parent is set before setup, so the tab activity already sees the host as its parent
		// throughout its lifecycle.
		shadowOf(c.get()).setParent(host);
		return c.setup().get();
	}

	/** Taps a dialog's button; the dialog handles it on the main looper. */
	private static void press(AlertDialog d, int which) {
		// The click's handling is posted to the main looper, so the looper is idled before the
		// test reads its results.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void save(Activity nuevo) {
		// The action bar's child at index 4 holds the action buttons; its last child is the save
		// action both tests use.
		ViewGroup actions = (ViewGroup) ((ViewGroup) nuevo.findViewById(R.id.actionbar)).getChildAt(4);
		actions.getChildAt(actions.getChildCount() - 1).performClick();
	}

	@Test
	public void newDepositFromCollectionsDataAndPhotoIsSaved() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity main = MiCuentaTest.main();
		GridView grid = main.findViewById(R.id.grid);
		// Main menu grid item 6 starts the deposits list; the controller is kept so the test can
		// pause and resume the list later.
		grid.performItemClick(null, 6, 6);
		ActivityController<Activity_Depositos> pantalla = Robolectric.buildActivity(Activity_Depositos.class, shadowOf(main).getNextStartedActivity()).setup();
		Activity lista = pantalla.get();
		// The list loads after setup, and txtresult stays empty until the count is written.
		TestApp.waitUntil(() -> ((TextView) lista.findViewById(R.id.txtresult)).getText().length() > 0);
		assertEquals("Se encontraron 0 registros", ((TextView) lista.findViewById(R.id.txtresult)).getText().toString());

		lista.findViewById(R.id.btnAdd).performClick();
		Activity nuevo = TestApp.open(shadowOf(lista).getNextStartedActivity());

		// Cobranzas: only the collections no deposit holds yet (seed: 00000030 and 00000039 are deposited)
		Activity cobs = tab(nuevo, "Cobranzas");
		ListView list = cobs.findViewById(R.id.lista);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		CheckBox check = row.findViewById(R.id.check);
		assertEquals("00000041", check.getText().toString());
		assertEquals("Bs. 120.50", ((TextView) row.findViewById(R.id.monto)).getText().toString());
		check.setChecked(true);
		// Checking a collection writes it into the draft at once, each code followed by a comma.
		assertEquals("00000041,", db.getQuery("select cobranzas from tblUpDepositos where codigo='new'").get(0).getAsString("cobranzas"));

		// Fotos: a photo from the device's gallery
		Activity fotos = tab(nuevo, "Fotos");
		// Drains the for-result intents already queued, so the next one read is the one the photo
		// button starts.
		while (shadowOf(nuevo).getNextStartedActivityForResult() != null) { }
		fotos.findViewById(R.id.btnAddFoto).performClick();
		// The positive button of the photo-source dialog leads to a chooser intent, as asserted
		// below.
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(nuevo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A real 40×30 PNG in a temp file serves as the picked image and is returned as the
		// chooser's result data.
		File png = File.createTempFile("foto", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(nuevo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		shadowOf(Looper.getMainLooper()).idle();
		// The photo row waits with an empty deposito and isSync -1 until a deposit is saved.
		assertEquals("-1", db.getQuery("select isSync from tblUpFotosDep where deposito=''").get(0).getAsString("isSync"));
		// The grid is refreshed by its button, not by the result itself.
		fotos.findViewById(R.id.btnUpdateList).performClick();
		GridView grilla = fotos.findViewById(R.id.grid);
		TestApp.waitUntil(() -> grilla.getAdapter() != null && grilla.getAdapter().getCount() == 1);

		// nothing in Datos yet: the save is refused
		save(nuevo);
		// With Datos untouched, saving shows a dialog titled "Error al guardar" and stores
		// nothing.
		assertEquals("Error al guardar", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		// Datos: the amount comes from the picked collection; the date is picked last, then saved from this tab
		Activity datos = tab(nuevo, "Datos");
		EditText monto = datos.findViewById(R.id.txtMonto);
		// Datos prefills the amount from the checked collection, 120.5.
		assertEquals("120.5", monto.getText().toString());
		EditText numero = datos.findViewById(R.id.txtNombre);
		EditText banco = datos.findViewById(R.id.txtDescripcion);
		// Focus moves to each field before typing, as a user's taps would.
		numero.requestFocus();
		numero.setText("55667788");
		banco.requestFocus();
		banco.setText("Banesco");
		datos.findViewById(R.id.txtFecha).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is stored as 03 in fecha.
		picker.updateDate(2024, 2, 5);
		press(picker, DialogInterface.BUTTON_POSITIVE);

		save(nuevo);
		// Save asks for confirmation; the positive button stores the deposit, shows the toast and
		// finishes the activity.
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Depósito guardado con éxito", ShadowToast.getTextOfLatestToast());
		assertTrue(nuevo.isFinishing());
		ArrayList<ContentValues> dep = db.getQuery("select * from tblUpDepositos");
		assertEquals(1, dep.size());
		// A single row remains and carries the saved deposit's code, which the photo row now
		// points to with isSync 0.
		String codigo = dep.get(0).getAsString("codigo");
		assertEquals("00000041,|120.5|05/03/2024|55667788|Banesco|0", dep.get(0).getAsString("cobranzas") + "|"
				+ dep.get(0).getAsString("monto") + "|" + dep.get(0).getAsString("fecha") + "|" + dep.get(0).getAsString("numero")
				+ "|" + dep.get(0).getAsString("banco") + "|" + dep.get(0).getAsString("isSync"));
		assertEquals(codigo + "|0", db.getQuery("select deposito||'|'||isSync as d from tblUpFotosDep").get(0).getAsString("d"));

		// back on the list, which reloads on resume
		pantalla.pause().resume();
		TestApp.waitUntil(() -> ((ListView) lista.findViewById(R.id.lista)).getAdapter().getCount() == 1);
		assertEquals("Se encontraron 1 registros", ((TextView) lista.findViewById(R.id.txtresult)).getText().toString());
		ListView deps = lista.findViewById(R.id.lista);
		View dep1 = deps.getAdapter().getView(0, null, deps);
		// The list shows the amount as stored, 120.5, unlike the collections tab's padded Bs.
		// 120.50.
		assertEquals("Bs. 120.5", ((TextView) dep1.findViewById(R.id.sub2)).getText().toString());
		assertEquals("Por sincronizar", ((TextView) dep1.findViewById(R.id.sub3)).getText().toString());

		// the deposited collection is no longer offered
		lista.findViewById(R.id.btnAdd).performClick();
		// A fresh new-deposit screen offers one collection, since 00000041 is now in a deposit.
		ListView otra = tab(TestApp.open(shadowOf(lista).getNextStartedActivity()), "Cobranzas").findViewById(R.id.lista);
		assertEquals(1, otra.getAdapter().getCount());

		// long press deletes the deposit
		deps.getOnItemLongClickListener().onItemLongClick(deps, dep1, 0, 0);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		TestApp.waitUntil(() -> deps.getAdapter().getCount() == 0);
		assertEquals(0, db.getQuery("select * from tblUpDepositos").size());
	}

	/**
	 * Binds a row's view, optionally recycling a given one as ListView scrolling would, and
	 * returns its check box.
	 */
	private static CheckBox check(ListView list, int pos, View reused) {
		return list.getAdapter().getView(pos, reused, list).findViewById(R.id.check);
	}

	@Test
	public void draftKeepsWholeCollectionCodesAndTheFieldLastTyped() throws Exception {
		SQLite db = TestApp.firstRun();
		// a synced collection numbered without zeros, "41", beside the seed's 00000041
		db.execute("insert into visitas (codigo,cliente,inicio,fin,pedido,cobranza,corcobranza) select codigo+7,cliente,inicio,fin,'0','50','41' from visitas where corcobranza='00000041'");
		Activity lista = Robolectric.buildActivity(Activity_Depositos.class).setup().get();
		lista.findViewById(R.id.btnAdd).performClick();
		Activity nuevo = TestApp.open(shadowOf(lista).getNextStartedActivity());
		ListView list = tab(nuevo, "Cobranzas").findViewById(R.id.lista);
		// Both stay -1 until a row with the matching title is found.
		int largo = -1, corto = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String t = check(list, i, null).getText().toString();
			if (t.equals("00000041")) largo = i;
			if (t.equals("41")) corto = i;
		}
		String draft = "select cobranzas||'|'||monto as d from tblUpDepositos where codigo='new'";
		View fila = list.getAdapter().getView(largo, null, list);
		((CheckBox) fila.findViewById(R.id.check)).setChecked(true);
		// "41" is its own entry: not taken for 00000041, and taking it back out leaves 00000041 whole
		CheckBox c = check(list, corto, null);
		assertFalse(c.isChecked());
		c.setChecked(true);
		// Both codes are separate entries in the draft, and the amount stays at the first
		// collection's 120.5.
		assertEquals("00000041,41,|120.5", db.getQuery(draft).get(0).getAsString("d"));
		c.setChecked(false);
		// Unchecking 41 takes out only that entry; the same digits ending 00000041 are left in
		// place.
		assertEquals("00000041,|120.5", db.getQuery(draft).get(0).getAsString("d"));

		// Datos: the date, number and bank, then the amount typed last, still in its field
		Activity datos = tab(nuevo, "Datos");
		datos.findViewById(R.id.txtFecha).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2024, 2, 5);
		press(picker, DialogInterface.BUTTON_POSITIVE);
		EditText numero = datos.findViewById(R.id.txtNombre), banco = datos.findViewById(R.id.txtDescripcion), monto = datos.findViewById(R.id.txtMonto);
		numero.requestFocus();
		numero.setText("55667788");
		banco.requestFocus();
		banco.setText("Banesco");
		monto.requestFocus();
		// The amount is typed after the date, number and bank, and the draft keeps it as typed:
		// 100.
		monto.setText("100");
		// scrolling the list: the checked row's view reused for "41" changes nothing
		assertFalse(check(list, corto, fila).isChecked());
		assertEquals("00000041,|100", db.getQuery(draft).get(0).getAsString("d"));

		save(nuevo);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The saved deposit keeps the typed 100 rather than the collection's 120.5.
		assertEquals("00000041,|100|05/03/2024|55667788|Banesco", db.getQuery("select cobranzas||'|'||monto||'|'||fecha||'|'||numero||'|'||banco as d from tblUpDepositos").get(0).getAsString("d"));
		// the next deposit still offers "41" (and 00000040), not 00000041
		lista.findViewById(R.id.btnAdd).performClick();
		list = tab(TestApp.open(shadowOf(lista).getNextStartedActivity()), "Cobranzas").findViewById(R.id.lista);
		String titulos = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titulos += check(list, i, null).getText() + ",";
		// Only 00000041 went into the deposit, so 41 and 00000040 are still offered.
		assertEquals("41,00000040,", titulos);
	}
}
