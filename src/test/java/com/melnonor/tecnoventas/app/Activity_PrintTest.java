package com.melnonor.tecnoventas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.bluetooth.PrinterCPCLUtil;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activity_Print sends the visit's documents to the paired printer in bt_printer. */
@RunWith(RobolectricTestRunner.class)
public class Activity_PrintTest {
	private static final String MAC = "00:11:22:33:AA:BB";
	private BluetoothDevice printer;
	private String received;

	@AfterClass
	public static void stopServer() throws Exception {
		TestServer.stop();
	}

	@Before
	public void pairPrinter() {
		SessionCliente.havePrintDocs = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		printer = adapter.getRemoteDevice(MAC);
		shadowOf(printer).setName("Impresora");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
	}

	/** Opens the print screen as its callers do and keeps in received what the printer got. */
	private Activity print(String visita, String tipo, String pformat) throws Exception {
		ShadowBluetoothDevice.reset(); // a new socket for each print
		PipedInputStream sink = new PipedInputStream(1 << 20);
		shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).setOutputStream(new PipedOutputStream(sink));
		ShadowToast.reset();
		SessionCliente.havePrintDocs = false;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_Print.class);
		i.putExtra("visita", visita);
		i.putExtra("tipo", tipo);
		if (pformat != null) i.putExtra("pformat", pformat);
		Activity a = Robolectric.buildActivity(Activity_Print.class, i).setup().get();
		TestApp.waitUntil(() -> ShadowToast.getLatestToast() != null);
		byte[] b = new byte[sink.available()];
		received = new String(b, 0, b.length == 0 ? 0 : sink.read(b), "UTF-8");
		return a;
	}

	private static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.lblPrintStatus)).getText().toString();
	}

	@Test
	public void printsPlainLineAndLabelDocuments() throws Exception {
		SQLite db = TestApp.firstRun();
		Activity main = MiCuentaTest.main(); // seller config
		// Mi cuenta > Sistema > impresora: the paired device
		ActivityTab_Opciones opciones = Robolectric.buildActivity(ActivityTab_Opciones.class).setup().get();
		opciones.deviceBT(null);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(MAC, SQLite.getLocalSetting("bt_printer"));

		SessionCliente session = new SessionCliente(main);
		session.startSession("J301234561");
		String visita = session.getCodigo();
		long codigo = System.currentTimeMillis() / 1000;
		// order lines as AddPro saves them
		TestApp.orderLine(db, codigo, visita, "7591004500069", 2.1, 2, 16);
		TestApp.orderLine(db, codigo + 1, visita, "7591004500014", 1.2, 5, 0);

		// plain document from the order tab (no formatos): forfactura '01'
		Activity a = print(visita, "pedido", null);
		assertTrue(received, received.contains("PEDIDO"));
		assertTrue(received, received.contains("00000121"));
		assertTrue(received, received.contains("Vendedor: Carlos Pérez"));
		assertTrue(received, received.contains("Cliente: Abasto La Esquina"));
		assertTrue(received, received.contains("RIF: J-30123456-1"));
		assertTrue(received, received.contains("Refresco de cola 2 L"));
		assertTrue(received, received.contains("Harina de maíz precocida 1 kg"));
		assertTrue(received, received.matches("(?s).*Subtotal +10.20\n.*IVA +0.67\n.*Total Bs. +10.87\n.*"));
		assertTrue(received, received.contains("Son: Diez con 87/100 Bs."));
		assertTrue(SessionCliente.havePrintDocs);
		assertEquals("Documentos enviados a la impresora", status(a));
		assertEquals("Documentos enviados a la impresora", ShadowToast.getTextOfLatestToast());

		session.closeSession("Gestión efectiva");
		assertEquals("00000121", db.getQuery("select corpedido from tblUpVisitas where codigo=" + visita).get(0).getAsString("corpedido"));

		// a line format, reprinted from Mi cuenta > Pedidos
		db.execute("insert into formatos (codigo,nombre,tipo,data) values ('1','Pedido','p','{\"header\":[[{\"string\":\"PEDIDO %NUMERO%\",\"align\":\"center\"}],"
				+ "[{\"string\":\"%CLIENTE_NOMBRE%\",\"length\":24},{\"string\":\"%TOTAL%\",\"length\":8,\"align\":\"right\"}]],"
				+ "\"detail\":[[{\"string\":\"%CANTIDAD% x %NOMBRE%\"}]],\"footer\":[[{\"string\":\"%LETRAS%\"}]]}')");
		print(visita, "pedido", "p");
		assertTrue(received, received.startsWith("PEDIDO 00000121\nAbasto La Esquina          10.87\n"));
		assertTrue(received, received.contains("2 x Refresco de cola 2 L\n5 x Harina de maíz precocida 1 kg\n"));
		assertTrue(received, received.contains("Diez con 87/100 Bs."));
		assertTrue(SessionCliente.havePrintDocs);

		// a label format: a CPCL page with the client's name and the order number as a QR code
		String qr = "{\"type\":\"qr\",\"left\":10,\"top\":60,\"width\":60,\"height\":60,\"scaleX\":1,\"scaleY\":1,\"text\":\"%NUMERO%\"}";
		String text = "{\"type\":\"text\",\"left\":10,\"top\":10,\"width\":300,\"height\":30,\"scaleX\":1,\"scaleY\":1,\"fontSize\":20,\"textAlign\":\"left\",\"text\":\"%CLIENTE_NOMBRE%\"}";
		db.execute("delete from formatos");
		db.execute("insert into formatos (codigo,nombre,tipo,data) values ('2','Etiqueta','p','{\"height\":200,\"objects\":[" + text + "," + qr + "]}')");
		print(visita, "pedido", "p");
		assertTrue(received.startsWith("! 0 200 200 200 1\r\nEG 38 30 10 10 "));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		new PrinterCPCLUtil(main, new DataOutputStream(expected)).createQRImage(new JSONObject(qr.replace("%NUMERO%", "00000121")));
		assertTrue(received.endsWith("EG " + expected.toString("UTF-8") + "PRINT\r\n"));
		assertTrue(SessionCliente.havePrintDocs);
	}

	@Test
	public void printsTheOrdersTotalOpenAndClosed() throws Exception {
		SQLite db = TestApp.firstRun();
		SQLite.setLocalSetting("bt_printer", MAC);
		db.execute("update config set forfactura='01'");
		SessionCliente session = new SessionCliente(MiCuentaTest.main());
		session.startSession("V123456780");
		String visita = session.getCodigo();
		PedidoTest.lineas(db, visita);
		String totales = "(?s).*Subtotal +20.52\n.*IVA +1.92\n.*Total Bs. +22.44\nSon: .*con 44/100 Bs.*";
		print(visita, "pedido", null);
		assertTrue(received, received.matches(totales));
		session.closeSession("Gestión efectiva"); // the general discount goes into the lines
		print(visita, "pedido", null);
		assertTrue(received, received.matches(totales));
	}

	@Test
	public void withoutPrinterShowsWhyAndMarksNothing() throws Exception {
		TestApp.freshInstall();
		Activity a = print("1", "pedido", null);
		assertEquals("No hay una impresora Bluetooth configurada", ShadowToast.getTextOfLatestToast());
		assertEquals("No hay una impresora Bluetooth configurada", status(a));
		assertFalse(SessionCliente.havePrintDocs);
		assertEquals("", received);
	}
}
