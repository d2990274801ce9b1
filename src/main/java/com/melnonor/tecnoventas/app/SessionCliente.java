/*
 * Tracks one client visit at a time as a row of tblUpVisitas marked isSync=-1, and ties the
 * visit's orders, collections, payments, retentions, photos, credit notes and created invoices to
 * it through their visita (or codigo) column. The sync flag carries the state shared by every
 * method: -1 is the active visit, 0 is closed and ready to send, 2 is paused, and 3 is a record
 * saved outside any visit that the next startSession adopts. startSession, closeSession,
 * pauseSession, reloadSession and deleteSession move rows between these states, mostly inside
 * db.begin/commit blocks. startNotify shows the ongoing-visit notification with id 514, which the
 * close and pause paths cancel. A fused-location client fills the position stored as start and end
 * coordinates.
 */
package com.melnonor.tecnoventas.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCliente implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private SQLite db;
    /**
     * Set only in onConnected from the last known fused location; it stays null until the client
     * connects and permission is granted, and it is never refreshed afterwards.
     */
    private Location location;
    private LocationManager locationManager;
    private String provider;
    private Context act;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Connecting is asynchronous, so getLocation can return an empty string if a session starts
     * right after construction, before onConnected has run.
     */
    public SessionCliente(Context act) {
        this.act = act;
        db = SQLite.getInstance(act);
        if (mGoogleApiClient == null) {
            try {
                mGoogleApiClient = new GoogleApiClient.Builder(this.act)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                // The result arrives later through onConnected or onConnectionFailed on this same
                // object; a failure during building is only printed, which leaves the client unset
                // or unconnected.
                mGoogleApiClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Funciones globales */
    public boolean isActive() {
        // More than one row may carry isSync=-1; any count above zero counts as an active visit.
        String qry = "select count(*) as count from tblUpVisitas where isSync=-1";
        ArrayList<ContentValues> count = db.getQuery(qry);
        return count.get(0).getAsInteger("count") > 0;
    }
    /**
     * Shows the visit notification again without opening the session screen, for example when the
     * app starts with a visit still open.
     */
    public void subStart() {
        if (isActive()) {
            startNotify(false);
        }
    }
    /**
     * Returns "lat,lng" as plain doubles, for example "10.5,-66.9", or an empty string when no fix
     * was obtained; that string is what ends up in coords_inicio and coords_fin.
     */
    public String getLocation() {
        if (this.location != null) {
            Log.i("GeoLocation", this.location.getLatitude() + "," + this.location.getLongitude());
            return this.location.getLatitude() + "," + this.location.getLongitude();
        } else {
            Log.e("Location", "is null");
        }
        return "";
    }
    public String getCodigo() {
        return getField("codigo");
    }
    /**
     * Reads one column of the active visit row, such as codigo, cliente or descpedido; returns ""
     * when no visit is active, so callers can test length() as getTotalPedido does.
     */
    public String getField(String campo) {
        String qry = "select " + campo + " from tblUpVisitas where isSync=-1 limit 1";
        ArrayList<ContentValues> sesion = db.getQuery(qry);
        if (sesion.size() > 0) {
            return sesion.get(0).getAsString(campo);
        }

        return "";
    }
    /**
     * Same as getField, but reads the column from the clients row that the active visit points to
     * through tblUpVisitas.cliente.
     */
    public String getFieldCliente(String campo) {
        ArrayList<ContentValues> sesion = db.getQuery("select " + campo + " from clientes where codigo in (select cliente from tblUpVisitas where isSync=-1) limit 1");
        if (sesion.size() > 0) {
            return sesion.get(0).getAsString(campo);
        }

        return "";
    }
    /**
     * Looks up the active visit's client price rules that match every product (producto='0'), this
     * exact product (procat=1) or one of its categories (procat=0); sorting by procat descending
     * puts a product-specific rule first, and only that first row is applied.
     */
    public double getPrecioProducto(double precio_producto, String producto) {
        String productoSql = DatabaseUtils.sqlEscapeString(producto);
        String qry = "select * from preciosclientes where cliente in (" +
                "select cliente from tblUpVisitas where isSync=-1" +
                ") and (" +
                "producto='0' or " +
                "(producto=" + productoSql + " and procat=1) or " +
                "(procat=0 and producto in (" +
                "select categoria from productoscategorias where producto = " + productoSql + ")" +
                ")" +
                ") order by procat desc";
        ArrayList<ContentValues> precios = db.getQuery(qry);
        if (precios.size() > 0) {
            double desc;
            // With tipo 0 the rule amount is a fixed value; with any other tipo it is a percentage
            // of the list price, for example monto 10 on a price of 200 gives 20.
            if (precios.get(0).getAsInteger("tipo") == 0) {
                desc = precios.get(0).getAsDouble("monto");
            } else {
                desc = (precios.get(0).getAsDouble("monto") / 100) * precio_producto;
            }
            // With descuento=1 the value is taken off the price (200 - 20 = 180); otherwise the
            // value itself becomes the price (20). With no matching rule the list price is
            // returned unchanged.
            if (precios.get(0).getAsInteger("descuento") == 1) {
                return precio_producto - desc;
            } else {
                return desc;
            }
        }
        return precio_producto;
    }
    /**
     * Computes the outstanding balance of the active visit's collection by starting at zero,
     * subtracting payments, retentions and credit notes, then adding invoice amounts net of their
     * retentions. Example: an invoice of 100 with 10 of IVA retention and one payment of 50 gives
     * 0 - 50 + 100 - 10 = 40.
     */
    public double getRestoCobranza() {
        double resto = 0;
        // Restamos los pagos parciales y las retenciones
        try {
            // An error in either payment or retention query is printed and skipped, so the balance
            // continues from whatever was subtracted before it.
            ArrayList<ContentValues> pags = db.getQuery("select monto from tblUpPagos where visita = '" + getCodigo() + "'");
            for (ContentValues pag : pags) {
                resto = resto - pag.getAsDouble("monto");
            }
            pags = db.getQuery("select ifnull(monto,0) as monto from tblUpRetenciones where visita = '" + getCodigo() + "'");
            for (ContentValues pag : pags) {
                resto = resto - pag.getAsDouble("monto");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restamos los montos de las notas de crédito
        ArrayList<ContentValues> documentos = db.getQuery("select monto, montoretencioniva as iva, montoretencionislr as islr, tipo from tblUpNotasCredito where visita = '" + getCodigo() + "'");
        Double retiva,restotal;
        for (ContentValues fac : documentos) {
            // A missing IVA or ISLR retention counts as 0, so retiva is the sum of both retentions
            // on the note.
            retiva = (fac.getAsDouble("iva") != null) ? fac.getAsDouble("iva") : 0;
            retiva += (fac.getAsDouble("islr") != null) ? fac.getAsDouble("islr") : 0;
            restotal = resto - fac.getAsDouble("monto");
            // Credit notes for returns and administrative ones give their retentions back to the
            // balance; every other type subtracts them together with the note amount. For a note
            // of 30 with 3 retained: 0 - 30 + 3 = -27 versus 0 - 30 - 3 = -33.
            if (fac.getAsString("tipo").equals("NC por Devolución") || fac.getAsString("tipo").equals("NC Administrativo")) {
                resto = restotal + retiva;
            } else {
                resto = restotal - retiva;
            }
        }
        // Sumamos los resto de las facturas
        documentos = db.getQuery("select monto, montoretencioniva as iva, montoretencionislr as islr from tblUpCobranzaFacturas where visita = '" + getCodigo() + "'");
        for (ContentValues fac : documentos) {
            Log.i("mont", fac.getAsString("montoretencioniva") + " OK");
            resto = resto + fac.getAsDouble("monto")
                    - ((fac.getAsDouble("iva") != null) ? fac.getAsDouble("iva") : 0)
                    - ((fac.getAsDouble("islr") != null) ? fac.getAsDouble("islr") : 0);
        }
        return resto;
    }
    /**
     * Sums the visit's order lines plus VAT computed per line as total*iva/100, then applies the
     * client's percentage discount and then the visit's own descpedido. Example: subtotal 100 at
     * 12% gives 112; a 10% client discount gives 100.8; a 5% visit discount gives 95.76.
     */
    public double getTotalPedido() {
        ArrayList<ContentValues> totales = db.getQuery("select SUM(tblUpPedidos.total) as subtotal" +
                ", ifnull(SUM(tblUpPedidos.total * (tblUpPedidos.iva/100)),0) as iva" +
                ", count(*) as count from tblUpPedidos" +
                " where tblUpPedidos.visita='" + getCodigo() + "'");;
        double total = 0;
        // SUM returns null when the visit has no orders, so both parts fall back to 0 and the
        // result is 0.
        total += (totales.get(0).getAsString("subtotal") == null) ? 0 : totales.get(0).getAsDouble("subtotal");
        total += (totales.get(0).getAsString("iva") == null) ? 0 : totales.get(0).getAsDouble("iva");
        ArrayList<ContentValues> data = db.getQuery("select porc_descuento from clientes where codigo = " + DatabaseUtils.sqlEscapeString(getField("cliente")) + " limit 1");
        if (data.size() > 0) {
            total = total - ((data.get(0).getAsDouble("porc_descuento") / 100) * total);
        }
        // getField is read twice; an empty value skips the discount, and a non-numeric one would
        // throw NumberFormatException from parseDouble.
        if (getField("descpedido").length() > 0) {
            total = total - ((Double.parseDouble(getField("descpedido")) / 100) * total);
        }
        return total;
    }
    /**
     * Static, so it is shared by every instance; startSession resets it to false each time a visit
     * begins.
     */
    public static boolean havePrintDocs = false;
    /**
     * An empty client key does nothing at all, not even resetting the print flag's effects beyond
     * line one or showing a notification.
     */
    public void startSession(String cliente_key) {
        havePrintDocs = false;
        if (cliente_key.length() > 0) {
            /** Iniciamos una session */
            db.begin();
            ContentValues sessionCv = new ContentValues();
            // The visit code is the current Unix time in seconds, the same value as inicio, so two
            // visits started within the same second would share a code.
            sessionCv.put("codigo", System.currentTimeMillis()/1000);
            sessionCv.put("cliente", cliente_key);
            sessionCv.put("inicio", System.currentTimeMillis()/1000);
            sessionCv.put("coords_inicio", getLocation());
            sessionCv.put("fin", 0);
            sessionCv.put("isSync", -1);
            db.insertInBegin("tblUpVisitas", sessionCv);

            db.commit();

            // Reads back the new visit's code after the first commit, so the adoption step below
            // links records to the row just inserted.
            String qry = "select codigo from tblUpVisitas where isSync=-1 limit 1";
            ArrayList<ContentValues> data = db.getQuery(qry);

            // Recuperamos todo aquello que se guardo desde afuera y lo enviamos con esta presencia
            db.begin();
            // Records saved while no visit was open (isSync=3, which deleteSession with keepSale
            // also produces) are attached to this visit and become active; created invoices use
            // codigo as their link column instead of visita.
            db.executeInBegin("update tblUpPedidos set isSync=-1, visita=" + data.get(0).getAsLong("codigo") + " where isSync=3");
            db.executeInBegin("update tblUpCobranzaFacturas set isSync=-1, visita=" + data.get(0).getAsLong("codigo") + " where isSync=3");
            db.executeInBegin("update tblUpPagos set isSync=-1, visita=" + data.get(0).getAsLong("codigo") + " where isSync=3");
            db.executeInBegin("update tblUpFotos set isSync=-1, visita=" + data.get(0).getAsLong("codigo") + " where isSync=3");
            db.executeInBegin("update tblUpNotasCredito set isSync=-1, visita=" + data.get(0).getAsLong("codigo") + " where isSync=3");
            db.executeInBegin("update tblUpFacturasCreadas set isSync=-1, codigo=" + data.get(0).getAsLong("codigo") + " where isSync=3");
            db.executeInBegin("update tblUpRetenciones set isSync=-1, visita='" + data.get(0).getAsLong("codigo") + "' where isSync=3");
            db.commit();

            /** Notifica y abre la sesión */
            startNotify(true);
        }
    }
    /**
     * Requires an active visit: data.get(0) throws IndexOutOfBoundsException when no row has
     * isSync=-1.
     */
    public void closeSession(String motivo) {
        String qry = "select codigo, descpedido, comentario from tblUpVisitas where isSync=-1 limit 1";
        ArrayList<ContentValues> data = db.getQuery(qry);

        ContentValues session = data.get(0);
        ContentValues sessionCV = new ContentValues();
        ContentValues upConfig = new ContentValues();

        Log.i("Fin de la session", session.getAsString("codigo"));

        // The visit discount is written into each order line before the order total is summed
        // below, so the stored pedido amount already includes it; descpedido must be non-null here
        // because getAsDouble is unboxed.
        if (session.getAsDouble("descpedido") > 0) {
            db.execute("update tblUpPedidos set precio = precio-(precio*(" + session.getAsDouble("descpedido") + "/100)), total = total-(total*(" + session.getAsDouble("descpedido") + "/100)) where visita='" + session.getAsString("codigo") + "'");
        }

        try {
            // A null comment is parsed as an empty object; malformed JSON is only printed, leaving
            // those correlative keys unset.
            JSONObject jobj = new JSONObject((session.getAsString("comentario") != null) ? session.getAsString("comentario") : "{}");

            if (jobj.has("factura")) {
                // ContentValues.put replaces an earlier value for the same key, so this corfac is
                // replaced by the last invoice correlative at the end of this block.
                upConfig.put("corfac", jobj.getString("factura"));
            }

            if (jobj.has("remito")) {
                upConfig.put("correm", jobj.getString("remito"));
            }

            if (jobj.has("factura_alt")) {
                upConfig.put("coralt", jobj.getString("factura_alt"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Obtenemos el total del pedido para ver si ha generado algún pedido
        ContentValues total = db.getQuery("select sum(total) as total from tblUpPedidos where visita='" + session.getAsString("codigo") + "'").get(0);
        double pedido = 0, cobranza = 0;

        // A null sum means the visit has no order lines; then the stored correlative is the last
        // one used instead of a new one taken for this visit.
        if (total.getAsDouble("total") != null) {
            pedido = total.getAsDouble("total");
            // When the local setting isCot equals "cot", the visit's order number is prefixed with
            // "COT"; the value stored in tblUpConfig keeps the bare correlative.
            sessionCV.put("corpedido", ((SQLite.getLocalSetting("isCot").toString().equals("cot")) ? "COT" : "") + db.getCorrelativo(session.getAsString("codigo"), "pedido"));
            // Si se genero un pedido correcto se incrementa el correlativo a el usado
            upConfig.put("corped", db.getCorrelativo(session.getAsString("codigo"), "pedido"));
        }else{
            upConfig.put("corped", db.getLastCorrelativo("pedido"));
        }

        // Con el pedido listo pasamos a checkear la cobranza
        total = db.getQuery("select sum(monto) as total from tblUpCobranzaFacturas where visita='" + session.getAsString("codigo") + "'").get(0);
        if (total.getAsDouble("total") != null) {
            cobranza = total.getAsDouble("total");
            sessionCV.put("corcobranza", db.getCorrelativo(session.getAsString("codigo"), "cobranza"));
            // Si se genero una cobranza correcta se incrementa el correlativo a el usado
            upConfig.put("corcob", db.getCorrelativo(session.getAsString("codigo"), "cobranza"));
        } else {
            upConfig.put("corcob", db.getLastCorrelativo("cobranza"));
        }
        upConfig.put("corfac", db.getLastCorrelativo("factura"));

        // Guardamos todos los datos necesarios para el pedido y cobranza
        db.begin();
        sessionCV.put("codigo", session.getAsString("codigo"));
        sessionCV.put("fin", System.currentTimeMillis()/1000);
        sessionCV.put("coords_fin", getLocation());
        sessionCV.put("pedido", pedido + "");
        sessionCV.put("cobranza", cobranza + "");
        sessionCV.put("motivo", motivo);
        sessionCV.put("isSync", 0);
        db.updateInBegin("tblUpVisitas", sessionCV);

        // Si generó pedido o cobranza entonces se va a incrementar el correlativo seleccionado.
        if ((pedido > 0 && !upConfig.getAsString("corped").equals(session.getAsString("codigo"))) || cobranza > 0 && !upConfig.getAsString("corcob").equals(session.getAsString("codigo"))) {
            upConfig.put("isSync", 0);
            db.insertInBegin("tblUpConfig", upConfig);
        }

        // Si la cobranza se pagó solo con depósitos o transferencias, se registra el depósito
        if (cobranza > 0) {
            ArrayList<ContentValues> pagos = db.getQuery("select * from tblUpPagos where (tipo='Deposito' or tipo='Transferencia') and visita='" + session.getAsString("codigo") + "'");
            if (pagos.size() > 0) {
                qry = "select count(*) as cant from tblUpPagos where tipo!='Deposito' and tipo!='Transferencia' and visita='" + session.getAsString("codigo") + "'";
                ContentValues data_array = db.getQuery(qry).get(0);
                if (data_array.getAsInteger("cant") == 0) {
                    ContentValues depbanco = new ContentValues();

                    qry = "select sum(monto) as cant from tblUpPagos where (tipo='Deposito' or tipo='Transferencia') and visita='" + session.getAsString("codigo") + "'";
                    // The deposit amount is the sum of those payments, while its date, number and
                    // bank come from the first row returned.
                    double monto = db.getQuery(qry).get(0).getAsDouble("cant");
                    // The deposit code uses milliseconds, unlike visit codes, which use seconds.
                    depbanco.put("codigo", System.currentTimeMillis() + "");
                    // The collection list is comma-terminated, for example "1234,", and holds null
                    // when no collection correlative was assigned.
                    depbanco.put("cobranzas", sessionCV.getAsString("corcobranza") + ",");
                    depbanco.put("monto", monto);
                    depbanco.put("fecha", pagos.get(0).getAsString("fecha"));
                    depbanco.put("numero", pagos.get(0).getAsString("numero"));
                    depbanco.put("banco", pagos.get(0).getAsString("bancoemision"));
                    depbanco.put("isSync", 0);
                    db.insertInBegin("tblUpDepositos", depbanco);
                    Log.i("Depositos", "Se ha ingresado uno por la visita");
                }
            }
        }

        // Cerramos los registros de la visita
        db.executeInBegin("update tblUpPedidos set isSync=0 where visita=" + session.getAsLong("codigo"));
        db.executeInBegin("update tblUpCobranzaFacturas set isSync=0 where visita='" + session.getAsLong("codigo") + "'");
        db.executeInBegin("update tblUpPagos set isSync=0 where visita='" + session.getAsLong("codigo") + "'");
        db.executeInBegin("update tblUpFotos set isSync=0 where visita='" + session.getAsLong("codigo") + "'");
        db.executeInBegin("update tblUpNotasCredito set isSync=0 where visita='" + session.getAsLong("codigo") + "'");
        db.executeInBegin("update tblUpFacturasCreadas set isSync=0 where codigo='" + session.getAsLong("codigo") + "'");
        db.executeInBegin("update tblUpRetenciones set isSync=0 where visita='" + session.getAsLong("codigo") + "'");
        db.commit();

        // Cancelamos la notificación
        NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // 514 is the same id startNotify uses, so this removes the visit notification.
        notificationManager.cancel(514);
    }
    /**
     * Follows the same steps as closeSession, but leaves the visit and its collection records in
     * the paused state (isSync=2) instead of closed, and splits off any order into a separate
     * closed visit. Requires an active visit row.
     */
    public void pauseSession() {
        String qry = "select codigo, descpedido from tblUpVisitas where isSync=-1 limit 1";
        ArrayList<ContentValues> data = db.getQuery(qry);

        ContentValues session = data.get(0);
        ContentValues sessionCV = new ContentValues();
        ContentValues upConfig = new ContentValues();

        Log.i("Pausa la session", session.getAsString("codigo"));

        if (session.getAsDouble("descpedido") > 0) {
            db.execute("update tblUpPedidos set precio = precio-(precio*(" + session.getAsDouble("descpedido") + "/100)), total = total-(total*(" + session.getAsDouble("descpedido") + "/100)) where visita='" + session.getAsString("codigo") + "'");
        }

        // Obtenemos el total del pedido para ver si ha generado algún pedido
        ContentValues total = db.getQuery("select sum(total) as total from tblUpPedidos where visita='" + session.getAsString("codigo") + "'").get(0);
        double pedido = 0, cobranza = 0;

        if (total.getAsDouble("total") != null) {
            pedido = total.getAsDouble("total");
            String corpedido = ((SQLite.getLocalSetting("isCot").toString().equals("cot")) ? "COT" : "") + db.getCorrelativo(session.getAsString("codigo"), "pedido");
            sessionCV.put("corpedido", corpedido);
            // Si se genero un pedido correcto se incrementa el correlativo a el usado
            upConfig.put("corped", db.getCorrelativo(session.getAsString("codigo"), "pedido"));
        } else {
            upConfig.put("corped", db.getLastCorrelativo("pedido"));
        }

        // Con el pedido listo pasamos a checkear la cobranza
        total = db.getQuery("select sum(monto) as total from tblUpCobranzaFacturas where visita='" + session.getAsString("codigo") + "'").get(0);
        if (total.getAsDouble("total") != null) {
            cobranza = total.getAsDouble("total");
            String corcobranza = db.getCorrelativo(session.getAsString("codigo"), "cobranza");
            sessionCV.put("corcobranza", corcobranza);
            // Si se genero una cobranza correcta se incrementa el correlativo a el usado
            upConfig.put("corcob", db.getCorrelativo(session.getAsString("codigo"), "cobranza"));
        } else {
            upConfig.put("corcob", db.getLastCorrelativo("cobranza"));
        }
        upConfig.put("corfac", db.getLastCorrelativo("factura"));

        // Guardamos todos los datos necesarios para el pedido y cobranza
        db.begin();
        // The code is read as an Integer here and in the split below, while closeSession reads it
        // as a Long.
        sessionCV.put("codigo", session.getAsInteger("codigo"));
        sessionCV.put("fin", System.currentTimeMillis() / 1000);
        sessionCV.put("coords_fin", getLocation());
        sessionCV.put("pedido", pedido + "");
        sessionCV.put("cobranza", cobranza + "");
        sessionCV.put("motivo", "En pausa");
        // Indicamos con un 2 que la visita queda en pausa
        sessionCV.put("isSync", 2);
        db.updateInBegin("tblUpVisitas", sessionCV);

        // Si generó pedido o cobranza entonces se va a incrementar el correlativo seleccionado.
        if ((pedido > 0 && !upConfig.getAsString("corped").equals(session.getAsString("codigo"))) || cobranza > 0 && !upConfig.getAsString("corcob").equals(session.getAsString("codigo"))) {
            upConfig.put("isSync", 2);
            db.insertInBegin("tblUpConfig", upConfig);
        }

        // An order cannot stay paused: a copy of the visit is inserted with code+1 (for example
        // 1700000000 becomes 1700000001), closed (isSync=0), keeping the order data and with the
        // collection cleared.
        if (pedido > 0) {
            // El pedido pasa a una nueva visita cerrada y la visita en pausa queda sin pedido
            db.executeInBegin("insert into tblUpVisitas select '" + (session.getAsInteger("codigo") + 1) + "' as codigo,cliente,inicio,coords_inicio,fin,coords_fin,motivo,pedido,0 as cobranza,comentario,actualiza_coords,efectividad,corpedido,'' as corcobranza,descpedido,desccobranza,0 as isSync from tblUpVisitas where codigo='" + session.getAsInteger("codigo") + "'");
            // The paused visit keeps no order amount or number, and every order line is moved to
            // the new code and closed, so a later reload does not bring the order back.
            db.executeInBegin("update tblUpVisitas set corpedido = '', pedido = 0 where codigo=" + session.getAsInteger("codigo"));
            db.executeInBegin("update tblUpPedidos set visita=" + (session.getAsInteger("codigo") + 1) + ", isSync=0 where visita=" + session.getAsInteger("codigo"));
        }

        // Los demás registros de la visita quedan en pausa
        db.executeInBegin("update tblUpCobranzaFacturas set isSync=2 where visita='" + session.getAsInteger("codigo") + "'");
        db.executeInBegin("update tblUpPagos set isSync=2 where visita='" + session.getAsInteger("codigo") + "'");
        db.executeInBegin("update tblUpRetenciones set isSync=2 where visita='" + session.getAsInteger("codigo") + "'");
        db.executeInBegin("update tblUpFotos set isSync=2 where visita='" + session.getAsInteger("codigo") + "'");
        db.executeInBegin("update tblUpNotasCredito set isSync=2 where visita='" + session.getAsInteger("codigo") + "'");
        db.commit();

        // Cancelamos la notificación
        NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(514);
    }
    /**
     * Makes the given visit's collections, payments, retentions, photos and credit notes active
     * again; the visit row itself is not changed here, yet startNotify reads the client of the row
     * with isSync=-1, so such a row must exist before this call.
     */
    public void reloadSession(String visitaId) {
        Log.i("Recarga de la session", visitaId);
        String visita = DatabaseUtils.sqlEscapeString(visitaId);
        db.execute("update tblUpCobranzaFacturas set isSync=-1 where visita=" + visita);
        db.execute("update tblUpPagos set isSync=-1 where visita=" + visita);
        db.execute("update tblUpRetenciones set isSync=-1 where visita=" + visita);
        db.execute("update tblUpFotos set isSync=-1 where visita=" + visita);
        db.execute("update tblUpNotasCredito set isSync=-1 where visita=" + visita);
        startNotify(true);
    }
    /**
     * Requires an active visit row. With keepSale the records are detached to isSync=3 and visita
     * 0, so the next startSession adopts them; otherwise they are deleted.
     */
    public void deleteSession(boolean keepSale) {
        String qry = "select codigo, descpedido from tblUpVisitas where isSync=-1 limit 1";
        ArrayList<ContentValues> data = db.getQuery(qry);
        ContentValues session = data.get(0);

        if (keepSale) {
            db.begin();
            db.executeInBegin("update tblUpPedidos set isSync=3, visita=0 where visita=" + session.getAsLong("codigo"));
            db.executeInBegin("update tblUpCobranzaFacturas set isSync=3, visita=0 where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("update tblUpPagos set isSync=3, visita=0 where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("update tblUpRetenciones set isSync=3, visita=0 where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("update tblUpFotos set isSync=3, visita=0 where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("update tblUpNotasCredito set isSync=3, visita=0 where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("update tblUpFacturasCreadas set isSync=3, codigo=0 where codigo='" + session.getAsLong("codigo") + "'");
            db.commit();
        } else {
            db.begin();
            db.executeInBegin("delete from tblUpPedidos where visita=" + session.getAsLong("codigo"));
            db.executeInBegin("delete from tblUpCobranzaFacturas  where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("delete from tblUpPagos where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("delete from tblUpRetenciones where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("delete from tblUpFotos where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("delete from tblUpNotasCredito where visita='" + session.getAsLong("codigo") + "'");
            db.executeInBegin("delete from tblUpFacturasCreadas where codigo='" + session.getAsLong("codigo") + "'");
            db.commit();
        }

        // The visit row is deleted outside either transaction, after the records have already been
        // detached or deleted.
        db.execute("delete from tblUpVisitas where codigo='" + session.getAsLong("codigo") + "'");
    }
    /**
     * Requires an active visit whose client exists in the clients table; otherwise get(0) throws.
     * Uses notification id 514, shared with the cancel calls in closeSession and pauseSession.
     */
    private void startNotify(boolean callActivity) {
        String qry = "select nombre from clientes where codigo in (" +
                "select tblUpVisitas.cliente from tblUpVisitas where isSync=-1" +
                ") limit 1";
        ContentValues cliente = db.getQuery(qry).get(0);

        /** Creación de la notificación */
        String title = "Sesión de visita";
        String message = "Sesión de visita activa para " + Utils.latinDecodeString(cliente.getAsString("nombre"));   // Cuerpo del mensaje

        Intent contentIntent = new Intent(act.getApplicationContext(), Activity_Session.class);
        // Tapping the notification opens Activity_Session; with setAutoCancel the notification is
        // removed on that tap.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(act, 0, contentIntent, 0);

        Resources res = act.getResources();

        NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward, so the channel is created there
        // before posting; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("TecnoVentasInfo", "TecnoVentas", importance);
            notificationChannel.setDescription("Canal de notificación de TecnoVentas");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(act, "TecnoVentasInfo")
                .setTicker(res.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentPendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        notificationManager.notify(514, notBuilder.build());

        // When true, the session screen is also opened directly, as startSession and reloadSession
        // do; subStart passes false so only the notification appears.
        if (callActivity) {
            act.startActivity(contentIntent);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Before Android M permissions are granted at install time; from M onward, having either
        // fine or coarse location is enough to read the last known position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(act,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(act,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("GPS Permision", "denied");
        } else {
            // Only a single cached fix is read; it can be null when the device has no recent
            // location, in which case getLocation returns an empty string.
            this.location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
    }
    @Override
    public void onConnectionSuspended(int i) {
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
