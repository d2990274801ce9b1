/*
 * Robolectric tests of AppService: a boot broadcast starts it, and a sync uploads a closed visit
 * with its order, downloads server changes, does nothing while autoSync is off or downloads are
 * paused, and records each downloaded table in tblSync. Before each test, setUp restarts
 * TestServer, rebuilds the SQLite singleton, registers the device, marks every table as synced and
 * connects the service. Tests then call sync directly and compare the local tables with
 * TestServer. The static pauseDownload flag is reset after each test so one test's pause does not
 * carry into the next.
 */
package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Boot starts AppService, and its background sync. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
	private Application app;
	private SQLite db;
	/**
	 * The singleton taken in setUp after the database is rebuilt, so it works on this test's fresh
	 * database.
	 */
	private AppService service;

	@Before
	public void setUp() throws Exception {
		// Restarted first so the server's rows from an earlier test are gone before the device
		// registers again.
		TestServer.restart();
		app = RuntimeEnvironment.getApplication();
		// A fresh SQLite per test: each test has its own database folder.
		for (String f : new String[]{"mInstance", "DB_NAME"}) {
			Field field = SQLite.class.getDeclaredField(f);
			field.setAccessible(true);
			// mInstance is set to null so the getInstance call below builds a new instance, and
			// DB_NAME is put back to dbMain.db.
			field.set(null, f.equals("DB_NAME") ? "dbMain.db" : null);
		}
		db = SQLite.getInstance(app);
		// Registered as Activity_Asistente does; the tables' tblSync rows as Activity_FullSync leaves them.
		SQLite.setLocalSetting("clientHost", "http://127.0.0.1:" + TestServer.PORT + "/");
		// The register call returns a JSON object whose rid is stored as a setting for later sync
		// requests.
		JSONObject reg = new JSONParser().getJSONFromUrl(SQLite.getLocalSetting("clientHost") + "register.php?lg=vendedor&pw=1234&dm=test&di=test");
		db.setSetting("rid", reg.getString("rid"));
		db.setSetting("startAsistent", "false");
		db.setSetting("autoSync", "true");
		// Every listed table gets a last-sync mark before the service connects.
		for (String t : db.listTables()) db.setLastSync(t);
		service = AppService.getInstance();
		service.connect();
	}

	@After
	public void tearDown() {
		// pauseDownload is static, so a value set by one test would otherwise pause every test run
		// after it.
		AppService.pauseDownload = false;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	@Test
	public void bootStartsService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ServiceController<AppService> running = Robolectric.buildService(AppService.class).create();
		// Creating the service through Robolectric must make that same object the one
		// AppService.getInstance returns.
		assertSame(running.get(), AppService.getInstance());
		running.destroy();
	}

	@Test
	public void sendsClosedVisitAndDownloadsChanges() throws Exception {
		// This first sync downloads the clients, so the name read back is the server's.
		service.sync();
		assertEquals("Abasto La Esquina", nombre());
		// A visit closed with an order, as Activity_Session, AddPro and ActivityTab_Finalizar leave it.
		SessionCliente session = new SessionCliente(Robolectric.buildActivity(ActivityTab_Sync.class).setup().get());
		session.startSession("J301234561");
		String visita = session.getCodigo();
		TestApp.orderLine(db, Long.parseLong(visita), visita, "7591004500014", 1.2, 10, 0);
		session.closeSession("Gestión efectiva");
		assertEquals("Por sincronizar", estado());

		service.sync();
		assertEquals("1", TestServer.sql("select count(*) from tblUpVisitas where codigo=" + visita));
		assertEquals("1", TestServer.sql("select count(*) from tblUpPedidos where visita=" + visita));
		assertEquals("Sincronizado", estado());

		TestServer.sql("update clientes set nombre='Abasto Renovado' where codigo='J301234561'");
		// More new rows than one page holds.
		TestServer.sql("with recursive n(i) as (select 1 union all select i+1 from n where i<60) insert into motivos select 'MT'||i, 'Motivo '||i from n");
		service.sync();
		assertEquals("Abasto Renovado", nombre());
		// Once the paged download is done, every local table must hold as many rows as the same
		// table on TestServer.
		for (String t : db.listTables())
			assertEquals(t, TestServer.sql("select count(*) from " + t), db.getQuery("select count(*) as n from " + t).get(0).getAsString("n"));
	}

	@Test
	public void autoSyncOffOrPausedMovesNothing() throws Exception {
		ContentValues msg = new ContentValues();
		msg.put("codigo", 1);
		msg.put("mensaje", "Hola");
		msg.put("usuario", "admin");
		msg.put("isSync", 0);
		db.insert("tblUpMensajes", msg);
		db.setSetting("autoSync", "false");
		service.sync();
		db.setSetting("autoSync", "true");
		AppService.getInstance().pauseDownload = true;
		// The first sync ran with autoSync off and this one with downloads paused; neither may
		// move anything.
		service.sync();
		assertEquals("0", db.getQuery("select isSync from tblUpMensajes").get(0).getAsString("isSync"));
		assertEquals("0", TestServer.sql("select count(*) from tblUpMensajes"));
		// The message stays unsent on both sides and no client was downloaded.
		assertEquals("0", db.getQuery("select count(*) as n from clientes").get(0).getAsString("n"));
	}

	@Test
	public void passRecordsEachDownloadedTableInTblSync() throws Exception {
		db.execute("delete from tblSync"); // as a full sync that failed leaves it
		service.sync();
		// Each table needs exactly one tblSync row whose last value is not '0'.
		for (String t : db.listTables())
			assertEquals(t, 1, db.getQuery("select last from tblSync where tabla='" + t + "' and last<>'0'").size());
	}

	private String nombre() {
		return db.getQuery("select nombre from clientes where codigo='J301234561'").get(0).getAsString("nombre");
	}

	/** The status ActivityTab_Sync shows for the newest order. */
	private String estado() {
		// A fresh tab is built each time so its list reflects the current database; row 0 is the
		// newest order and sub3 holds its status text.
		ActivityTab_Sync tab = Robolectric.buildActivity(ActivityTab_Sync.class).setup().get();
		ListView list = tab.findViewById(R.id.lista);
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sub3)).getText().toString();
	}
}
