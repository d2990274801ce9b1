package com.melnonor.tecnoventas.app;

import static com.melnonor.tecnoventas.app.MiCuentaTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The account summary over a date range; the scanner test screen. */
@RunWith(RobolectricTestRunner.class)
public class ResumenTest {

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	/** Taps a date field and picks the day daysAgo days before today. */
	private static void pick(Activity a, int id, int daysAgo) {
		a.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void summaryOfTheRangeAndAgingOfInvoices() throws Exception {
		TestApp.firstRun();
		// the app's start fetches the seller's settings (the currency among them)
		Activity main = MiCuentaTest.main();
		TestApp.waitUntil(() -> text(main, R.id.txtUserName).length() > 0);
		Activity r = Robolectric.buildActivity(Activity_Resumen.class).setup().get();

		// seed visits of the last 25 days: 4, two with collections (120.5 + 200), two with orders (85.2 + 54.6);
		// one has both, so 3 are effective
		pick(r, R.id.txtDesde, 25);
		assertEquals("Efectividad 75.00%", text(r, R.id.txtEfectividad));
		assertEquals("Bs. 320.50 en cobranzas.", text(r, R.id.txtCobranza));
		assertEquals("Bs. 139.80 en pedidos.", text(r, R.id.txtPedidos));

		// aging by days past due (age minus credit days)
		assertEquals("Bs. 122.15", text(r, R.id.txtPorVencer));
		assertEquals("Bs. 120.50", text(r, R.id.txtVencidos));
		assertEquals("Bs. 412.30", text(r, R.id.txt30Dias));
		assertEquals("Bs. 390.00", text(r, R.id.txt60Dias));
		assertEquals("Bs. 58.90", text(r, R.id.txt90Dias));
		assertEquals("Bs. 1,103.85", text(r, R.id.txtTotalDev));

		// the end date alone reloads too: a range that ends before the visits has none
		pick(r, R.id.txtHasta, 26);
		assertEquals("Efectividad 0%", text(r, R.id.txtEfectividad));

		// a range with no visits (start after end)
		((EditText) r.findViewById(R.id.txtHasta)).setText("01/01/2000");
		pick(r, R.id.txtDesde, 1);
		assertEquals("Efectividad 0%", text(r, R.id.txtEfectividad));
		assertEquals("Bs. 0 en cobranzas.", text(r, R.id.txtCobranza));
	}

	@Test
	public void scannerTestLogsADataWedgeScan() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<Activity_TestScan> c = Robolectric.buildActivity(Activity_TestScan.class).setup();
		String action = app.getString(R.string.activity_intent_filter_action);
		app.sendBroadcast(new Intent("com.symbol.datawedge.api.RESULT_ACTION").putExtra(app.getString(R.string.datawedge_intent_key_data), "otro"));
		app.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(app.getString(R.string.datawedge_intent_key_source), "scanner")
				.putExtra(app.getString(R.string.datawedge_intent_key_data), "7591004500014")
				.putExtra(app.getString(R.string.datawedge_intent_key_label_type), "LABEL-TYPE-EAN13"));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Scan!!!!")) logged.add(item.msg);
		assertEquals("[scanner via Broadcast, 7591004500014, LABEL-TYPE-EAN13]", logged.toString());

		c.pause().stop().destroy();
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(action)).size());
	}
}
