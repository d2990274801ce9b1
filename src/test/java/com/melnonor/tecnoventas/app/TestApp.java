package com.melnonor.tecnoventas.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as its user does: first run against the server stand-in, screen to screen. */
final class TestApp {
	private TestApp() {}

	/** A fresh install: the database helper forgets the file of an earlier test. */
	static SQLite freshInstall() throws Exception {
		Field f = SQLite.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		return SQLite.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Fresh install, the server stand-in with its seed, then the first run: assistant and full sync. */
	static SQLite firstRun() throws Exception {
		TestServer.restart();
		SQLite db = freshInstall();
		SQLite.setLocalSetting("clientHost", "http://127.0.0.1:" + TestServer.PORT + "/");
		Activity asistente = Robolectric.buildActivity(Activity_Asistente.class).setup().get();
		((EditText) asistente.findViewById(R.id.login)).setText("vendedor");
		((EditText) asistente.findViewById(R.id.passw)).setText("1234");
		asistente.findViewById(R.id.btnAcceder).performClick();
		Intent sync = waitForNext(asistente);
		Activity fullSync = Robolectric.buildActivity(Activity_FullSync.class, sync).setup().get();
		waitUntil(fullSync::isFinishing);
		return db;
	}

	/** An order line as AddPro writes it. */
	static void orderLine(SQLite db, long codigo, String visita, String producto, double precio, double cantidad, double iva) {
		ContentValues cv = new ContentValues();
		cv.put("codigo", codigo);
		cv.put("visita", visita);
		cv.put("producto", producto);
		cv.put("precio", precio);
		cv.put("cantidad", cantidad);
		cv.put("iva", iva);
		cv.put("total", Math.round(cantidad * precio * 100) / 100.0);
		cv.put("descuento", 0);
		cv.put("isSync", -1);
		db.insert("tblUpPedidos", cv);
	}

	/** Idles the main looper until cond holds, letting the app's own threads work meanwhile. */
	static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** The next screen of the app that from starts, waiting for it (a permission request is passed over). */
	static Intent waitForNext(Activity from) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
		return next[0];
	}

	/** Opens the screen an intent names, as the system does. */
	static <T extends Activity> T open(Intent intent) {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) classOf(intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
