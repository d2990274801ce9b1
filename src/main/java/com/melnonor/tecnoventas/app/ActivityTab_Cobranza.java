/*
 * Records what is collected during the current visit: payments, withholdings, credit notes and an
 * advance against the current order, each stored as rows tagged with the session's visit code.
 * onCreate loads bank and withholding names into arrays for single-choice pickers, then loadList
 * builds the main list, where the clicked position opens the invoice screen or one of the dialogs.
 * The three list dialogs share builderPagos and the add/edit dialogs share builderPago, so a
 * loader or picker reads whichever dialog was opened last. Editing a row deletes it by visit and
 * codigo and inserts a fresh row whose codigo is the current epoch second and whose isSync is -1.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Shown as a tab. It reloads its main list on create, on resume and on every window focus change,
 * so the pending amount follows changes made in its dialogs.
 */
public class ActivityTab_Cobranza extends Activity  {
	/**
	 * Supplies the visit code that keys every query here, plus client fields, the remaining amount
	 * to collect and the order total.
	 */
	public SessionCliente session;
	private SQLite db;
	private ListView list;
	private ListView listPagos;
	private ListView listRetenciones;
	private BotonComentario btnCom;
	/**
	 * The add/edit dialog currently open. filterTipo and filterTipoNC look up views inside it, so
	 * they only work while one of the add dialogs has been assigned here.
	 */
	private Dialog builderPago;
	private String moneda;
	/**
	 * Payment types by index: showAddPago maps a stored tipo to indexes 0..3 in this order, and
	 * the extra fields are shown for any index above 0. onCreate may swap in a three-item list for
	 * one client, which shifts every index down by one.
	 */
	private String[] tiposCheckList = {"Efectivo","Cheque","Deposito","Transferencia" };

	/**
	 * Credit note types by index: 1 and 2 hide the amount and force it to "0", and 3 hides the
	 * layAlt block.
	 */
	private String[] tiposCheckListNC = {"NC por Devolución","NC por Descuento","NC Administrativo","Nota de devolución"};
	/**
	 * Filled in onCreate from the bancos table ordered by name; empty when the table has no rows.
	 */
	private String[] bancosCheckList;
	private String[] retencionesCheckList;
	
	/**
	 * Selected index handed to each single-choice picker as its checked item; -1 opens a picker
	 * with nothing checked.
	 */
	private int tiposCheck = 0;
	private int tiposCheckNC = 0;
	private int bancosCheck=0;
	private int retencionesCheck=0;
	/**
	 * Set by whichever add dialog opened last, from whether its codigo matched a stored row. The
	 * OK handlers read it at click time to decide whether to delete the old row first.
	 */
	private boolean isEdit = false;

	/**
	 * The list dialog currently open. showPagos, showRetenciones and showNC all assign it, and the
	 * loaders write its txtImpuestos count label.
	 */
	private Dialog builderPagos;

	private Adapter_ListCobranza adapter;

	private Adapter_ListPagos adapterPagos;
	private Adapter_ListRetenciones adapterRetenciones;
	private Adapter_ListNC adapterNC;

	private ImageButton btnPrint;
	/**
	 * True only when a config row has both printer and forfactura set and the formatos table is
	 * empty; controls whether the print button shows.
	 */
	private boolean isPrintable = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	   setContentView(R.layout.activitytab_cobranza);
		db = SQLite.getInstance(this);
		session = new SessionCliente(this);

		// With no rows this yields an empty array, and showAddPago then leaves the bank field as
		// plain typed text instead of opening a picker.
		ArrayList<ContentValues> data = db.getQuery("select * from bancos order by nombre asc");
		bancosCheckList = new String[data.size() ];
		for (int i = 0; i < data.size(); i++) {
			bancosCheckList[i] = data.get(i).getAsString("nombre");
		}

		// Same for withholding definitions; an empty list leaves the withholding description as
		// free text.
		ArrayList<ContentValues> data2 = db.getQuery("select * from defretenciones order by nombre asc");
		retencionesCheckList = new String[data2.size() ];
		for (int i = 0; i < data2.size(); i++) {
			retencionesCheckList[i] = data2.get(i).getAsString("nombre");
		}


		ImageButton btnHelp = (ImageButton)findViewById(R.id.imageButton1);
		// The help button is handed to BotonComentario under the key "cobranza".
		btnCom = new BotonComentario(this, btnHelp, "cobranza");
		btnPrint = (ImageButton)findViewById(R.id.btnPrint);
		moneda = db.getMainConfig("moneda");
		// For this client the cash option is dropped, so index 0 becomes Cheque and index 1
		// becomes Deposito.
		if (db.isClient("pebo.com")){
			tiposCheckList = new String[]{"Cheque", "Deposito", "Transferencia"};
		}

		// Only the row count matters here; the selected columns are never read.
		ArrayList<ContentValues> printers = db.getQuery("select printer, forfactura from config where printer!='' and forfactura!=''");
		if (printers.size() > 0 && db.getQuery("select * from formatos").size() == 0)
			isPrintable = true;

