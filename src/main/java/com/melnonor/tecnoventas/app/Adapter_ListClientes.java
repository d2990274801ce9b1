/*
 * Binds client rows, each a ContentValues, to list_cliente views for a ListView. getView shows
 * nombre, telefono and codigo as text. The numeric columns debe, visita, dias and visitas drive
 * the icons and the side color, and a missing column counts like zero.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Adapter_ListClientes extends BaseAdapter {
    private Activity activity;
    private ArrayList<ContentValues> data;
    private LayoutInflater inflater = null;

    public Adapter_ListClientes(Activity a, ArrayList<ContentValues> data) {
        activity = a;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the ContentValues row.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled row is reused when given; each visibility and background below is set in both
        // branches, so no state carries over from the previous client.
        if (v == null)
            v = inflater.inflate(R.layout.list_cliente, null);
        ContentValues dato = data.get(position);
        TextView tvNombre = (TextView) v.findViewById(R.id.txtNombre);
        TextView tvTelefonos = (TextView) v.findViewById(R.id.txtPrecio2);
        TextView tvCodigo = ((TextView) v.findViewById(R.id.txtCodigo));
        RelativeLayout layRight = ((RelativeLayout) v.findViewById(R.id.layRight));
        ImageView imgStatus = ((ImageView) v.findViewById(R.id.iconMoney));
        ImageView imgMainLogo = (ImageView) v.findViewById(R.id.imgMainLogo);
        ImageView imgProg = (ImageView) v.findViewById(R.id.imgProg);
        // The money icon shows only when debe is positive.
        if ((dato.getAsDouble("debe") != null) && (dato.getAsDouble("debe") > 0)) {
            imgStatus.setVisibility(View.VISIBLE);
        } else {
            imgStatus.setVisibility(View.INVISIBLE);
        }
        if ((dato.getAsDouble("visita") != null) && (dato.getAsDouble("visita") > 0)) {
            imgProg.setVisibility(View.VISIBLE);
        } else {
            imgProg.setVisibility(View.INVISIBLE);
        }
        // Color by dias: 95 gives red, 70 orange, 45 yellow and 10 green. When dias is missing or
        // zero, a client with visitas gets orange and any other gets red.
        if (dato.getAsDouble("dias") != null && dato.getAsDouble("dias") > 0) {
            if (dato.getAsDouble("dias") >= 90) {
                layRight.setBackgroundResource(R.drawable.gradient_v_red);
            } else if (dato.getAsDouble("dias") >= 60) {
                layRight.setBackgroundResource(R.drawable.gradient_v_orange);
            } else if (dato.getAsDouble("dias") >= 30) {
                layRight.setBackgroundResource(R.drawable.gradient_v_yellow);
            } else {
                layRight.setBackgroundResource(R.drawable.gradient_v_green);
            }
        } else {
            if (dato.getAsDouble("visitas") != null && dato.getAsDouble("visitas") > 0) {
                layRight.setBackgroundResource(R.drawable.gradient_v_orange);
            } else {
                layRight.setBackgroundResource(R.drawable.gradient_v_red);
            }
        }
        if ((dato.getAsDouble("visitas") != null) && (dato.getAsDouble("visitas") > 0)) {
            imgMainLogo.setVisibility(View.VISIBLE);
        } else {
            imgMainLogo.setVisibility(View.INVISIBLE);
        }
        // The name passes through Utils.latinDecodeString before display; phone and code are shown
        // as stored.
        tvNombre.setText(Utils.latinDecodeString(dato.getAsString("nombre")));
        tvTelefonos.setText(dato.getAsString("telefono"));
        tvCodigo.setText(dato.getAsString("codigo"));
        return v;
    }
}
