package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

/**
 * Lists clients to visit. Each row is reloaded from the clientes table by its "codigo", so debt
 * and overdue days come from the database rather than from the list passed in.
 */
public class Adapter_ListVisitas extends BaseAdapter { 
    
    private Activity activity;
    private ArrayList<ContentValues> data;
    private LayoutInflater inflater;
    private SQLite db;
    
    public Adapter_ListVisitas(Activity a, ArrayList<ContentValues> results, SQLite o_db) {
        activity = a;
        data=results;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db=o_db;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
    
        // Rows are recycled, so every view state below is set on each call, never only when
        // inflating.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.list_cliente, null);
        }
                
        ContentValues row = data.get(position);
        // quotes in the code are doubled so they stay inside the SQL literal
        String codigo = row.getAsString("codigo");
        String codigoSql = codigo == null ? null : codigo.replace("'", "''");
        // The loop keeps the last row returned (at most one, given limit 1). If none matches, the
        // original list entry stays in use. "dias" is days since the invoice date minus its term:
        // an invoice from 100 days ago with dias 30 gives 70. "visitas" counts the client's visits
        // in the last two months.
        for (ContentValues iterar : db.getQuery("select t1.codigo,t1.nombre,t1.email,(select sum(debe) from facturas where cliente=t1.codigo) as debe,(select cast((julianday(date('now','localtime'))-julianday(date(facturas.fecha,'localtime'))-cast(facturas.dias as integer)) as integer) from facturas where cliente=t1.codigo) as dias,(select count(*) from visitas where cliente=t1.codigo and date(inicio,'unixepoch') >= date('now','-2 month','localtime')) as visitas from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' where codigo = '"+codigoSql+"' limit 1")) {
            row = iterar;
        }
                    
        // Asked for in the same %d/%m/%Y format as hoy, so the string comparison below matches the
        // same day.
        String nextVisita  = db.getNextVisita(row.getAsString("codigo"),"'now'","%d/%m/%Y");
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        String hoy = today.format("%d/%m/%Y");
  
        RelativeLayout lrig = (RelativeLayout)vi.findViewById(R.id.layRight);
        ImageView iconMoney = (ImageView)vi.findViewById(R.id.iconMoney);
        ImageView imageLogo = (ImageView)vi.findViewById(R.id.imgMainLogo);
    
        //aqui alimentar el icono centra de estado
        if(row.getAsDouble("debe")!=null && row.getAsDouble("debe") > 0 ) {
            iconMoney.setVisibility(View.VISIBLE);
        } else {
            iconMoney.setVisibility(View.INVISIBLE);
        }
    
        //DESIGNANDO COLOR DE FACTURAS
        if(row.getAsDouble("dias")!=null && row.getAsDouble("dias") > 0) {
            // Bands: 90 and up red, 60 to 89 orange, 30 to 59 yellow, 1 to 29 green. Zero,
            // negative or null falls through to the "visitas" check.
            if(row.getAsDouble("dias") >= 90)
                lrig.setBackgroundResource(R.drawable.gradient_v_red);
            else if(row.getAsDouble("dias") >= 60)
                lrig.setBackgroundResource(R.drawable.gradient_v_orange);
            else if(row.getAsDouble("dias") >= 30)
                lrig.setBackgroundResource(R.drawable.gradient_v_yellow);
            else
                lrig.setBackgroundResource(R.drawable.gradient_v_green);
        } else if(row.getAsDouble("visitas")!=null && row.getAsDouble("visitas") > 0) {
            lrig.setBackgroundResource(R.drawable.gradient_v_orange);
        } else {
            lrig.setBackgroundResource(R.drawable.gradient_v_red);
        }
    
        if(row.getAsDouble("visitas")!=null && row.getAsDouble("visitas") > 0) {
            imageLogo.setVisibility(View.VISIBLE);
        } else {
            imageLogo.setVisibility(View.INVISIBLE);
        }
    
        TextView o_nombre = (TextView) vi.findViewById(R.id.txtNombre); // titulo
        TextView o_fecha = (TextView) vi.findViewById(R.id.txtPrecio2); // proxima visita
        TextView o_codigo = (TextView) vi.findViewById(R.id.txtCodigo); // Codigo
        
        String visita= "Visitar el "+nextVisita;
        // Both strings use %d/%m/%Y, so equal text means the visit falls today.
        if(hoy.equals(nextVisita))
            visita= "Visitar hoy";
        
        // Seteando todos los valores
        o_nombre.setText(Utils.latinDecodeString(row.getAsString("nombre")));
        o_fecha.setText(visita);
        o_codigo.setText(row.getAsString("codigo"));

        return vi;
    }
        
    public void setEmptyView(View txt) {
    
    }

}