		btnPrint.setVisibility( isPrintable? View.VISIBLE: View.GONE);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The print screen receives the visit code and the document kind "cobranza".
				Intent nP1 = new Intent(ActivityTab_Cobranza.this, Activity_Print.class);
				nP1.putExtra("visita", session.getCodigo());
				nP1.putExtra("tipo", "cobranza");
				startActivity(nP1);
			}
		});

	    // Builds the main list once the pickers' source arrays and the print button are ready.
	    loadList();
	}

	/**
	 * listRetenciones must be assigned from this dialog before loadListRetenciones runs, because
	 * the loader fills that list and writes this dialog's count label. The dialog cannot be
	 * dismissed by back or outside taps; only Cerrar closes it.
	 */
	private void showRetenciones() {
		builderPagos = new Dialog(this);
		builderPagos.setTitle("Lista de retenciones");
		builderPagos.setContentView(R.layout.activity_cobranzapagos);

		listRetenciones = (ListView)builderPagos.findViewById(R.id.lista);
		loadListRetenciones();
		
		Button btnCerrar = (Button)builderPagos.findViewById(R.id.btnClose);
	    btnCerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reloading the main list before dismissing refreshes the pending amount after
				// withholdings were added or removed.
				loadList();
				builderPagos.dismiss();
			}
		});
	    
	    Button btnAgregar = (Button)builderPagos.findViewById(R.id.btnAdd);
	    btnAgregar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the add form with no codigo; edit mode needs a stored row whose codigo
				// matches.
				showAddRetencion("");
			}
		});
		
		builderPagos.setCancelable(false);
		builderPagos.show(); 
	}
	
	/**
	 * Uses the same layout as the withholding list, but fills listPagos through loadListPagos.
	 */
	private void showPagos() {
		builderPagos = new Dialog(this);
		builderPagos.setTitle("Lista de pagos registrados");
		builderPagos.setContentView(R.layout.activity_cobranzapagos);

		listPagos = (ListView)builderPagos.findViewById(R.id.lista);
		loadListPagos();
		
		Button btnCerrar = (Button)builderPagos.findViewById(R.id.btnClose);
	    btnCerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refreshes the pending amount on the main list before closing.
				loadList();
				builderPagos.dismiss();
			}
		});
	    
	    Button btnAgregar = (Button)builderPagos.findViewById(R.id.btnAdd);
	    btnAgregar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddPago("");
			}
		});
		
		builderPagos.setCancelable(false);
		builderPagos.show(); 
	}

	/**
	 * Stores the credit note list in listPagos, the same field the payments dialog uses, so both
	 * loaders write whichever list was assigned last.
	 */
	private void showNC() {
		builderPagos = new Dialog(this);
		builderPagos.setTitle("Notas de crédito");
		builderPagos.setContentView(R.layout.activity_cobranzapagos);

		listPagos = (ListView)builderPagos.findViewById(R.id.lista);
		loadListNC();
		
		Button btnCerrar = (Button)builderPagos.findViewById(R.id.btnClose);
	    btnCerrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadList();
				builderPagos.dismiss();
			}
		});
	    
	    Button btnAgregar = (Button)builderPagos.findViewById(R.id.btnAdd);
	    btnAgregar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddNC("");
			}
		});
		
		builderPagos.setCancelable(false);
		builderPagos.show(); 
	}

	/**
	 * Looks up the payment by visit and codigo; a match fills the fields, sets isEdit and restores
	 * the type and bank indexes, otherwise the form starts as a new payment. The type and bank
	 * fields open pickers instead of the keyboard, and for a new payment the type picker opens
	 * right away with nothing checked.
	 */
	public void showAddPago( final String codigoPag) {
        builderPago = new Dialog(this);
        builderPago.setTitle("Agregar pago");
        builderPago.setContentView(R.layout.activity_cobranzapago);
        
        // The date field is the EditText returned by InputDatePicker, which wraps the layout's
        // txtFecha.
        final EditText fecha = new InputDatePicker(this, (EditText)builderPago.findViewById(R.id.txtFecha)).getInput();
        final EditText tipo = (EditText)builderPago.findViewById(R.id.txtTipo);
        final EditText monto = (EditText)builderPago.findViewById(R.id.txtMonto);
        final EditText numero = (EditText)builderPago.findViewById(R.id.txtNombre);
		final EditText banco = (EditText)builderPago.findViewById(R.id.txtDescripcion);
        ContentValues data = new ContentValues();
				
        ArrayList<ContentValues> pago = db.getQuery("select * from tblUpPagos where visita='"+session.getCodigo()+"' and codigo='"+codigoPag+"'");
        
        if(pago.size()>0){
        	isEdit = true;
        	data = pago.get(0);

			tipo.setText(data.getAsString("tipo"));
			monto.setText(data.getAsString("monto"));
			numero.setText(data.getAsString("numero"));
			fecha.setText(data.getAsString("fecha"));
			banco.setText(data.getAsString("bancoemision"));

			// Indexes follow the default four-item order. A stored tipo that matches none of the
			// four leaves tiposCheck at whatever the previous dialog set.
			if (data.getAsString("tipo").equals("Efectivo")) tiposCheck = 0;
			else if (data.getAsString("tipo").equals("Cheque")) tiposCheck = 1;
			else if (data.getAsString("tipo").equals("Deposito")) tiposCheck = 2;
			if (data.getAsString("tipo").equals("Transferencia")) tiposCheck = 3;

			// Compares trimmed names; with duplicates the last match wins, and with no match
			// bancosCheck keeps its previous value.
			for (int i = 0; i < bancosCheckList.length; i++) {
				if (bancosCheckList[i].trim().equals(banco.getText().toString().trim()))
					bancosCheck = i;
			}
        }
        else{
        	isEdit = false;
        	// A new payment starts with the first type of the current list, which is Efectivo
        	// unless onCreate replaced the list.
        	tipo.setText(tiposCheckList[0]);
        	tiposCheck = 0;
			bancosCheck=0;
        }
        
         
    // The bank label depends on the type index: 1 or 2 for this client gets the client-specific
    // label, and anything else gets "Banco emisor".
    if ((tiposCheck==1 || tiposCheck==2) && db.isClient("pebo")){
		((TextView)builderPago.findViewById(R.id.txtlblbg)).setText("Banco (Importadora Ejemplo)");
	}else{
		((TextView)builderPago.findViewById(R.id.txtlblbg)).setText("Banco emisor");
	}
   
        
        // Not focusable, so tapping does not open the keyboard; the click opens the type picker
        // instead.
        tipo.setFocusable(false);
        tipo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filterTipo((EditText)v);
			}
		});

		// The bank picker is only wired when banks exist; otherwise the bank name is typed.
		if (bancosCheckList.length>0) {
			banco.setFocusable(false);
			banco.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterBancos((EditText)v);
				}
			});
		}
 
        RelativeLayout alt = (RelativeLayout)builderPago.findViewById(R.id.layAlt);
        // Extra fields such as number and bank are hidden only for index 0; a new payment starts
        // at 0, so they stay hidden until another type is picked.
        if (tiposCheck>0 )
        	alt.setVisibility(View.VISIBLE);
        else
        	alt.setVisibility(View.INVISIBLE);
        


        final String codigo = codigoPag;
        
        Button btnOk = (Button)builderPago.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves only when Utils reports the amount as numeric; otherwise the click does
				// nothing and the dialog stays open.
				if (new Utils().isNumeric(monto.getText().toString())){

				// In edit mode the old row is removed and the new one gets a new codigo. For
				// example, a payment saved as 1700000000 and edited a minute later becomes
				// 1700000060.
				if (isEdit) 
					db.execute("delete from tblUpPagos where visita='"+session.getCodigo()+"' and codigo = '"+codigo+"'");
                        
					ContentValues pago = new ContentValues();
					// The codigo is the epoch time in seconds cast to int, so two saves within the
					// same second get the same codigo.
					pago.put("codigo", (int) (System.currentTimeMillis()/1000));
					pago.put("visita", session.getCodigo());
					pago.put("tipo", tipo.getText().toString());
					pago.put("monto", monto.getText().toString());
					pago.put("numero", numero.getText().toString());
					pago.put("fecha", fecha.getText().toString());
					pago.put("bancoemision", banco.getText().toString());
					// -1 is the unsynced marker; showAnticipo also filters orders with isSync=-1.
					pago.put("isSync", -1);

					db.insert("tblUpPagos", pago);

					// Refreshes the list held in builderPagos, which is the payments list when
					// this dialog was opened from showPagos.
					loadListPagos();
					builderPago.dismiss();
				}
			}
		});


        Button resto = (Button)builderPago.findViewById(R.id.button3);
        resto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fills the amount with the remaining balance rounded to two decimals, half up.
				// doubleValue drops trailing zeros, so 10.499 becomes 10.50 and shows as "10.5".
				BigDecimal bc = new BigDecimal(session.getRestoCobranza());
				bc = bc.setScale(2, RoundingMode.HALF_UP);
				monto.setText(String.valueOf(bc.doubleValue()));
			}
		});
        
        Button btnEliminar = (Button)builderPago.findViewById(R.id.btnAceptar);
        // Delete is only enabled when an existing payment was loaded.
        btnEliminar.setEnabled(isEdit);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.execute("delete from tblUpPagos where visita='"+session.getCodigo()+"' and codigo = '"+codigo+"'");
				loadListPagos();
				builderPago.dismiss();
			}
		});
        
		Button btnCancel = (Button)builderPago.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				builderPago.dismiss();
			}
		});

		// The type picker is opened after show() so it appears over the add dialog.
		builderPago.show();
		if(isEdit==false){
			// -1 leaves nothing checked in the picker and tells filterTipo that cancelling it
			// should also close this add dialog.
			tiposCheck = -1;
			filterTipo(tipo);
		} 
	}
	
	/**
	 * Works like showAddPago, but stores the picked withholding name in descripcion and has no
	 * bank field.
	 */
	public void showAddRetencion(final String codigoPag) {
        builderPago = new Dialog(this);
        builderPago.setTitle("Agregar retención");
        builderPago.setContentView(R.layout.activity_cobranzaret);
        
        final EditText fecha = new InputDatePicker(this, (EditText)builderPago.findViewById(R.id.txtFecha)).getInput();
        final EditText tipo = (EditText)builderPago.findViewById(R.id.txtTipo);
        final EditText monto = (EditText)builderPago.findViewById(R.id.txtMonto);
        final EditText numero = (EditText)builderPago.findViewById(R.id.txtNombre);
        ContentValues data = new ContentValues();
				
        ArrayList<ContentValues> pago = db.getQuery("select * from tblUpRetenciones where visita='"+session.getCodigo()+"' and codigo='"+codigoPag+"'");
        
        if(pago.size()>0){
        	isEdit = true;
        	data = pago.get(0);
        	
        	tipo.setText(data.getAsString("descripcion"));
        	monto.setText(data.getAsString("monto"));
        	numero.setText(data.getAsString("numero"));
        	fecha.setText(data.getAsString("fecha"));

			// Restores the picker index from the stored description; with no match
			// retencionesCheck keeps its previous value.
			for (int i = 0; i < retencionesCheckList.length; i++) {
				if (retencionesCheckList[i].trim().equals(tipo.getText().toString().trim()))
					retencionesCheck = i;
			}

        }
        else{
        	isEdit = false;
        	retencionesCheck = 0;
        }

		// With no withholding definitions the description stays a focusable, typed field.
		if (retencionesCheckList.length>0) {
			tipo.setFocusable(false);
			tipo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					filterDefRetenciones((EditText)v);
				}
			});
		}

        final String codigo = codigoPag;
        
        Button btnOk = (Button)builderPago.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A non-numeric amount makes OK do nothing.
				if (new Utils().isNumeric(monto.getText().toString())){

				if (isEdit) 
					db.execute("delete from tblUpRetenciones where visita='"+session.getCodigo()+"' and codigo = '"+codigo+"'");
                        
					ContentValues pago = new ContentValues();
					// The same per-second codigo scheme as payments, so an edited withholding gets
					// a new codigo.
					pago.put("codigo", (int) (System.currentTimeMillis()/1000));
					pago.put("visita", session.getCodigo());
					pago.put("descripcion", tipo.getText().toString());
					pago.put("monto", monto.getText().toString());
					pago.put("numero", numero.getText().toString());
					pago.put("fecha", fecha.getText().toString());
					pago.put("isSync", -1);
					db.insert("tblUpRetenciones", pago);
					loadListRetenciones();
					builderPago.dismiss();
				}
			}
		});
        
        Button btnEliminar = (Button)builderPago.findViewById(R.id.btnAceptar);
        // Delete is only enabled when an existing withholding was loaded.
        btnEliminar.setEnabled(isEdit);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.execute("delete from tblUpRetenciones where visita='"+session.getCodigo()+"' and codigo = '"+codigoPag+"'");
				loadListRetenciones();
				builderPago.dismiss();
			}
		});
        
		Button btnCancel = (Button)builderPago.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				builderPago.dismiss();
			}
		});

		builderPago.show();
		// A new withholding opens the picker with nothing checked; cancelling that picker closes
		// only the picker and leaves this form open.
		if(isEdit==false){
			retencionesCheck = -1;
			filterDefRetenciones(tipo);
		}
	}
	
	/**
	 * Edits the advance on the current order, stored in tblUpCobranzaFacturas as factura
	 * 'ANTICIPO'. Saving deletes any earlier advance before inserting, so a visit keeps at most
	 * one. When the formatos table has rows, saving also rebuilds the visit's cash payment and its
	 * Percepcion withholding.
	 */
	public void showAnticipo() {
        final Dialog builder = new Dialog(this);
        builder.setTitle("Pago del pedido actual");
        builder.setContentView(R.layout.activity_cobranzaanticipo);
        
        final EditText monto = (EditText)builder.findViewById(R.id.txtMonto);
        

        ArrayList<ContentValues> anticipo = db.getQuery("select * from tblUpCobranzaFacturas where visita='"+session.getCodigo()+"' and factura = 'ANTICIPO'");
        
        // This local flag only enables the delete button and is separate from the isEdit field.
        boolean isEdit = false;
        
        if(anticipo.size()>0){
        	isEdit = true;
            ContentValues data = anticipo.get(0);
        	monto.setText(data.getAsString("monto"));
        } 

        Button btnOk = (Button)builder.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Re-reads the field from the dialog when OK is clicked.
				EditText monto = (EditText)builder.findViewById(R.id.txtMonto);
				// An empty amount or a non-numeric one shows an error and leaves the dialog open.
				// A comma is read as the decimal point, so "12,5" passes and is stored as "12.5".
				if (monto.getText().length()>0){
				if (new Utils().isNumeric(monto.getText().toString().replace(",", "."))){
					// Replaces any earlier advance for this visit.
					db.execute("delete from tblUpCobranzaFacturas where visita='"+session.getCodigo()+"' and factura = 'ANTICIPO'");
					
					ContentValues factura = new ContentValues();
					factura.put("codigo", (int) (System.currentTimeMillis()/1000));
					factura.put("visita", session.getCodigo());
					factura.put("factura", "ANTICIPO");
					factura.put("monto", monto.getText().toString().replace(",", "."));
					// The advance carries no withholdings, so these columns are zero or empty.
					factura.put("montoretencioniva",0);
					factura.put("documentoretencioniva","");
					factura.put("fecharetencioniva","");
					factura.put("montoretencionislr",0);
					factura.put("isSync", -1);
					db.insert("tblUpCobranzaFacturas", factura);

					ArrayList<ContentValues> formatos = db.getQuery("select * from formatos");
					// Shadows the field of the same name and depends only on formatos having rows,
					// the opposite of the field's formatos condition.
					boolean isPrintable = formatos.size()>0;

					if (isPrintable) {
						//registra en efectivo el total de los pedidos sin IVA
						db.execute("delete from tblUpPagos where visita='"+session.getCodigo()+"' and tipo = 'Efectivo'");
						// Every Efectivo payment of the visit was just deleted, including ones
						// entered by hand. This sums unsynced orders with iva 0; ifnull makes the
						// sum 0 when there are none, so the query returns one row. For example,
						// orders of 100 and 50 give a cash payment of 150.
						ContentValues c = db.getQuery("select ifnull(sum(total),0) as total from tblUpPedidos where iva=0 and isSync=-1 and visita=?", new String[]{session.getCodigo()}).get(0);
						// No cash row is written when the tax-free total is 0.
						if (c.getAsDouble("total")>0) {
							ContentValues pago = new ContentValues();
							pago.put("codigo", (int) (System.currentTimeMillis() / 1000));
							pago.put("visita", session.getCodigo());
							pago.put("tipo", "Efectivo");
							pago.put("monto", c.getAsDouble("total"));
							pago.put("isSync", -1);

							db.insert("tblUpPagos", pago);
						}

	                    //percepcion
	                    String data = session.getFieldCliente("data");
	                    // Removes this visit's unsynced Percepcion retention before recomputing, so
	                    // saving twice never leaves two of them.
	                    db.execute("delete from tblUpRetenciones where isSync=-1 and descripcion='Percepcion' and visita=?", new Object[]{session.getCodigo()});
	                    // Values of two characters or fewer, such as "[]", are skipped.
	                    if (data.length()>2){
	                        double porc = 0;
	                        try {
	                            JSONArray jsonArray = new JSONArray(data);
	                            // The client data is a JSON array of objects with "k" and "v". If
	                            // porc_retencion appears more than once, the last one wins; a
	                            // parse error keeps whatever porc held.
	                            for (int a = 0; a<jsonArray.length(); a++){
	                                if (jsonArray.getJSONObject(a).getString("k").equals("porc_retencion")){
	                                    porc = jsonArray.getJSONObject(a).getDouble("v");
	                                }
	                            }
	                        } catch (Exception e){
	                            e.printStackTrace();
	                        }
	                        if (porc>0) {
	                            // Sums unsynced taxed orders with their tax added: a total of 1000
	                            // at iva 21 counts as 1210.
	                            c = db.getQuery("select ifnull(sum(total * (1+(iva/100))),0) as total from tblUpPedidos where iva>0 and isSync=-1 and visita=?", new String[]{session.getCodigo()}).get(0);
	                            if (c.getAsDouble("total") > 0) {
									Log.e("Total",c.getAsString("total"));
	                                ContentValues pago = new ContentValues();
	                                pago.put("codigo", (int) (System.currentTimeMillis() / 1000));
	                                pago.put("visita", session.getCodigo());
	                                pago.put("descripcion", "Percepcion");
	                                // Stored as a negative amount with two decimals and a dot: 1210
	                                // at porc 3 gives 1210 * 0.03 * -1 = "-36.30".
	                                pago.put("monto", String.format(Locale.US, "%.2f", c.getAsDouble("total") * (porc / 100) * -1));
	                                pago.put("numero", "");
	                                pago.put("fecha", "");
	                                pago.put("isSync", -1);
	                                db.insert("tblUpRetenciones", pago);
	                            }
	                        }
	                    }
					}


					// The dialog closes only after a successful save.
					builder.dismiss();
				}else{
					eDialog("El monto "+monto.getText()+" no es numérico");
					Log.e("Anticipo","El monto "+monto.getText()+" no es numerio");
				}
				}else{
					eDialog("Debe indicar un monto");
					Log.e("Anticipo","Debe indicar un monto");
				}
			}
		});


       
        Button btnEliminar = (Button)builder.findViewById(R.id.btnAceptar);
        // Delete is only enabled when an advance already existed.
        btnEliminar.setEnabled(isEdit);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removes only the ANTICIPO row; cash and Percepcion rows written by earlier saves
				// stay.
				db.execute("delete from tblUpCobranzaFacturas where visita='"+session.getCodigo()+"' and factura = 'ANTICIPO'");
				builder.dismiss();
			}
		});
        
		Button btnCancel = (Button)builder.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		 
        Button resto = (Button)builder.findViewById(R.id.button3);
        resto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Fills the full order total with two decimals in the default locale, so the
				// separator may be a comma, which the OK handler accepts.
				monto.setText(String.format("%.2f", session.getTotalPedido()));
			}
		});

		// Opens a percentage prompt prefilled with the current amount as a share of the order
		// total: 250 of 1000 shows "25.00". An empty amount shows "0.00".
		Button minus = (Button)builder.findViewById(R.id.btnMinus);
		minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final EditText addInput = new EditText(ActivityTab_Cobranza.this);

				double Porc = 0;
				if (monto.getText().toString().length() > 0) {
					Double total = session.getTotalPedido();
					// Commas are read as the decimal point, as in the OK handler.
					Double montoVal = Double.parseDouble(monto.getText().toString().replace(",", "."));
					Porc = montoVal / total * 100;
				}

				addInput.setText(String.format(Locale.US, "%.2f", Porc));
				addInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				AlertDialog.Builder adb = new AlertDialog.Builder(ActivityTab_Cobranza.this);

				adb.setView(addInput)
						.setTitle("Porcentaje del pedido")
						.setIcon(R.drawable.edit_add)
						.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (addInput.getText().toString().length()>0) {
									Double total = session.getTotalPedido();
									// Percentages above 100 are capped at 100. The new amount is
									// the total times the percentage: 40 of 1000 gives "400.00".
									double ppo = (Double.parseDouble(addInput.getText().toString())>100)?100:Double.parseDouble(addInput.getText().toString());

									monto.setText(String.format("%.2f",(total * (ppo/100) )));

								}else
									eDialog("Debe existir un porcentaje");
								dialog.cancel();
							}
						}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// The keyboard is toggled on before the prompt shows. Both buttons
							// cancel the dialog, so this listener runs on every exit and toggles
							// the keyboard back off.
							public void onCancel(DialogInterface dialog) {
								( (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
							}
						}).create();
				( (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				adb.show();
				// Selects the prefilled percentage so typing replaces it.
				addInput.setSelectAllOnFocus(true);
				addInput.requestFocus();
			}
		});

		builder.show();
	}
	/**
	 * Shows an error alert whose only button closes it.
	 */
	private void eDialog(String mess) {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Error");
		adb.setIcon(R.drawable.ic_error);

		adb.setMessage(mess);
		adb.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		adb.create();
		adb.show();
	}
	/**
	 * Works like showAddPago for credit notes, with extra IVA and ISLR withholding fields and a
	 * description. The type chosen decides whether the amount field is shown. For a new note,
	 * cancelling the first type picker closes this dialog as well.
	 */
	public void showAddNC(final String codigoNC) {
        builderPago = new Dialog(this);
        builderPago.setTitle("Agregar nota de crédito");
        builderPago.setContentView(R.layout.activity_cobranzanc);
        
        final EditText fecha = new InputDatePicker(this, (EditText)builderPago.findViewById(R.id.txtFecha)).getInput();
        final EditText tipo = (EditText)builderPago.findViewById(R.id.txtTipo);
        final EditText monto = (EditText)builderPago.findViewById(R.id.txtMonto);
        final EditText numero = (EditText)builderPago.findViewById(R.id.txtNombre);
        final EditText desc = (EditText)builderPago.findViewById(R.id.txtDescripcion);

		final EditText montoiva = (EditText)builderPago.findViewById(R.id.txtMontoIVA);//retencioniva
		final EditText comprobante = (EditText)builderPago.findViewById(R.id.txtComprobanteIVA);//numerocomprobanteretencioniva
		// Like the main date, the IVA withholding date uses the EditText returned by
		// InputDatePicker.
		final EditText fechacomprobante = new InputDatePicker(this, (EditText)builderPago.findViewById(R.id.txtFechaIVA)).getInput();//fechaemisionretencioniva
		final EditText montoislr = (EditText)builderPago.findViewById(R.id.txtISLR);//retencionislr

		// For this client the ISLR amount and its label are hidden; the field is still saved, as
		// "0" when empty.
		if (db.isClient("pebo.com")) {
			montoislr.setVisibility(View.INVISIBLE);
			((View)builderPago.findViewById(R.id.TextView02)).setVisibility(View.INVISIBLE);
		}

        ContentValues data = new ContentValues();
				
        ArrayList<ContentValues> pago = db.getQuery("select * from tblUpNotasCredito where visita='"+session.getCodigo()+"' and codigo='"+codigoNC+"'");
        
        if(pago.size()>0){
        	isEdit = true;
        	data = pago.get(0);
        	
        	tipo.setText(data.getAsString("tipo"));
        	monto.setText(data.getAsString("monto"));
        	numero.setText(data.getAsString("numero"));
        	fecha.setText(data.getAsString("fecha"));

			montoiva.setText(data.getAsString("montoretencioniva"));//retencioniva
			comprobante.setText(data.getAsString("documentoretencioniva"));//numerocomprobanteretencioniva
			fechacomprobante.setText(data.getAsString("fecharetencioniva"));//fechaemisionretencioniva
			montoislr.setText(data.getAsString("montoretencionislr"));//retencionislr
			desc.setText(data.getAsString("descripcion"));

        	// Maps the stored type to its index in tiposCheckListNC; a type not in the list keeps
        	// the previous tiposCheckNC.
        	switch (data.getAsString("tipo")) {
			case "NC por Devolución":
				tiposCheckNC = 0;
				break;
			case "NC por Descuento":
				tiposCheckNC = 1;
				break;
				case "NC Administrativo":
					tiposCheckNC = 2;
					break;
			}
			if (data.getAsString("tipo").equals("Nota de devolución")) tiposCheckNC = 3;
        }
        else{
        	isEdit = false;
        	tipo.setText(tiposCheckListNC[0]);
        	tiposCheckNC = 0;
        }

		final RelativeLayout layAlt2 = (RelativeLayout)builderPago.findViewById(R.id.layAlt2);
		// Discount and administrative notes (index 1 or 2) carry no amount: it is hidden, set to
		// "0", and the withholding block is moved up under the type field. filterTipoNC repeats
		// this when the type changes.
		if (tiposCheckNC==1 || tiposCheckNC==2) {
			((View)builderPago.findViewById(R.id.txtMonto)).setVisibility(View.INVISIBLE);
			((EditText)builderPago.findViewById(R.id.txtMonto)).setText("0");
			((View)builderPago.findViewById(R.id.txtImpuestos)).setVisibility(View.INVISIBLE);
			((RelativeLayout.LayoutParams)layAlt2.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.txtTipo);
		}
		else {
			((View)builderPago.findViewById(R.id.txtMonto)).setVisibility(View.VISIBLE);
			((View)builderPago.findViewById(R.id.txtImpuestos)).setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams)layAlt2.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.txtMonto);
		}
			
	    RelativeLayout alt = (RelativeLayout)builderPago.findViewById(R.id.layAlt);
	    // The layAlt block is hidden only for "Nota de devolución" (index 3).
	    alt.setVisibility(tiposCheckNC!=3?View.VISIBLE:View.INVISIBLE);
        
        tipo.setFocusable(false);
        tipo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes no dialog, so cancelling a type change made later only closes the picker.
				filterTipoNC((EditText)v, null);
			}
		});
               
        final String codigo = codigoNC;
        
        Button btnOk = (Button)builderPago.findViewById(R.id.btnOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Types 1 and 2 pass this check because their amount was forced to "0".
				if (new Utils().isNumeric(monto.getText().toString())){
				if (isEdit) 
					db.execute("delete from tblUpNotasCredito where visita='"+session.getCodigo()+"' and codigo = '"+codigo+"'");

					// Empty ISLR or IVA amounts are stored as "0" instead of empty strings.
					String montoissrT = montoislr.getText().toString().trim().length()>0?montoislr.getText().toString().trim():"0";
					String montoivaT = montoiva.getText().toString().trim().length()>0?montoiva.getText().toString().trim():"0";
                        
					ContentValues pago = new ContentValues();
					// The per-second codigo scheme again, so an edited note gets a new codigo.
					pago.put("codigo", (int) (System.currentTimeMillis()/1000));
					pago.put("visita", session.getCodigo());
					pago.put("tipo", tipo.getText().toString());
					pago.put("monto", monto.getText().toString());
					pago.put("numero", numero.getText().toString());
					pago.put("fecha", fecha.getText().toString());
					pago.put("descripcion", desc.getText().toString());

					pago.put("montoretencioniva", montoivaT);//retencioniva
					pago.put("documentoretencioniva", comprobante.getText().toString());//numerocomprobanteretencioniva
					pago.put("fecharetencioniva", fechacomprobante.getText().toString());//fechaemisionretencioniva
					pago.put("montoretencionislr", montoissrT);//retencionislr
				
					pago.put("isSync", -1);
					db.insert("tblUpNotasCredito", pago);
					loadListNC();
					builderPago.dismiss();
				}
			}
		});
        
        Button btnEliminar = (Button)builderPago.findViewById(R.id.btnAceptar);
        // Delete is only enabled when an existing note was loaded.
        btnEliminar.setEnabled(isEdit);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.execute("delete from tblUpNotasCredito where visita='"+session.getCodigo()+"' and codigo = '"+codigoNC+"'");
				loadListNC();
				builderPago.dismiss();
			}
		});
        
		Button btnCancel = (Button)builderPago.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				builderPago.dismiss();
			}
		});

		builderPago.show();
		// -1 opens the picker with nothing checked. Passing builderPago makes cancel close the new
		// note's form too.
		if(isEdit==false){
			tiposCheckNC = -1;
			filterTipoNC(tipo, builderPago);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		loadList();
	}
	
	@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			loadList();
		    super.onWindowFocusChanged(hasFocus);
		}

	/**
	 * Expects showRetenciones to have set builderPagos and listRetenciones. Rebuilds the adapter
	 * on each call, and a row click reads the codigo from that row's txtCodigo to open it for
	 * editing.
	 */
	public void loadListRetenciones(){
		ArrayList<ContentValues> data = db.getQuery("select * from tblUpRetenciones where visita='"+session.getCodigo()+"'");

		TextView txtImpMain = (TextView) builderPagos.findViewById(R.id.txtImpuestos);
		txtImpMain.setText(data.size()+" retenciones en la lista");
		
		adapterRetenciones = new Adapter_ListRetenciones(this, data);
        listRetenciones.setAdapter(adapterRetenciones);
        
        listRetenciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				TextView txtCodigo = (TextView)v.findViewById(R.id.txtCodigo);
			
				showAddRetencion(txtCodigo.getText().toString());
			}
		});
	}

	/**
	 * Expects showPagos to have set builderPagos and listPagos. Each call rebuilds the adapter and
	 * the count label, and a tapped row reopens showAddPago with the codigo read from its
	 * txtCodigo view.
	 */
	public void loadListPagos(){
		ArrayList<ContentValues> data = db.getQuery("select * from tblUpPagos where visita='"+session.getCodigo()+"'");

		TextView txtImpMain = (TextView) builderPagos.findViewById(R.id.txtImpuestos);
		txtImpMain.setText(data.size()+" pagos en la lista");
		
		adapterPagos = new Adapter_ListPagos(this, data);
        listPagos.setAdapter(adapterPagos);
        
        listPagos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				TextView txtCodigo = (TextView)v.findViewById(R.id.txtCodigo);
			
				showAddPago(txtCodigo.getText().toString());
			}
		});
	}

	/**
	 * Writes into listPagos, which showNC assigns before calling this. A tapped row opens
	 * showAddNC with that row's codigo.
	 */
	public void loadListNC(){
		ArrayList<ContentValues> data = db.getQuery("select * from tblUpNotasCredito where visita='"+session.getCodigo()+"'");

		TextView txtImpMain = (TextView)builderPagos.findViewById(R.id.txtImpuestos);
		txtImpMain.setText(data.size()+" notas de créditos en la lista");
		
		adapterNC = new Adapter_ListNC(this, data);
        listPagos.setAdapter(adapterNC);
        
        listPagos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				TextView txtCodigo = (TextView)v.findViewById(R.id.txtCodigo);
			
				showAddNC(txtCodigo.getText().toString());
			}
		});
	}

	/**
	 * Creates a new adapter on every call, which happens on create, on resume and on each focus
	 * change.
	 */
	public void loadList(){
		
	    list = (ListView)findViewById(R.id.lista);
        
        TextView txtTotalDev = (TextView) findViewById(R.id.txtTotalDev);
        // Rounds to cents before formatting: 12.345 becomes 1234.5 cents, which rounds to 1235 and
        // shows as 12.35.
        txtTotalDev.setText("Pendiente por pagar: "+ new Utils().NumberFormat(""+Math.round(session.getRestoCobranza()*100)/100.0));

	    adapter = new Adapter_ListCobranza(this);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Positions 0 to 4 open invoices, the advance, withholdings, credit notes and
				// payments, in that order.
				switch (position) {
					case 0:
						String Cli = session.getField("cliente");
						Intent nF1 = new Intent(ActivityTab_Cobranza.this, Activity_Facturas.class);
						nF1.putExtra("cli",Cli);
						startActivity(nF1);
						break;
					case 1:
						// The advance is only offered when the order has a total above 0.
						// Otherwise any stored advance for the visit is deleted and an error is
						// shown.
						if( session.getTotalPedido()>0)
							showAnticipo();
						else {
							db.execute("delete from tblUpCobranzaFacturas where visita='" + session.getCodigo() + "' and factura = 'ANTICIPO'");
							eDialog("Debe cargar por lo menos un producto en el pedido");
						}
						break;
					case 2:
						showRetenciones();
						break;
					case 3:
						showNC();
						break;
					case 4:
						showPagos();
						break;
				}
			}
		});
	}
	
	/**
	 * Type picker for the open payment dialog. Picking a type updates the field, the extra-fields
	 * block and the bank label in builderPago.
	 */
	public void filterTipo(final EditText tipo){
		new AlertDialog.Builder(this)
		.setTitle("Seleccione un tipo de pago")
		.setSingleChoiceItems(tiposCheckList, tiposCheck, new DialogInterface.OnClickListener() {
	       	public void onClick(final DialogInterface dialog, int which) {
    	        tiposCheck = which;
    	        tipo.setText(tiposCheckList[tiposCheck]);

			    RelativeLayout alt = (RelativeLayout)builderPago.findViewById(R.id.layAlt);
    	        // For the client whose list has no cash option, the extra fields show even at
    	        // index 0, since that index is then Cheque.
    	        if (which>0 || db.isClient("pebo.com") )
    	        	alt.setVisibility(View.VISIBLE);
    	        else
    	        	alt.setVisibility(View.INVISIBLE);
				if ((tiposCheck==1 || tiposCheck==2) && db.isClient("pebo")){
					((TextView)builderPago.findViewById(R.id.txtlblbg)).setText("Banco (Importadora Ejemplo)");
				}else{
					((TextView)builderPago.findViewById(R.id.txtlblbg)).setText("Banco emisor");
				}
    	        
    	        dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {  
	           public void onClick(DialogInterface dialog, int id) { 
	        	   // -1 means the picker was opened for a new payment and nothing was picked, so
	        	   // cancelling also closes the add dialog.
	        	   if(tiposCheck==-1) builderPago.dismiss();
					dialog.cancel();
				}  
		}).create().show();
	}
	
	/**
	 * Type picker for the credit note dialog in builderPago. It reapplies the amount-hiding and
	 * layout rules used when showAddNC opens. master is the dialog to close on cancel, or null to
	 * keep it open.
	 */
	public void filterTipoNC(final EditText tipo, final Dialog master){
		new AlertDialog.Builder(this)
		.setTitle("Seleccione un tipo de documento")
		.setSingleChoiceItems(tiposCheckListNC, tiposCheckNC, new DialogInterface.OnClickListener() {
	       	public void onClick(final DialogInterface dialog, int which) {
    	        tiposCheckNC = which;
    	        tipo.setText(tiposCheckListNC[tiposCheckNC]);
    	        
				final RelativeLayout layAlt2 = (RelativeLayout)builderPago.findViewById(R.id.layAlt2);
				if (tiposCheckNC==1 || tiposCheckNC==2) {
					((View)builderPago.findViewById(R.id.txtMonto)).setVisibility(View.INVISIBLE);
					((EditText)builderPago.findViewById(R.id.txtMonto)).setText("0");
					((View)builderPago.findViewById(R.id.txtImpuestos)).setVisibility(View.INVISIBLE);
					((RelativeLayout.LayoutParams)layAlt2.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.txtTipo);
				}
				else {
					((View)builderPago.findViewById(R.id.txtMonto)).setVisibility(View.VISIBLE);
					((View)builderPago.findViewById(R.id.txtImpuestos)).setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams)layAlt2.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.txtMonto);
				}

			    RelativeLayout alt = (RelativeLayout)builderPago.findViewById(R.id.layAlt);
    	        // Index 3 hides layAlt, as when the dialog opens.
    	        alt.setVisibility(tiposCheckNC!=3?View.VISIBLE:View.INVISIBLE);


    	        
    	        dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {  
	           public void onClick(DialogInterface dialog, int id) { 
				   if (master!=null)
					   master.dismiss();
					dialog.cancel();
				}  
		}).create().show();
	}
	
	/**
	 * Bank picker; picking a name copies it into the field, and cancelling leaves the field
	 * unchanged.
	 */
	public void filterBancos(final EditText banco){
		new AlertDialog.Builder(this)
		.setTitle("Seleccione un banco")
		.setSingleChoiceItems(bancosCheckList, bancosCheck, new DialogInterface.OnClickListener() {
	       	public void onClick(final DialogInterface dialog, int which) {
    	        bancosCheck = which;
				banco.setText(bancosCheckList[bancosCheck]);
    	        dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {  
	           public void onClick(DialogInterface dialog, int id) { 
					dialog.cancel();
				}  
		}).create().show();
	}
	/**
	 * Withholding description picker over retencionesCheckList; cancelling leaves the field as it
	 * was.
	 */
	public void filterDefRetenciones(final EditText descripcion){
		new AlertDialog.Builder(this)
		.setTitle("Seleccione una descripcioon")
		.setSingleChoiceItems(retencionesCheckList, retencionesCheck, new DialogInterface.OnClickListener() {
	       	public void onClick(final DialogInterface dialog, int which) {
    	        retencionesCheck = which;
				descripcion.setText(retencionesCheckList[retencionesCheck]);
    	        dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {  
	           public void onClick(DialogInterface dialog, int id) { 
					dialog.cancel();
				}  
		}).create().show();
	}



 	
}
