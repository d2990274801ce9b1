/*
 * Tests the app's start and first run: Start launches AppService and the assistant, the assistant
 * logs in and hands over to Activity_FullSync, and Start then leads to the login screen or
 * Activity_Main. Most tests use TestServer's python process on TestServer.PORT, reset by restart.
 * Others run a JDK HttpServer on a free port whose answers come from a function of the request
 * path, to shape table counts, failures or delays. The app's background threads are awaited
 * through TestApp.waitUntil, which idles the main looper between checks. The results checked are
 * screens started, dialog messages, the progress shown and settings stored in the database.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.melnonor.tecnoventas.app.sql.SQLite;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/** The app's start, its first run and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs once after all tests, so the last python process started by restart is stopped.
	 */
	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	private static Activity screen(Intent intent) {
		// TestApp.open builds the activity the intent names, with that intent; the printed name
		// traces the screens a test walks through.
		Activity a = TestApp.open(intent);
		System.out.println("Pantalla: " + a.getClass().getSimpleName());
		return a;
	}

	/** The assistant, pointed at the server stand-in, after Acceder with user and pass. */
	private static Activity login(String user, String pass) {
		// clientHost is stored before the assistant is built, so the login request goes to
		// TestServer's port.
		SQLite.setLocalSetting("clientHost", "http://127.0.0.1:" + TestServer.PORT + "/");
		Activity asistente = Robolectric.buildActivity(Activity_Asistente.class).setup().get();
		((EditText) asistente.findViewById(R.id.login)).setText(user);
		((EditText) asistente.findViewById(R.id.passw)).setText(pass);
		// The click returns before the answer arrives; callers wait for the outcome through
		// waitForNext or errorDialog.
		asistente.findViewById(R.id.btnAcceder).performClick();
		return asistente;
	}

	private static String errorDialog() throws InterruptedException {
		// ProgressDialog is itself an AlertDialog, so it is excluded; otherwise the wait would end
		// on the progress shown during the request and read its message instead of the error.
		TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** A server of the test's own on a free port, made clientHost, that answers each request with answer(its path). */
	private static HttpServer server(Function<String, String> answer) throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress when clientHost is
		// set.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// Every request gets status 200; the length header is the byte count of the UTF-8
			// body, which differs from its character count for accented text.
			byte[] b = answer.apply(x.getRequestURI().toString()).getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		// A thread pool lets one handler block, as in the user-name test, while other requests are
		// still served.
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		SQLite.setLocalSetting("clientHost", "http://127.0.0.1:" + s.getAddress().getPort() + "/");
		return s;
	}

	/** Waits until the full sync's download thread has ended. */
	private static void syncEnds() throws InterruptedException {
		// The download thread is found by any stack frame of a nested or anonymous class of
		// Activity_FullSync, whose names start with the outer name and a $; the wait ends once no
		// thread runs such code.
		TestApp.waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(e -> e.getClassName().startsWith(Activity_FullSync.class.getName() + "$")));
	}

	/**
	 * Body of the table-count request; %s takes the table entries, each a nombre and a registros
	 * count given as strings.
	 */
	private static final String COUNTS = "{\"response\":\"OK\",\"content\":{\"tbls\":[%s]}}";

	@Test
	public void firstRunGoesFromAssistantThroughFullSyncToMain() throws Exception {
		TestServer.restart();
		SQLite db = TestApp.freshInstall();
		Activity start = Robolectric.buildActivity(Start.class).setup().get();
		// On a fresh install Start both starts AppService and opens the assistant.
		assertEquals(AppService.class.getName(), shadowOf(start).getNextStartedService().getComponent().getClassName());
		Activity asistente = screen(shadowOf(start).getNextStartedActivity());
		assertTrue(asistente instanceof Activity_Asistente);

		// The assistant is stepped past with btnSiguiente, then logs in with the credentials
		// TestServer accepts.
		asistente.findViewById(R.id.btnSiguiente).performClick();
		((EditText) asistente.findViewById(R.id.login)).setText("vendedor");
		((EditText) asistente.findViewById(R.id.passw)).setText("1234");
		asistente.findViewById(R.id.btnAcceder).performClick();
		Activity fullSync = screen(TestApp.waitForNext(asistente));
		// mainHost does not answer, so the assistant fell back to mainHostUnsecure
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mainHostUnsecure), SQLite.getLocalSetting("clientHost"));
		// A successful login clears startAsistent and stores the login, so the next start skips
		// the assistant.
		assertEquals("false", db.getSetting("startAsistent"));
		assertEquals("vendedor", db.getSetting("login"));

		// btnFinalizar is tapped only after the sync screen has finished, and it leads back to
		// Start.
		TestApp.waitUntil(fullSync::isFinishing);
		asistente.findViewById(R.id.btnFinalizar).performClick();
		Activity again = screen(shadowOf(asistente).getNextStartedActivity());
		assertTrue(again instanceof Start);
		assertEquals("true", db.getSetting("autoSync"));
		// The server's count is read with sqlite3 on its data file; both sides come back as
		// strings.
		assertEquals(TestServer.sql("select count(*) from clientes"), db.getQuery("select count(*) as n from clientes").get(0).getAsString("n"));

		Activity main = screen(shadowOf(again).getNextStartedActivity());
		assertTrue(main instanceof Activity_Main);
		TestApp.waitUntil(() -> ((TextView) main.findViewById(R.id.txtUserName)).getText().length() > 0);
		GridView grid = main.findViewById(R.id.grid);
		// Activity_Main's grid has 8 entries and its first subtitle is built from the server's
		// active and inactive counts; position 4 opens the messages screen.
		assertEquals(8, grid.getAdapter().getCount());
		String clientes = TestServer.sql("select count(*) from clientes where status=1") + " activos, "
				+ TestServer.sql("select count(*) from clientes where status=0") + " inactivos";
		TextView subtitulo = grid.getAdapter().getView(0, null, grid).findViewById(R.id.subtitulo);
		assertEquals(clientes, subtitulo.getText().toString());
		grid.performItemClick(null, 4, 4);
		assertEquals(Activity_MensajesMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onBackPressed();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		TestServer.restart();
		SQLite db = TestApp.freshInstall();
		// The wrong password gets the server's error message, and startAsistent stays true so the
		// next start shows the assistant again.
		login("vendedor", "mala");
		String msj = errorDialog();
		assertTrue(msj, msj.contains("incorrect"));
		assertEquals("true", db.getSetting("startAsistent"));
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// With no server running, every host the assistant tries fails.
		TestServer.stop();
		TestApp.freshInstall();
		Activity asistente = Robolectric.buildActivity(Activity_Asistente.class).setup().get();
		// Acceder is tapped with both fields left empty.
		asistente.findViewById(R.id.btnAcceder).performClick();
		String msj = errorDialog();
		assertTrue(msj, msj.startsWith("Imposible comunicarse"));
		// the next attempt starts again from the HTTPS host
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mainHost), SQLite.getLocalSetting("clientHost"));
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		SQLite db = TestApp.firstRun();
		// requirepass='1' in opciones makes Start open Activity_Login instead of Activity_Main.
		db.execute("update opciones set requirepass='1'");
		Activity start = Robolectric.buildActivity(Start.class).setup().get();
		Activity login = TestApp.open(shadowOf(start).getNextStartedActivity());
		assertTrue(login instanceof Activity_Login);
		TextView status = login.findViewById(R.id.txtStatus);
		// Three attempts follow: an empty field, a wrong password, then the password used at
		// login; the first two are read from txtStatus, the third from the screen it starts.
		login.findViewById(R.id.btnEntrar).performClick();
		assertEquals("Debe indicar una contraseña de acceso.", status.getText().toString());
		((EditText) login.findViewById(R.id.txtPrecioUnit)).setText("0000");
		login.findViewById(R.id.btnEntrar).performClick();
		assertEquals("Contraseña inválida.", status.getText().toString());
		((EditText) login.findViewById(R.id.txtPrecioUnit)).setText("1234");
		login.findViewById(R.id.btnEntrar).performClick();
		assertEquals(Activity_Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordWithUrlSymbolsReachesTheServerAsTyped() throws Exception {
		TestServer.restart();
		SQLite db = TestApp.freshInstall();
		// The password holds + and &, which a form or query string reads as a space and a field
		// separator; reaching full sync shows the server got it unchanged.
		TestServer.sql("insert into srv_sellers (login,pass) values ('nuevo','Cl+ve&9')");
		Intent next = TestApp.waitForNext(login("nuevo", "Cl+ve&9"));
		assertEquals(Activity_FullSync.class.getName(), next.getComponent().getClassName());
		assertEquals("Cl+ve&9", db.getSetting("pass"));
	}

	@Test
	public void fullSyncShowsTheProgressOfTheTableItNames() throws Exception {
		TestServer.restart();
		TestApp.freshInstall();
		Intent sync = TestApp.waitForNext(login("vendedor", "1234"));
		TestServer.sql("delete from visitas"); // a seller with no visits: the last table is empty
		// The full sync is built from the intent the assistant queued, so it runs with the login
		// it was handed.
		Activity fullSync = Robolectric.buildActivity(Activity_FullSync.class, sync).setup().get();
		for (int i = 0; i < 1500 && !fullSync.isFinishing(); i++) Thread.sleep(20); // the screen lags behind the download thread
		TextView lbl = fullSync.findViewById(R.id.lblPorc2);
		DonutProgress dt = fullSync.findViewById(R.id.donut_progress);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!lbl.getText().toString().equals("Importando usuarios") && !looper.isIdle()) looper.runOneTask();
		assertEquals(0, dt.getProgress());
		looper.runOneTask(); // its two rows
		looper.runOneTask();
		assertEquals(100, dt.getProgress());
	}

	@Test
	public void failedFullSyncRunsAgainOnTheNextStart() throws Exception {
		TestServer.restart();
		SQLite db = TestApp.freshInstall();
		// The server is stopped after a good login, so the full sync Start opens next cannot
		// download.
		TestApp.waitForNext(login("vendedor", "1234"));
		TestServer.stop();
		Activity fullSync = screen(shadowOf(Robolectric.buildActivity(Start.class).setup().get()).getNextStartedActivity());
		assertTrue(errorDialog().startsWith("Imposible comunicarse"));
		syncEnds();
		// autoSync stays fullsync, so the next start runs the full sync again, and no further
		// screen is started.
		assertEquals("fullsync", db.getSetting("autoSync"));
		assertNull(shadowOf(fullSync).getNextStartedActivity());
		// the screen stays with its message until Aceptar
		assertFalse(fullSync.isFinishing());
		MiCuentaTest.ok();
		assertTrue(fullSync.isFinishing());
	}

	@Test
	public void failedPageShowsOneMessage() throws Exception {
		TestApp.freshInstall();
		// The count request names only bancos, with 1 row; every page request gets a body that is
		// not JSON, so that download fails.
		HttpServer s = server(uri -> uri.contains("resumesync") ? String.format(COUNTS, "{\"nombre\":\"bancos\",\"registros\":\"1\"}") : "sin datos");
		try {
			Robolectric.buildActivity(Activity_FullSync.class).setup();
			assertTrue(errorDialog().startsWith("Error de transferencia"));
			syncEnds();
			// The looper is idled after the download thread has ended, so a late second dialog
			// would have been shown before the count.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, ShadowDialog.getShownDialogs().size());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void fullSyncFetchesEachTableTheServerCountsAndReleasesTheScreen() throws Exception {
		TestApp.freshInstall();
		// Server threads add to this list while the test thread reads it, hence a copy-on-write
		// list.
		List<String> asked = new CopyOnWriteArrayList<>();
		// the server counts its tables in another order than the device lists them
		HttpServer s = server(uri -> {
			if (uri.contains("resumesync"))
				return String.format(COUNTS, "{\"nombre\":\"usuarios\",\"registros\":\"1\"},{\"nombre\":\"bancos\",\"registros\":\"1\"}");
			// The regex keeps only the value of the tbl parameter of each page request.
			asked.add(uri.replaceAll(".*tbl=([^&]*).*", "$1"));
			// Each page answer is OK with no rows; the asked list then shows each table fetched
			// once.
			return "{\"response\":\"OK\",\"cols\":[],\"data\":[],\"newOffset\":\"0\",\"newDateSync\":\"1\"}";
		});
		try {
			ActivityController<Activity_FullSync> sync = Robolectric.buildActivity(Activity_FullSync.class).setup();
			TestApp.waitUntil(sync.get()::isFinishing);
			// Tables are fetched in the device's order, bancos before usuarios, not in the order
			// the server counted them.
			assertEquals(Arrays.asList("bancos", "usuarios"), asked);
			// The wake lock is still held after the sync has finished and is released only when
			// the screen is destroyed.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			sync.pause().stop().destroy();
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void mainMenuAsksForTheUserNameWithoutHoldingTheScreen() throws Exception {
		TestApp.freshInstall();
		CountDownLatch opened = new CountDownLatch(1);
		boolean[] held = {false};
		HttpServer s = server(uri -> {
			// the answer waits until the menu has opened (at most 5 s)
			if (uri.contains("sync_config")) try {
				// held is true only if await timed out: if Activity_Main waited for this answer on
				// the main thread, setup would not return, countDown would not run, and after 5 s
				// the handler would record it.
				held[0] = !opened.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return "{\"response\":\"OK\",\"nombre\":\"Distribuidora Lenta\"}";
		});
		try {
			Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
			// countDown runs only after setup has returned, releasing the server's answer.
			opened.countDown();
			TestApp.waitUntil(() -> MiCuentaTest.text(main, R.id.txtUserName).equals("Distribuidora Lenta"));
			assertFalse(held[0]);
		} finally {
			s.stop(0);
		}
	}
}
