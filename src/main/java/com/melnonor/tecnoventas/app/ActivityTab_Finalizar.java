/*
 * Closing screen for a client visit session. On create it uses the remaining collection amount to
 * decide whether finish and print are offered. It sums the visit's orders and collections to show
 * an effectiveness percentage and totals, and sets isOK when either exists. Finishing may first
 * offer to store the device location as the client's coordinates. finalizar then asks for a
 * reason, demands printed documents or asks for confirmation, and closes the session through
 * SessionCliente; pausing calls pauseSession instead.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActivityTab_Finalizar extends Activity {

	/**
	 * indica si la visita tuvo al menos un pedido o una cobranza
	 */
	private boolean isOK = false;
	private SessionCliente session;
	private SQLite db;
	private String tipoDocumento;
	private boolean isPed = false;

	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activitytab_finalizar);

		db = SQLite.getInstance(this);

		session = new SessionCliente(this);

		Button btnFinalizar = (Button) findViewById(R.id.btnFinalizar);
		Button btnImprimir = (Button) findViewById(R.id.btnImprimir);
		Button btnPause = (Button) findViewById(R.id.btnPause);
		TextView txtNop = (TextView) findViewById(R.id.txtNop);
		TextView txtEfectividad = (TextView) findViewById(R.id.txtEfectividad);
		TextView txtPedidos = (TextView) findViewById(R.id.txtPedidos);
		TextView txtEfecCob = (TextView) findViewById(R.id.txtEfecCob);

		// The "cot" setting makes the order total read as "presupuesto"; any other value gives
		// "pedido". The returned setting must be non-null for equals to work.
		tipoDocumento = SQLite.getLocalSetting("isCot").equals("cot") ? "presupuesto" : "pedido";

		// Math.round turns a small remainder into zero, so 0.4 still shows Finalizar while 0.5
		// rounds to 1 and hides it.
		long resto = Math.round(session.getRestoCobranza());

		if (resto == 0) {
			btnFinalizar.setVisibility(View.VISIBLE);
			txtNop.setVisibility(View.INVISIBLE);
			// Printing is offered only when formatos has at least one row and a bt_printer setting
			// is non-empty.
			if (db.getQuery("select * from formatos").size() > 0 && SQLite.getLocalSetting("bt_printer").length() > 0)
				btnImprimir.setVisibility(View.VISIBLE);
			else
				btnImprimir.setVisibility(View.INVISIBLE);
		} else {
			// With collection still owed, only the txtNop notice shows, and finishing is reachable
			// only after the remainder reaches zero.
			btnFinalizar.setVisibility(View.INVISIBLE);
			btnImprimir.setVisibility(View.INVISIBLE);
			txtNop.setVisibility(View.VISIBLE);
		}

		/**
		 * ### calcula los totales de pedidos y cobranzas de la sesion
		 */

		int pedidoEfectivo = 0;
		int cobranzaEfectiva = 0;
		double totalPedidos = 0;
		double totalCobros = 0;

		/* get pedidos */
		ArrayList<ContentValues> pedidos = db
				.getQuery("select SUM(tblUpPedidos.total) as subtotal, count(*) as count from tblUpPedidos where tblUpPedidos.visita="
						+ DatabaseUtils.sqlEscapeString(String.valueOf(session.getCodigo())));
		// An aggregate query without GROUP BY returns one row even when nothing matches, so get(0)
		// has a row, and SUM is then NULL, which getAsDouble reports as null.
		ContentValues docPedido = pedidos.get(0);
		if (docPedido.getAsDouble("subtotal") != null) {
			// The shown amount is taken from the session, not from the summed subtotal column.
			totalPedidos = session.getTotalPedido();
			pedidoEfectivo = 1; // existe al menos 1 pedido efectivo.. con 1 es suficiente
			isPed = true;
		}

		/* get cobranzas */
		ArrayList<ContentValues> cobros = db.getQuery("select sum(monto) as total from tblUpCobranzaFacturas where visita=" + DatabaseUtils.sqlEscapeString(String.valueOf(session.getCodigo())));
		ContentValues docCobro = cobros.get(0);
		if (docCobro.getAsDouble("total") != null) {
			totalCobros = docCobro.getAsDouble("total");
			cobranzaEfectiva = 1; // existe al menos 1 cobro efectivo.. con 1 es suficiente
		}

		/* seteando efectividad */
		int efectividad = pedidoEfectivo + cobranzaEfectiva;
		// Integer arithmetic over two possible actions: none gives 0%, orders only or collections
		// only gives 1*100/2 = 50%, both give 100%.
		efectividad = (efectividad * 100) / 2;
		txtEfectividad.setText(efectividad + "%"); // (pedidos + cobranzas * 100) / (gestion_de_pedido + gestion_de_cobranza)

		if (efectividad > 0)
			isOK = true;

		// Formats 1234.5 as "1,234.50", using the default locale's separators.
		DecimalFormat dcf = new DecimalFormat("#,##0.00");
		txtPedidos.setText(dcf.format(totalPedidos) + " " + db.getMainConfig("moneda") + " en " + tipoDocumento);
		txtEfecCob.setText(dcf.format(totalCobros) + " " + db.getMainConfig("moneda") + " en cobranza");

		btnFinalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String gps = session.getLocation();
				String coords = session.getFieldCliente("coords");

				try {
					// The location dialog appears only when there is a GPS fix and the client has
					// no stored coords; a null on either side goes straight to finalizar.
					if (gps != null && coords != null && gps.length() > 0 && coords.length() == 0) {
						AlertDialog dialog = new AlertDialog.Builder(ActivityTab_Finalizar.this).create();
						dialog.setTitle("Datos del cliente");
						dialog.setMessage("¿Desea actualizar la ubicación del cliente?");
						dialog.setCancelable(false);
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								ContentValues cv = new ContentValues();
								// The code is the current time in whole seconds, so it changes
								// only once per second.
								cv.put("codigo", (int) (System.currentTimeMillis() / 1000));
								cv.put("cliente", session.getFieldCliente("codigo"));
								cv.put("coords", gps);
								// The location is queued in tblUpGeocli and also written to the
								// local clientes row, so the next check sees coords as set.
								db.insert("tblUpGeocli", cv);
								String sql = "update clientes set coords=" + DatabaseUtils.sqlEscapeString(String.valueOf(gps)) + " where codigo=" + DatabaseUtils.sqlEscapeString(String.valueOf(session.getFieldCliente("codigo")));
								db.execute(sql);

								finalizar();
							}
						});

						// Declining only skips saving the location; both answers continue to
						// finalizar.
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finalizar();
							}
						});

						dialog.setIcon(R.drawable.maps);
						dialog.show();
					} else {
						finalizar();
					}
				} catch (Exception e) {
					e.printStackTrace();
					finalizar();
				}

			}
		});

		btnImprimir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActivityTab_Finalizar.this, Activity_Print.class);
				intent.putExtra("visita", session.getCodigo());
				intent.putExtra("tipo", "pedido");
				startActivity(intent);
			}
		});

		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pausar();
			}
		});

	}

	/**
	 * Filled by finalizar and indexed by the chosen position inside the Aceptar handler.
	 */
	private String[] motivos;
	private String codClose = "";

	/**
	 * Three outcomes: with no order or collection a reason is required, with print formats and
	 * nothing printed yet printing is required, otherwise the user only confirms.
	 */
	private void finalizar() {
		if (!isOK) {

			// Reasons come from motivos in alphabetical order; when that table is empty the
			// session closes with a fixed reason and no dialog.
			ArrayList<ContentValues> results = db.getQuery("select nombre from motivos order by nombre asc");
			if (results.size() > 0) {
				motivos = new String[results.size()];
				for (int i = 0; i < results.size(); i++) {
					motivos[i] = results.get(i).getAsString("nombre");
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTab_Finalizar.this);
				builder.setTitle("Indique un motivo").setSingleChoiceItems(motivos, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListView lw = ((AlertDialog) dialog).getListView();
						// The chosen index is kept as a tag on the dialog's ListView, because the
						// Aceptar callback does not receive the selection.
						lw.setTag(which);

					}
				}).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						ListView lw = ((AlertDialog) dialog).getListView();
						Integer checkedItem = (Integer) lw.getTag(); // Get the
						// checked
						// item
						if (checkedItem != null) {
							session.closeSession(motivos[checkedItem]);
							dialog.cancel();
							// After a closing with a reason, control returns to Activity_Main.
							Intent a = new Intent(ActivityTab_Finalizar.this, Activity_Main.class);
							startActivity(a);
							finish();
						}
					}
				}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancel the dialog
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else {
				// Unlike the dialog path, this branch finishes without starting Activity_Main.
				session.closeSession("Gestión no efectiva");
				finish();
			}
		} else {

			// A static flag in SessionCliente records whether documents were printed; while it is
			// false and formats exist, closing is blocked.
			if (db.getQuery("select * from formatos").size() > 0 && !SessionCliente.havePrintDocs) {
				AlertDialog dialog = new AlertDialog.Builder(ActivityTab_Finalizar.this).create();
				dialog.setTitle("Finalizar sesión");
				dialog.setMessage("Debes imprimir los documentos para poder finalizar");

				dialog.setCancelable(false);
				// The positive button only dismisses, and the negative one opens Activity_Print
				// for this visit.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Imprimir documentos", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(ActivityTab_Finalizar.this, Activity_Print.class);
						intent.putExtra("visita", session.getCodigo());
						intent.putExtra("tipo", "pedido");
						startActivity(intent);
					}
				});

				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.show();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(ActivityTab_Finalizar.this).create();
				dialog.setTitle("Finalizar sesión");
				dialog.setMessage("¿Seguro desea finalizar esta sesión de visita?");

				dialog.setCancelable(false);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						codClose = session.getCodigo();
						// Reached only when isOK is true, so the session is closed as effective.
						session.closeSession("Gestión efectiva");
						finish();
					}
				});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.show();
			}
		}
	}

	/**
	 * Asks for confirmation; Aceptar pauses the session and leaves this screen, while No just lets
	 * the dialog close.
	 */
	private void pausar() {
		AlertDialog dialog = new AlertDialog.Builder(ActivityTab_Finalizar.this).create();
		dialog.setTitle("Pausar sesión");
		dialog.setMessage("¿Seguro desea pausar esta sesión de visita?. Los pedidos serán enviados mas la cobranza no será enviada hasta no finalizar.");

		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				codClose = session.getCodigo();
				session.pauseSession();
				finish();
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	}

	private void sessionEfectiva() {
		session.closeSession("Gestión efectiva");
		Intent a = new Intent(ActivityTab_Finalizar.this, Activity_Main.class);
		startActivity(a);
		finish();
	}

}
