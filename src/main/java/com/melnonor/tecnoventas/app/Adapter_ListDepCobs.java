/*
 * Binds each row of a list of collection entries to a checkbox with title, subtitle and amount,
 * and keeps one pending deposit row in tblUpDepositos, the one with codigo 'new', in step with the
 * boxes. Its cobranzas column holds the checked titles as a comma-terminated list such as "A,B,".
 * Each toggle rewrites that list. It then recomputes the deposit's monto from scratch as the sum
 * of the payments tied to each listed entry, so the stored total follows the list after the write.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_ListDepCobs extends BaseAdapter {
	private Activity activity;
    private ArrayList<HashMap<String, Object>> data;
    private LayoutInflater inflater = null;
    private SQLite db;
    
    /**
     * The row maps are held as given; each must carry string values under titulo, subtitulo and
     * monto.
     */
    public Adapter_ListDepCobs(Activity a, ArrayList<HashMap<String, Object>> d) {
    	activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db = SQLite.getInstance(a);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the row map.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {        
        if (convertView == null)
        	convertView = inflater.inflate(R.layout.list_check_2, null);
        
        HashMap<String, Object> cobranza = data.get(position);
        
        final CheckBox nombre = (CheckBox) convertView.findViewById(R.id.check);
        final TextView subtitulo = (TextView)convertView.findViewById(R.id.subtitulo);
        final TextView monto = (TextView)convertView.findViewById(R.id.monto);

        nombre.setText((String) cobranza.get("titulo"));
        subtitulo.setText((String) cobranza.get("subtitulo"));
        monto.setText((String)cobranza.get("monto"));
        // A box starts checked when its title is one whole entry of the pending deposit's
        // cobranzas list. A reused row drops its previous listener first, so this does not fire it.
        ArrayList<ContentValues> cursor = db.getQuery("select * from tblUpDepositos where codigo='new' and ','||cobranzas like "+DatabaseUtils.sqlEscapeString("%,"+cobranza.get("titulo")+",%"));
        nombre.setOnCheckedChangeListener(null);
        nombre.setChecked(cursor.size() > 0);
        
        nombre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ContentValues cv = new ContentValues();
		        
	            // Reloads the pending deposit on each toggle instead of caching it, so changes
	            // made through other rows are seen.
	            ArrayList<ContentValues> cursor = db.getQuery("select * from tblUpDepositos where codigo='"+"new"+"'");

		        if (cursor.size() > 0) {
		        	cv = cursor.get(0);
		        	String cobranzas = cv.getAsString("cobranzas");
		        	if (cobranzas == null)
		        		cobranzas = "";
		        	else
		        		cobranzas = (","+cv.getAsString("cobranzas")).replace(","+nombre.getText()+",", ",").substring(1);
		        		
		        	// Unchecking stops after the removal. Checking appends the title after it has
		        	// been removed, so the title is not listed twice.
		        	if (isChecked) {
		        		cobranzas+=nombre.getText()+",";
		        	}
		        	
		        	cv.remove("cobranzas");
		        	cv.put("cobranzas", cobranzas);
		        } else {
		        	cv.put("codigo", "new");
		        	cv.put("isSync", -1);
		        	cv.put("cobranzas", nombre.getText()+",");
		        }
		        
		        cv.remove("monto");
		        
		        Double montotop = 0.00;
		        // Java's split drops the trailing empty piece, so "A,B," yields A and B.
		        String[] corrs = cv.getAsString("cobranzas").split(",");
		        for(String corrc:corrs) {
		        	// An entry with a locally recorded visit is summed from tblUpPagos for that
		        	// visit. Otherwise its payments come from the pagos table through the visitas
		        	// matched on corcobranza.
		        	ArrayList<ContentValues> visitas = db.getQuery("select codigo from tblUpVisitas where corcobranza="+DatabaseUtils.sqlEscapeString(corrc.trim()));
		        	if (visitas.size() > 0) {
		        		ContentValues visita = visitas.get(0);
		        		
		        		montotop+=db.getQuerySum("select monto from tblUpPagos where visita = "+DatabaseUtils.sqlEscapeString(String.valueOf(visita.getAsString("codigo"))));
		        	} else {
		        		montotop+=db.getQuerySum("select monto from pagos where visita in (select codigo from visitas where corcobranza="+DatabaseUtils.sqlEscapeString(corrc.trim())+")");
		        	}
		        }
		        // Rounded half up to two decimals, so 12.345 is stored as 12.35.
		        cv.put("monto", BigDecimal.valueOf(montotop).setScale(2, RoundingMode.HALF_UP).doubleValue());
		        db.update("tblUpDepositos", cv);
			}
		});
        return convertView;
    }
}
