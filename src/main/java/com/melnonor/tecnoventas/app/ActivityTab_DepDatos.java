package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

/**
 * Form for the deposit being drafted. The draft is the tblUpDepositos row with codigo 'new'; it is
 * restored when the screen opens and rewritten on every edit and whenever a field loses focus.
 */
public class ActivityTab_DepDatos extends Activity {
	private SQLite db;
	private EditText fecha;
	private EditText monto;
	private EditText numero;
	private EditText banco;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = SQLite.getInstance(this);
		setContentView(R.layout.activity_adddeposito);
		
		final InputDatePicker fechas = new InputDatePicker(this, (EditText)findViewById(R.id.txtFecha));
		
		fecha = fechas.getInput();
		monto = (EditText)findViewById(R.id.txtMonto);
		numero = (EditText)findViewById(R.id.txtNombre);
		banco = (EditText)findViewById(R.id.txtDescripcion);
		
		
		ArrayList<ContentValues> deps = db.getQuery("select * from tblUpDepositos where codigo='new'");
		if(deps.size() > 0) {
			ContentValues cur = deps.get(0);
			monto.setText(cur.getAsString("monto"));
			fecha.setText(cur.getAsString("fecha"));
			numero.setText(cur.getAsString("numero"));
			banco.setText(cur.getAsString("banco"));
		}
		monto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus)
					ActivityTab_DepDatos.this.updateData();
			}
		});
		
		// Each edit is stored as it is made: the date field takes no focus (InputDatePicker), and a
		// field that still has the focus when the deposit is saved or the screen left never loses it.
		TextWatcher guardar = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				ActivityTab_DepDatos.this.updateData();
			}
		};
		fecha.addTextChangedListener(guardar);
		monto.addTextChangedListener(guardar);
		numero.addTextChangedListener(guardar);
		banco.addTextChangedListener(guardar);
		numero.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus)
					ActivityTab_DepDatos.this.updateData();
			}
		});
		banco.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus)
					ActivityTab_DepDatos.this.updateData();
			}
		});
		
		
		if(db.isClient("pebo")) {
			((TextView)findViewById(R.id.txtlblbg)).setText("Banco (nortecomercial)");
		} else {
			((TextView)findViewById(R.id.txtlblbg)).setText("Banco emisor");
		}
	}
	/**
	 * Writes all four fields every time, so the stored draft always mirrors the whole form. The
	 * codigo 'new' is what ActivityTab_DepCobs skips when checking which collections are already
	 * deposited.
	 */
	private void updateData() {
		ContentValues row = new ContentValues();
		row.put("codigo", "new");
		row.put("monto", monto.getText().toString());
		row.put("numero", numero.getText().toString());
		row.put("fecha", fecha.getText().toString());
		row.put("banco", banco.getText().toString());
		row.put("isSync", -1);
		db.update("tblUpDepositos", row);
	}
	protected void onResume() {
		super.onResume();
	}
}
