package com.melnonor.tecnoventas.app.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database rules the screens rest on: settings, correlatives, price level, sums, one database per user. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteTest {
	private SQLite db;

	@Before
	public void freshInstall() throws Exception {
		db = restart();
	}

	/** The app starting again: the helper is made anew from the stored settings. */
	private static SQLite restart() throws Exception {
		Field f = SQLite.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		return SQLite.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A row of a server table, stored as the sync stores it (upsert by codigo). */
	private void row(String table, String... kv) {
		ContentValues v = new ContentValues();
		v.put("codigo", "1");
		for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
		db.begin();
		db.updateInBegin(table, v);
		db.commit();
	}

	@Test
	public void settingsComeFromTblMainOpcionesOrConfig() {
		assertEquals("true", db.getSetting("startAsistent"));
		// no server row yet
		assertEquals("", db.getSetting("requirepass"));
		assertEquals("", db.getSetting("maxped"));
		row("opciones", "requirepass", "1", "changepass", "0");
		row("config", "maxped", " 5000 ", "corped", "00000120");
		assertEquals("1", db.getSetting("requirepass"));
		assertEquals("5000", db.getSetting("maxped"));
		assertEquals(false, db.incIva());
		db.setSetting("autoSync", "fullsync");
		db.setSetting("login", "vendedor");
		assertEquals("fullsync", db.getSetting("autoSync"));
		assertEquals("vendedor", db.getSetting("login"));
		assertEquals("1", db.getQuery("select count(*) as n from tblMain").get(0).getAsString("n"));
	}

	@Test
	public void correlativesContinueTheConfiguredNumberOncePerVisitAndType() {
		row("config", "corped", "00000099", "corcob", "A-999", "corfac", "");
		assertEquals("00000099", db.getLastCorrelativo("pedido"));
		assertEquals("00000100", db.getCorrelativo("1700000000", "pedido"));
		// the same visit asks again: same number
		assertEquals("00000100", db.getCorrelativo("1700000000", "pedido"));
		assertEquals("00000101", db.getCorrelativo("1700000500", "pedido"));
		assertEquals("00000101", db.getLastCorrelativo("pedido"));
		// types count apart; the prefix is dropped and the number widens
		assertEquals("1000", db.getCorrelativo("1700000000", "cobranza"));
		// an empty setting turns numbering off: the visit is returned
		assertEquals("1700000000", db.getCorrelativo("1700000000", "factura"));
		assertEquals(3, db.getQuery("select * from tblCorrelativos").size());
	}

	@Test
	public void priceLevelAndSums() {
		assertEquals("4", db.getNivelPrecio("precio4"));
		row("config", "nivel_precio", "1");
		assertEquals("", db.getNivelPrecio("precio4"));
		row("config", "nivel_precio", "precio3");
		assertEquals("3", db.getNivelPrecio("precio4"));

		assertEquals(15.0, db.getQuerySum("select '10.5' as monto union all select '4.5' union all select null"), 0.001);
		assertEquals(0.0, db.getQuerySum("select 10 as total"), 0.001);
		assertEquals(0.0, db.getQuerySum("select monto from pagos"), 0.001);
	}

	@Test
	public void changeInstanceSeedsAFreshDatabasePerUser() throws Exception {
		db.setSetting("login", "vendedor");
		db.execute("insert into clientes (codigo,nombre) values ('C1','Uno')");
		SQLite other = SQLite.changeInstance(2);
		assertEquals("2", SQLite.getLocalSetting("activeDB"));
		assertEquals(2, other.getActiveDb());
		assertEquals("true", other.getSetting("startAsistent"));
		assertEquals("", other.getSetting("login"));
		assertEquals("0", other.getQuery("select count(*) as n from clientes").get(0).getAsString("n"));
		assertEquals(48, other.getReadableDatabase().getVersion());
		other.setSetting("login", "otro");
		// a restart opens the database the setting names
		assertEquals("otro", restart().getSetting("login"));

		// back to the first user: its data is untouched
		SQLite first = SQLite.changeInstance(0);
		assertEquals("vendedor", first.getSetting("login"));
		assertEquals("1", first.getQuery("select count(*) as n from clientes").get(0).getAsString("n"));
	}

	@Test
	public void anUpgradeThatFailsKeepsTheOldVersionSoItRunsAgain() throws Exception {
		// a file two versions back whose config already has version 47's column: that step fails
		String path = RuntimeEnvironment.getApplication().getDatabasePath("dbMain.db").getPath();
		SQLiteDatabase file = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		file.setVersion(46);
		file.close();
		try {
			restart().getSetting("login");
			fail("the upgrade went through");
		} catch (SQLiteException e) {
		}
		file = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(46, file.getVersion());
		file.close();
	}
}
