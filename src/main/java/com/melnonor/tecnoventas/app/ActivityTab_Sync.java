/*
 * Lists the stored visits whose order code does not start with COT and whose isSync is 0 or more,
 * newest first, showing the client name, the visit time, the order code, the line count, the
 * discounted total and the sync state. loaddata rebuilds itemList and a new adapter together, and
 * both click handlers look rows up in itemList by list position, so the two must stay aligned. A
 * tap opens the visit's order. A long press either reactivates a paused visit (isSync 2) by
 * setting its rows to -1, or offers a reprint or a resend; the resend sets isSync back to 0 and
 * reloads.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActivityTab_Sync extends Activity {
    private ListView list;
    private SQLite db;
    /**
     * Rows from the last loaddata query, minus visits with no order lines; list position i shows
     * itemList entry i.
     */
    private ArrayList<ContentValues> itemList;
    /**
     * Set once in onCreate, so a change to the bt_printer setting only affects long presses after
     * the activity is created again.
     */
    private boolean isPrintable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activitytab_sync);
        db = SQLite.getInstance(this);
        list = (ListView) findViewById(R.id.lista);

        ImageButton btnUpdate = (ImageButton) findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loaddata();
            }
        });

        String btPrinter = SQLite.getLocalSetting("bt_printer");
        isPrintable = (btPrinter.length() > 0);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentValues row = itemList.get(position);
                // Only rows that have an order code open Activity_Pedido, which gets the visit
                // code as the "visita" extra.
                if (row.getAsString("corpedido") != null) {
                    Intent intent = new Intent(ActivityTab_Sync.this, Activity_Pedido.class);
                    intent.putExtra("visita", row.getAsString("codigo"));
                    startActivity(intent);
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ContentValues row = itemList.get(position);
                AlertDialog.Builder alert;
                // isSync 2 is the paused state that loaddata labels "En pausa"; any other value
                // gets the reprint/resend dialog.
                if (row.getAsInteger("isSync") == 2) {
                    final SessionCliente session = new SessionCliente(ActivityTab_Sync.this);
                    // A paused visit can be resumed only while no client session is active;
                    // otherwise the error dialog below is shown instead.
                    if (!session.isActive()) {
                        new AlertDialog.Builder(ActivityTab_Sync.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Reanudar visita").setMessage("¿Está seguro que desea reactivar esta visita?")
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String codigo = row.getAsString("codigo");
                                        // -1 puts every row of the visit back in progress, and
                                        // fin=0 clears its end mark. Because loaddata keeps only
                                        // isSync>=0, the visit drops out of the list. This branch
                                        // does not reload, so the row stays visible until the next
                                        // loaddata (onResume or the update button).
                                        db.execute("update tblUpPedidos set isSync=-1 where visita=" + codigo);
                                        db.execute("update tblUpCobranzaFacturas set isSync=-1 where visita='" + codigo + "'");
                                        db.execute("update tblUpPagos set isSync=-1 where visita='" + codigo + "'");
                                        db.execute("update tblUpFotos set isSync=-1 where visita='" + codigo + "'");
                                        db.execute("update tblUpVisitas set isSync=-1, fin=0 where codigo='" + codigo + "'");
                                        session.subStart();
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("Cancelar", null).show();

                    } else {
                        new AlertDialog.Builder(ActivityTab_Sync.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error").setMessage("No se puede reactivar esta visita porque ya posee una activa.")
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                } else {
                    alert = new AlertDialog.Builder(ActivityTab_Sync.this);
                    if (isPrintable) {
                        // Index 0 reprints and index 1 resends; -1 means no option starts
                        // selected.
                        alert.setSingleChoiceItems(new String[]{
                                        "Reimprimir pedido",
                                        "Reenviar datos del pedido",
                                },
                                -1,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (which == 0) {
                                            Intent intent = new Intent(ActivityTab_Sync.this, Activity_Print.class);
                                            intent.putExtra("visita", row.getAsString("codigo"));
                                            intent.putExtra("tipo", "pedido");
                                            intent.putExtra("pformat", "p");
                                            startActivity(intent);
                                        } else {
                                            // Setting isSync to 0 on the visit and its order rows
                                            // marks them pending again ("Por sincronizar").
                                            // Payments, invoices and photos are left as they are.
                                            db.execute("update tblUpVisitas set isSync=0 where codigo='" + row.getAsString("codigo") + "'");
                                            db.execute("update tblUpPedidos set isSync=0 where visita='" + row.getAsString("codigo") + "'");
                                            loaddata();
                                        }
                                    }
                                });
                        // Not cancelable, so the dialog closes only through an option or the
                        // Cancelar button.
                        alert.setCancelable(false);
                        alert.setTitle("Indique una opción");
                        alert.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.show();

                    } else {
                        // Without a printer, the only action offered is a resend, and it is
                        // confirmed directly.
                        alert.setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Reenviar información")
                                .setMessage("¿Está seguro que desea reenviar esta información?")
                                .setPositiveButton("Aceptar",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                db.execute("update tblUpVisitas set isSync=0 where codigo='" + row.getAsString("codigo") + "'");
                                                db.execute("update tblUpPedidos set isSync=0 where visita='" + row.getAsString("codigo") + "'");
                                                loaddata();

                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("Cancelar", null).show();

                    }
                }
                // Returning true consumes the long press, so onItemClick does not also fire for
                // it.
                return true;
            }
        });

        loaddata();
    }

    @Override
    protected void onResume() {
        // Reloading on every resume picks up changes made in the order and print screens. On first
        // creation the list loads twice, once from onCreate and once here.
        loaddata();
        super.onResume();
    }

    private void loaddata() {
        Log.i("Carga", "Pedidos");

        // pedido sums each order line's total plus its iva percent, then applies the client's
        // discount percent (0 when none). Example: lines of 100 at 12% and 50 at 0% give 162, and
        // a 10% discount gives 162*90/100 = 145.8. items counts the order lines. Casting codigo to
        // integer makes the descending order newest first.
        String ssql = "select codigo,corpedido,isSync,"
                + "(select sum(total+total*iva/100) from tblUpPedidos where visita=tblUpVisitas.codigo)*(100-ifnull((select porc_descuento from clientes where clientes.codigo=cliente limit 1),0))/100 as pedido,"
                + "(select count(*) from tblUpPedidos where visita=tblUpVisitas.codigo) as items,"
                + "(select nombre from clientes where clientes.codigo=cliente limit 1) as ncliente"
                + " from tblUpVisitas where corpedido not like 'COT%' and isSync>=0 order by cast(codigo as integer) desc";

        itemList = db.getQuery(ssql);
        // Rows without lines are not shown, so they leave itemList too: list positions index it.
        for (int i = itemList.size() - 1; i >= 0; i--) if (itemList.get(i).getAsLong("items") == 0) itemList.remove(i);
        ArrayList<HashMap<String, Object>> aL = new ArrayList<HashMap<String, Object>>();

        String montoPedido = "";
        DecimalFormat df = new DecimalFormat();
        // Keeps at most two decimals, so 145.8 stays one decimal and 3.14159 becomes 3.14; the
        // separators follow the default locale.
        df.setMaximumFractionDigits(2);

        for (ContentValues cv : itemList) {
            if (cv.getAsLong("items") > 0) {
                HashMap<String, Object> hm = new HashMap<String, Object>();

                hm.put("title", asUpperCaseFirstChar(cv.getAsString("ncliente")));
                // The visit code is its Unix timestamp in seconds
                long fecha = Long.valueOf(cv.getAsString("codigo")) * 1000;
                Date dt = new Date(fecha);
                SimpleDateFormat simpledateformat = new SimpleDateFormat(
                        "dd/MM/yyyy hh:mma");
                hm.put("subtitle", simpledateformat.format(dt));

                if (cv.getAsString("corpedido") != null) {
                    // The raw SQL value is kept as the amount if formatting it as a double throws.
                    montoPedido = cv.getAsString("pedido");
                    try {
                        montoPedido = df.format(cv.getAsDouble("pedido"));
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    // sub2 spans two lines: the order code, then the item count with the currency
                    // from the main config and the amount.
                    hm.put("sub2", "Código: " + cv.getAsString("corpedido")
                            + "\r\n" + cv.getAsString("items") + " items. "
                            + db.getMainConfig("moneda") + " " + montoPedido);
                } else {
                    hm.put("sub2", "Sin pedido" + "\r\n" + db.getMainConfig("moneda") + " 0,00");
                }

                if (cv.getAsString("isSync").equals("2")) {
                    hm.put("sub3", "En pausa");
                } else {
                    // isSync "1" shows as synced and any other value, such as 0, as pending.
                    hm.put("sub3",
                            (cv.getAsString("isSync").equals("1")) ? "Sincronizado"
                                    : "Por sincronizar");
                }
                aL.add(hm);

            }
        }

        // A fresh adapter replaces the old one on every load, matching the new itemList.
        Adapter_ListSimple2 adapter = new Adapter_ListSimple2(this, aL);
        list.setAdapter(adapter);

    }

    /**
     * Uppercases only the first character and leaves the rest unchanged, so "acme store" becomes
     * "Acme store". Null and empty strings are returned as they are.
     */
    private static final String asUpperCaseFirstChar(final String target) {
        return (target == null || target.length() == 0) ? target : ""
                + Character.toUpperCase(target.charAt(0))
                + (target.length() > 1 ? target.substring(1) : "");
    }

}
