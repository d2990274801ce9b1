/*
 * Lists a client's invoices with their credit terms, due status and outstanding balance, and lets
 * the user record a payment against an invoice during the active client session. Rows whose client
 * matches the session's client show a button that opens filterEdit. That dialog loads, replaces or
 * deletes the tblUpCobranzaFacturas row keyed by the session's visit code and the invoice code. It
 * can fill the amount with the full balance or with the balance less a percentage. After a save or
 * removal it calls the activity's recall and then closes.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Adapter_ListFacturas extends BaseAdapter  {
	private Activity_Facturas activity;
    private ArrayList<ContentValues> data;
    private LayoutInflater inflater = null;
    
    /**
     * Session state is read once in the constructor; a session started or ended later is not seen
     * by this adapter.
     */
    private boolean isActive = false;
    /**
     * Set only while a session is active; getView reads it only after isActive has been checked.
     */
    private String sessionCli;
    private SessionCliente session;
    /**
     * Shared between the percentage dialog and its OK handler; each press of the minus button
     * replaces it.
     */
    private EditText addInput;
    
    private SQLite db;

    public Adapter_ListFacturas(Activity_Facturas a, ArrayList<ContentValues> d) {
    	activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        session = new SessionCliente(activity);
    	isActive = session.isActive();
    	db = SQLite.getInstance(a);
    	
    	if (isActive)
    		sessionCli = session.getField("cliente");
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position rather than the invoice values.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }
    
    /**
     * Builds and shows the payment dialog for one invoice code, prefilled from the payment already
     * stored for the current visit when there is one.
     */
    public void filterEdit(final String codigoFac) {
		final Dialog builder = new Dialog(activity);
	    builder.setTitle("Factura #"+codigoFac);
	    builder.setContentView(R.layout.activity_cobranzafactura);
	    
	    // Becomes true only when a payment is already stored; it enables the remove button.
	    boolean isActivated = false;
	    
	    final EditText monto = (EditText)builder.findViewById(R.id.txtMonto);
	    final EditText montoiva = (EditText)builder.findViewById(R.id.txtMontoIVA);
	    final EditText comprobante = (EditText)builder.findViewById(R.id.txtComprobanteIVA);
	    // The date picker's input is the field read when saving.
	    InputDatePicker pickerC = new InputDatePicker(activity, ((EditText)builder.findViewById(R.id.txtFechaIVA)));
	    final EditText fechacomprobante = pickerC.getInput();
	    final EditText montoislr = (EditText)builder.findViewById(R.id.txtISLR);
	    
	    // For one configured client the income-tax withholding field and its label are hidden, so
	    // that value is saved as "0".
	    if (db.isClient("pebo.com")) {
	    	montoislr.setVisibility(View.INVISIBLE);
	    	((TextView) builder.findViewById(R.id.txtlblbg)).setVisibility(View.INVISIBLE);
	    }
	    
	    // Holds debe, the outstanding balance used for the cap and for both fill buttons.
	    ArrayList<ContentValues> facturas = db.getQuery("select * from facturas where codigo = "+DatabaseUtils.sqlEscapeString(String.valueOf(codigoFac)));
    	// The invoice must exist locally; an empty result throws here before the dialog is shown.
    	final ContentValues fact = facturas.get(0);
	    
	    ArrayList<ContentValues> cursor = db.getQuery("select * from tblUpCobranzaFacturas where visita="+DatabaseUtils.sqlEscapeString(String.valueOf(session.getCodigo()))+" and  factura = "+DatabaseUtils.sqlEscapeString(String.valueOf(codigoFac)));
    	if(cursor.size() > 0) {
    		ContentValues cv = cursor.get(0);
	    	
    		monto.setText(cv.getAsString("monto"));
    		montoiva.setText(cv.getAsString("montoretencioniva"));
    		comprobante.setText(cv.getAsString("documentoretencioniva"));
    		fechacomprobante.setText(cv.getAsString("fecharetencioniva"));
    		montoislr.setText(cv.getAsString("montoretencionislr"));

    		isActivated = true;
	    }

	    ((Button)builder.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty amount does nothing and leaves the dialog open.
				if (monto.getText().length() > 0) {
					if ((new Utils()).isNumeric(monto.getText().toString())) {
						// Deleting before inserting keeps at most one payment row per visit and
						// invoice from this dialog.
						db.execute("delete from tblUpCobranzaFacturas where visita="+DatabaseUtils.sqlEscapeString(String.valueOf(session.getCodigo()))+" and factura = "+DatabaseUtils.sqlEscapeString(String.valueOf(codigoFac)));
						
						ContentValues cv = new ContentValues();
						
						// Blank withholding amounts are stored as "0" rather than as empty text.
						String cIslr = "0";
						String cIva = "0";
						
						if (montoislr.getText().toString().trim().length() > 0)
							cIslr = montoislr.getText().toString().trim();
						
						if (montoiva.getText().toString().trim().length() > 0)
							cIva = montoiva.getText().toString().trim();
						
						// The payment is capped at the outstanding balance: 150 entered against a
						// "debe" of 120 becomes 120. An invoice without a balance has no cap.
						if (fact.getAsString("debe") != null && Double.parseDouble(monto.getText().toString()) > Double.parseDouble(fact.getAsString("debe")))
							monto.setText(fact.getAsString("debe"));

						// The code is the current time in whole seconds, so two saves within the
						// same second get the same code.
						cv.put("codigo", (int) (System.currentTimeMillis() / 1000L));
                	    cv.put("visita", session.getCodigo());
                	    cv.put("factura", codigoFac);
                	    cv.put("monto", monto.getText().toString());
                	    cv.put("montoretencioniva", cIva);
                	    cv.put("documentoretencioniva", comprobante.getText().toString());
                	    cv.put("fecharetencioniva", fechacomprobante.getText().toString());
                	    cv.put("montoretencionislr", cIslr);
                	    // Uses the isSync value -1 that new deposit rows are also given.
                	    cv.put("isSync", -1);
                	    db.insert("tblUpCobranzaFacturas", cv);
                	    activity.recall();
                	    builder.dismiss();
                	} else {
                		// A non-numeric amount is only logged; the dialog stays open with the text
                		// unchanged.
                		Log.e("Facturas", "El monto "+monto.getText()+" no es numerio");
                	}
				}
			}
		});

	    Button btnRemove = (Button)builder.findViewById(R.id.btnAceptar);
	    // Removing is offered only when a stored payment exists.
	    btnRemove.setEnabled(isActivated);
	    
	    btnRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				db.execute("delete from tblUpCobranzaFacturas where visita="+DatabaseUtils.sqlEscapeString(String.valueOf(session.getCodigo()))+" and factura = "+DatabaseUtils.sqlEscapeString(String.valueOf(codigoFac)));
				activity.recall();
				builder.dismiss();
			}
		});
	    
	    ((Button)builder.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	    
	    ((Button)builder.findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("debe", fact.getAsString("debe")+"");
				// Fills in the whole outstanding balance.
				monto.setText(fact.getAsString("debe"));
			}
		});
	    
	    ((Button)builder.findViewById(R.id.btnMinus)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addInput = new EditText(activity);

				Double num = 0.0;
				
				if (monto.getText().toString().length() > 0) {
					// Turns the entered amount into the percentage by which it falls short of the
					// balance: 180 against a debe of 200 is 90 percent, shown as 10. Commas are
					// read as decimal points here.
					num = (Double.parseDouble(monto.getText().toString().replace(",", "."))/Double.parseDouble(fact.getAsString("debe")))*100;
					if (num > 0.00)
						num = 100 - num;
				}
					
				addInput.setText(num+"");
				// Number input without decimals, so the keyboard offers whole percentages.
				addInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				
				AlertDialog dialog = new AlertDialog.Builder(activity)
			    .setView(addInput)
				.setTitle("Porcentaje de la factura").setIcon(R.drawable.edit_add)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener()  {       
					public void onClick(DialogInterface dialog, int whichButton)  {  
						
						if (addInput.getText().toString().length() > 0) {
							Double per = Double.parseDouble(addInput.getText().toString());
							// Percentages above 100 are held at 100, which makes the amount 0.00.
							if (per > 100)
								per = 100.00;
							else
								per = Double.parseDouble(addInput.getText().toString());
							
							Double montop = Double.parseDouble(fact.getAsString("debe"));
							// The amount is the debt minus that percentage: debe 200 at 10 gives
							// 180.00, with a dot whatever the locale, as OK reads it.
							Double montopre = montop - ((montop*(per/100)));
							monto.setText(String.format(Locale.US, "%.2f", montopre));
						} else {
							eDialog("Debe existir un porcentaje");
						}
						dialog.cancel();
					} // end onClick()  
				}) // end setPositiveButton()  
				.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {  
						dialog.cancel();  
					} // end of onClick()  
				}) // end of setNegativeButton  
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
					@Override
					public void onCancel(DialogInterface arg0) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				        // Toggles the soft keyboard back when the dialog closes, since it was
				        // toggled on before the dialog was shown.
				        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				})
				.create();
			    
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        // Forces the keyboard up before the dialog opens. Focusing the field with its
		        // whole value selected lets a typed number replace it.
		        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		        dialog.show();
		        addInput.setSelectAllOnFocus(true);
		        addInput.requestFocus();
			}
		});
	    
	    builder.show();
	}
    
    /**
     * Binds one invoice row. The button container, date, credit days, due status, balance and
     * client name are set on every call, so a reused view keeps no stale content.
     */
    public View getView(int position, View convertView, ViewGroup parent) {        
        if (convertView == null)
        	convertView = inflater.inflate(R.layout.list_factura, null);
        
        ContentValues factura = data.get(position);
        
        final TextView nombre = (TextView) convertView.findViewById(R.id.txtNombre);
        TextView precio = (TextView) convertView.findViewById(R.id.txtPrecio2);
        TextView corta = (TextView) convertView.findViewById(R.id.txtCodigo);
        TextView total = (TextView) convertView.findViewById(R.id.txtTotalDev);
        
        TextView fecha = (TextView) convertView.findViewById(R.id.txtFecha);
        TextView dias = (TextView) convertView.findViewById(R.id.txtDias);
        
        RelativeLayout lLeft =(RelativeLayout) convertView.findViewById(R.id.layLeft);
        // Tapping the left part opens the invoice detail, passing the code shown in txtNombre.
        lLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView txtNombre = (TextView)v.findViewById(R.id.txtNombre);
				
				Intent intent = new Intent(activity, Activity_Factura.class);
				intent.putExtra("codigoFac", txtNombre.getText().toString());
				activity.startActivity(intent);
			}
		});
        
        String cliente = factura.getAsString("cliente");
        
 		// Only invoices of the session's client get the action button. Other rows have the button
 		// container hidden.
 		if (isActive && sessionCli.equals(cliente)) {
 			convertView.findViewById(R.id.layVBut).setVisibility(View.VISIBLE);
 			final ImageButton add = (ImageButton) convertView.findViewById(R.id.btnAdd);
 			
 			// The icon shows whether this visit already holds a payment for the invoice: apply
 			// when it does, the add icon otherwise.
 			ArrayList<ContentValues> cursor = db.getQuery("select * from tblUpCobranzaFacturas where factura="+DatabaseUtils.sqlEscapeString(String.valueOf(factura.getAsString("codigo")))+" and visita="+DatabaseUtils.sqlEscapeString(String.valueOf(session.getCodigo())));
 			add.setImageDrawable(activity.getResources().getDrawable((cursor.size() > 0) ? R.drawable.apply : android.R.drawable.ic_input_add));
 			
 			add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageButton button = (ImageButton) v.findViewById(R.id.btnAdd);
					// Both branches open the same editor with the row's invoice code.
					if (button.getDrawable().equals(R.drawable.apply)) {
						filterEdit(nombre.getText().toString());
					} else {
						filterEdit(nombre.getText().toString());
					}
				}
			});
 			
 		} else {
 			convertView.findViewById(R.id.layVBut).setVisibility(View.GONE);
 		}
        
        nombre.setText(factura.getAsString("codigo"));
        fecha.setText(factura.getAsString("efecha"));
        dias.setText(factura.getAsString("edias") + " días de crédito");

        Integer days = 0;
        
        String dd = "";
        
        // A missing dias counts as zero.
        if (factura.getAsInteger("dias") == null) {
        	days = 0;
        } else {
        	days = factura.getAsInteger("dias");
        }
        
        // Positive days are past due and shown in red; zero or negative days are still to come and
        // shown in green, as an absolute value. Dias 3 gives "3 días vencido", and -5 gives "5
        // días por vencer".
        if (days > 0) {
        	dd = Math.abs(days) + " días vencido";
            precio.setTextColor(Color.RED);
        } else {
        	dd = Math.abs(days) + " días por vencer";
            precio.setTextColor(Color.GREEN);
        }
        
        precio.setText(dd);
        
        // Two decimals with grouping, so 1234.5 reads 1,234.50 where the locale groups with
        // commas.
        DecimalFormat formatter = new DecimalFormat("#,##0.00");
        if (factura.getAsString("debe") != null)
        	total.setText(db.getMainConfig("moneda")+" "+(formatter.format(factura.getAsDouble("debe"))));
        else
        	total.setText(db.getMainConfig("moneda")+" 0");
        corta.setText(Utils.latinDecodeString(factura.getAsString("nombre")));
        return convertView;
    }
    
    /**
     * Shows an error alert with the given message and a single button that closes it.
     */
    private void eDialog(String m) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    builder.setTitle("Error");
	    builder.setIcon(R.drawable.ic_error);
	    builder.setMessage(m);
	    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	     });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
}
