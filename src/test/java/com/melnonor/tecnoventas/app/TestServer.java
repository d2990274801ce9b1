package com.melnonor.tecnoventas.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server stand-in (stubs/server/server.py) on the port R.string.mainHostUnsecure names,
 * each start with a fresh copy of its seed data.
 */
final class TestServer {
	/** R.string.mainHostUnsecure's port; -Dtest.port=N moves it for a second build running at the same time. */
	static final int PORT = Integer.getInteger("test.port", 18089);
	private static Process process;
	static File dbFile;

	private TestServer() {}

	/** Starts the server with fresh data, stopping any earlier one. */
	static synchronized void restart() throws Exception {
		stop();
		dbFile = File.createTempFile("server", ".db");
		dbFile.delete();
		process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + PORT, "--db", dbFile.getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("listening")) { }
		if (line == null) throw new IllegalStateException("server stand-in did not start");
		Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } });
		drain.setDaemon(true);
		drain.start();
	}

	static synchronized void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor(5, TimeUnit.SECONDS);
			process = null;
		}
		if (dbFile != null) dbFile.delete();
	}

	/** Runs one SQL statement on the server's data with the sqlite3 command and returns its output. */
	static String sql(String query) throws Exception {
		Process p = new ProcessBuilder("sqlite3", dbFile.getPath(), query).redirectErrorStream(true).start();
		String res = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
		p.waitFor();
		return res;
	}
}
