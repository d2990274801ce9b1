/*
 * Runs a dialog that adds one product to the open order or edits its existing line. The
 * constructor loads the product row, with stock reduced by unsynced order quantities when
 * auto-sync is off. It also resolves the client's price column and collects the non-zero price
 * levels, moving each into or out of tax according to the two tax flags. addPro fills the dialog
 * from the open line, the defaults or a suggested quantity, and wires watchers that recompute
 * totals through updTotal. On Aceptar it checks stock and runs addp on a new thread, which writes
 * the line to tblUpPedidos; addp reads the dialog's fields, so addPro must run first.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddPro {
    /**
     * Labels for the price-level and tax pickers; each list lines up by index with its amounts
     * list, so a picked row's index selects the value.
     */
    private List<String> nivelesPreciosList,nivelesImpuestosList;
    private List<Integer> nivelesImpuestosAmounts;
    private List<Double> nivelesPreciosAmounts;
	private EditText addInput, addPrecio, txtNivel, txtDescuento;
	private TextView txtTotal, txtTotalTotal, txtImpuesto;
    private CheckBox AddSugerido;
    private Dialog builderAdd;
	private Layout laySubTotal, layImpuesto, layTotal;
    private Activity act;
    /**
     * nivel is the suffix from db.getNivelPrecio that is appended to "precio" to pick the client's
     * price column; codigoPro is the product code every query filters on.
     */
    private String nivel = "", codigoPro;
    private SessionCliente session;
    /**
     * Loaded product row; the constructor replaces its client-level price with a tax-adjusted
     * value rounded to cents.
     */
    private ContentValues pro;
    /**
     * incIva comes from db.incIva; editaPrecio is editar_precios above 0 and editaPrecioCIva is
     * editar_precios equal to 2, meaning prices are typed with tax; mostarNiveles enables the
     * price-level picker.
     */
    private boolean incIva = false, editaPrecio = false, editaPrecioCIva = false, mostarNiveles = false;
    private InputMethodManager imm;
    private SQLite db;
    private String moneda;
    /**
     * Tax percentage used by updTotal and stored on the order line by addp.
     */
    private double iva=0.00;
    private DecimalFormat numf = new DecimalFormat("#,##0.00");

    /**
     * Loads and prepares the product for one dialog; session fields and config tables must already
     * hold the client and settings read here.
     */
    public AddPro(Activity act, String codigoPro){
		this.act=act;
		this.db=SQLite.getInstance(act);
		this.codigoPro = codigoPro;
        session = new SessionCliente(this.act);
        moneda = db.getMainConfig("moneda");
		// Stock is cast to integer; when the autoSync setting is "false", quantities of this
		// product in tblUpPedidos rows with isSync >= 0 are subtracted, e.g. 10 in stock with 3
		// ordered gives 7.
		ArrayList<ContentValues> prods = db.getQuery("select codigo,nombre,precio,precio2,precio3,precio4,precio5,precio6,(cast(existencia as integer)"+
                (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=productos.codigo and isSync>=0)" : "")+
                ") as existencia,cod_iva from productos where codigo = '" + escapeSql(this.codigoPro) +"'");
        if(prods.size() == 0){act.finish();}
        pro=prods.get(0);
        int nivelClinte=0;
        // A level above 1 is passed to db.getNivelPrecio as its number and any other level as an
        // empty string; the returned value becomes the column suffix.
        nivelClinte = Integer.parseInt(session.getFieldCliente("precio"));
        Log.i("Nivel del cliente", nivelClinte+"");
        nivel = "";
        if (nivelClinte > 1) {
            nivel = String.valueOf(nivelClinte);
        }
        nivel = db.getNivelPrecio(nivel);
        
        incIva = db.incIva();

        ArrayList<ContentValues> c = db.getQuery("select editar_precios from config limit 1");
        if (c.size() > 0) {
            editaPrecio = c.get(0).getAsInteger("editar_precios") > 0;
            editaPrecioCIva = c.get(0).getAsInteger("editar_precios") == 2;
        }

        mostarNiveles=db.getSetting("mostrar_niveles").equals("1");

        double precio = 0.00;
        nivelesPreciosList = new ArrayList<String>();
        nivelesPreciosAmounts = new ArrayList<Double>();
        // i from 1 to 6 maps to columns precio, precio2 up to precio6; a level whose price is not
        // above 0 is left out of both lists. Conversion example with cod_iva 16: 116 / 1.16 gives
        // 100 when removing tax, 100 * 1.16 gives 116 when adding it.
        for(int i=1;i<7;i++){
            precio = session.getPrecioProducto(pro.getAsDouble("precio"+ (i == 1 ? "" : i)),pro.getAsString("codigo"));
            if (precio > 0.00) {
                if (incIva && !editaPrecioCIva) {
                    precio = precio / (pro.getAsDouble("cod_iva") / 100 + 1);
                } else if (!incIva && editaPrecioCIva) {
                    precio = precio * (pro.getAsDouble("cod_iva") / 100 + 1);
                }
                nivelesPreciosList.add("Precio " + i + ": " + moneda + numf.format(precio));
                nivelesPreciosAmounts.add(precio);
            }
        }

        // Starts as the product's own rate; a reopened line starts from its own stored rate, and
        // the tax picker in addPro can replace it for this dialog only.
        iva = pro.getAsDouble("cod_iva");

        // The client's level price gets the same conversion as the list, rounded to cents by
        // Math.round on hundredths: 116 at 16 becomes 100.0; here getPrecioProducto is applied
        // after the division rather than before.
        if (incIva && !editaPrecioCIva) {
            precio = session.getPrecioProducto(pro.getAsDouble("precio" + nivel) / (pro.getAsDouble("cod_iva") / 100 + 1),pro.getAsString("codigo"));
            pro.remove("precio" + nivel);
            pro.put("precio" + nivel, Math.round(precio*100)/100.0);
        } else if (!incIva && editaPrecioCIva) {
            precio = session.getPrecioProducto(pro.getAsDouble("precio" + nivel) * (pro.getAsDouble("cod_iva") / 100 + 1),pro.getAsString("codigo"));
            pro.remove("precio" + nivel);
            pro.put("precio" + nivel, Math.round(precio*100)/100.0);
        }
	}

	/**
	 * Builds and shows the entry dialog; returns early without showing it when the per-order
	 * product limit is reached.
	 */
	public void addPro(){
        builderAdd = new Dialog(act);
        builderAdd.setTitle("Agregar producto");
		builderAdd.setContentView(R.layout.activity_addpro_v2);
        // Recupera referencias a vistas
        addInput = (EditText) builderAdd.findViewById(R.id.txtCantidad);
        addInput.setSelectAllOnFocus(true);
        addPrecio = (EditText) builderAdd.findViewById(R.id.txtPrecioUnit);
        txtNivel = (EditText) builderAdd.findViewById(R.id.txtPorc);
        txtTotal = (TextView) builderAdd.findViewById(R.id.txtTotalDev);
        txtTotalTotal = (TextView) builderAdd.findViewById(R.id.textTotalTotal);
        txtDescuento = (EditText) builderAdd.findViewById(R.id.txtDescuento);
        txtImpuesto = (TextView) builderAdd.findViewById(R.id.txtImpuesto);
        AddSugerido = (CheckBox) builderAdd.findViewById(R.id.checkSuggest);

        // An empty suffix is shown as level "1".
        txtNivel.setText(nivel.length() == 0 ? "1" : nivel);
        // Without price editing, price and discount fields cannot take focus and the discount row
        // is hidden.
        addPrecio.setFocusable(this.editaPrecio);
        addPrecio.setFocusableInTouchMode(this.editaPrecio);
        addPrecio.setClickable(this.editaPrecio);
        addPrecio.setSelectAllOnFocus(this.editaPrecio);
        txtDescuento.setFocusable(this.editaPrecio);
        txtDescuento.setFocusableInTouchMode(this.editaPrecio);
        txtDescuento.setClickable(this.editaPrecio);
        txtDescuento.setSelectAllOnFocus(this.editaPrecio);
        builderAdd.findViewById(R.id.layDescuento).setVisibility(this.editaPrecio ? View.VISIBLE : View.GONE);
        txtNivel.setClickable(this.editaPrecioCIva && this.mostarNiveles);
        txtDescuento.setText("0");
        // Looks for this product's line in a visit with isSync = -1; when found, the dialog
        // reopens with its quantity, discount, tax and price.
        ArrayList<ContentValues> cars = db.getQuery("select cantidad, precio, total, descuento, iva from tblUpPedidos where visita in (select codigo from tblUpVisitas where isSync=-1) and producto = '" + escapeSql(codigoPro)+"'");
        if (cars.size() > 0) {
            ContentValues car = cars.get(0);
            iva = car.getAsDouble("iva");
            addInput.setText(car.getAsString("cantidad"));
            txtDescuento.setText(car.getAsString("descuento"));
            double precio = car.getAsDouble("precio");

            if (txtDescuento.getText().length() > 0) {
                try {
                    // The stored price is net of discount, so it is divided back: 90 with 10%
                    // discount gives 9000 / 90 = 100; a non-numeric discount leaves the stored
                    // price.
                    precio = (precio * 100) / (100 - Double.parseDouble(txtDescuento.getText().toString()));
                } catch (Exception ignored) {
                }
            }

            // With tax-inclusive entry, the net stored price is shown with the line's iva, e.g.
            // 100 at 16 gives "116.00". Locale.US keeps a dot decimal so the text parses back.
            if (this.editaPrecioCIva) {
                if (iva > 0) {
                    addPrecio.setText(String.format(Locale.US, "%.2f", precio * (iva / 100 + 1)));
                }else{
                    addPrecio.setText(String.format(Locale.US, "%.2f", precio));
                }
            } else {
                addPrecio.setText(String.format(Locale.US, "%.2f", precio));
            }
        } else {
            // Counts every row of tblUpPedidos for the current visit; at or above limit_pro_ped
            // the error shows and the dialog is never shown.
            if (db.getMainConfig("limit_pro_ped").length() > 0) {
                if (db.getQuery("select count(*) as cant from tblUpPedidos where visita='" + escapeSql(session.getCodigo()) + "'").get(0).getAsInteger("cant") >= Integer.parseInt(db.getMainConfig("limit_pro_ped"))) {
                    eDialog("Ya ha alcanzado la cantidad máxima permitida de productos en un pedido!");
                    return;
                }
            }	
            // New line: quantity 1 and the client's level price, falling back to the base column
            // when that price is not above 0.
            addInput.setText("1");
            Double precio = pro.getAsDouble("precio" + nivel);
            if (precio<=0) {
                precio = pro.getAsDouble("precio");
            }
            // String.valueOf gives text such as "100.0", which updTotal and addp parse back.
            addPrecio.setText(String.valueOf(precio));
        }

        /** Checkbox de sugeridos */
        cars = db.getQuery("select cantidad from sugeridos where cliente in (select cliente from tblUpVisitas where isSync=-1) and producto = '" + escapeSql(codigoPro) + "'");

        if(cars.size()>0){
            addInput.setText(cars.get(0).getAsString("cantidad"));
            AddSugerido.setChecked(true);
            AddSugerido.setText("Producto sugerido al cliente (" + addInput.getText() + ")");
        }

        // Optional extra tax rates iva1 to iva3; nulls come back as empty strings.
        cars = db.getQuery("select ifnull(iva1,'') as iva1, ifnull(iva2,'') as iva2, ifnull(iva3,'') as iva3 from opciones where iva1 is not null or iva2 is not null or iva3 is not null");

        if (cars.size()>0) {
            nivelesImpuestosList = new ArrayList<String>();
            nivelesImpuestosAmounts = new ArrayList<Integer>();
            // Index 0 is always the product's own rate. An empty extra rate or one whose text
            // equals cod_iva is skipped, and 0 is labelled tax-free: cod_iva 16 with options 16,
            // 8, 0 lists 16, 8 and 0.
            nivelesImpuestosAmounts.add(pro.getAsInteger("cod_iva"));
            nivelesImpuestosList.add("Impuesto por defecto " + pro.getAsString("cod_iva") + "%");
            for (int i = 1; i < 4; i++) {
                if (cars.get(0).getAsString("iva" + i).length() > 0 && !cars.get(0).getAsString("iva" + i).equals(pro.getAsString("cod_iva"))) {
                    if (cars.get(0).getAsInteger("iva" + i) > 0) {
                        nivelesImpuestosList.add("Impuesto al " + cars.get(0).getAsString("iva" + i) + "%");
                    } else {
                        nivelesImpuestosList.add("Libre de impuesto (0%)");
                    }
                    nivelesImpuestosAmounts.add(cars.get(0).getAsInteger("iva" + i));
                }
            }

            // Touching the tax label opens the tax picker; the choice sets iva for this dialog and
            // recomputes totals, and returning false leaves the touch unconsumed.
            builderAdd.findViewById(R.id.lblImpuestos).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final CharSequence[] items = (nivelesImpuestosList.toArray(new String[nivelesImpuestosList.size()]));

                    AlertDialog.Builder b = new AlertDialog.Builder(act);
                    b.setTitle("Impuestos disponibles");
                    b.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            iva = nivelesImpuestosAmounts.get(which);
                            updTotal();
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = b.create();

                    alert.show();

                    return false;
                }
            });
        }

        // The suggestion key is client code plus product code. Ticking inserts into sugeridos and
        // unticking deletes by that key; both cases also insert a row in tblUpSugeridos with
        // isSync 0, with quantity 0 for a removal.
        AddSugerido.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				
				ContentValues c = new ContentValues();
				
				c.put("codigo", session.getFieldCliente("codigo")+codigoPro);
				c.put("cliente", session.getFieldCliente("codigo"));
				c.put("producto", codigoPro);	
				
				if(AddSugerido.isChecked()){
					
					// An empty quantity is asked for, as Aceptar does, and the box stays unticked.
					// The label casts to int, so 2.5 shows "(2)".
					if (addInput.getText().toString().length() == 0) {
						AddSugerido.setChecked(false);
						eDialog("Debe existir una cantidad");
						return;
					}
					double cantidad = Float.parseFloat(addInput.getText().toString());
					c.put("cantidad", cantidad);
					db.insert("sugeridos", c);
					Toast.makeText(act, "Se ha agregado el producto como sugerido al cliente",Toast.LENGTH_LONG).show();
					AddSugerido.setText("Producto sugerido al cliente ("+(int)cantidad+")");
					
				}else{
					c.put("cantidad", "0");
					Toast.makeText(act, "Se ha quitado el producto como sugerido al cliente",Toast.LENGTH_LONG).show();										
					db.execute("delete from sugeridos where codigo='"+escapeSql(c.get("codigo"))+"'");
					AddSugerido.setText("Producto sugerido al cliente");
				}
				
				c.put("isSync", 0);
				db.insert("tblUpSugeridos", c);
				
				// The product list only refreshes when the host is Activity_Productos.
				if (act.getClass().equals(Activity_Productos.class)) {
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							((Activity_Productos)act).list.invalidateViews();
						}
					});						
				}					
			}
		});

        // Fills the totals once for the starting values; the watchers below are attached after the
        // fields were set, so those earlier setText calls did not trigger them.
        updTotal();
        // Each change to quantity, price or discount recomputes the totals.
        addInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void  afterTextChanged(Editable ed){
                updTotal();
            }

            @Override
            public void  beforeTextChanged(CharSequence cs,
                                           int a, int b, int c){
            }

            @Override
            public void  onTextChanged(CharSequence cs,
                                       int a, int b, int c){
            }
        });

        addPrecio.addTextChangedListener(new TextWatcher(){
            @Override
            public void  afterTextChanged(Editable ed){
                updTotal();
            }

            @Override
            public void  beforeTextChanged(CharSequence cs,
                                           int a, int b, int c){
            
            }
            
            @Override
            public void  onTextChanged(CharSequence cs,
                                       int a, int b, int c){
                
            }
        });

        txtDescuento.addTextChangedListener(new TextWatcher(){
            @Override
            public void  afterTextChanged(Editable ed){
                updTotal();
            }

            @Override
            public void  beforeTextChanged(CharSequence cs,
                                           int a, int b, int c){
            
            }
            
            @Override
            public void  onTextChanged(CharSequence cs,
                                       int a, int b, int c){
                
            }
        });

        // The level picker writes the chosen amount into the price field, which fires its watcher,
        // and shows position + 1 as the level.
        if (editaPrecio && mostarNiveles) {
            txtNivel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CharSequence[] items = (nivelesPreciosList.toArray(new String[nivelesPreciosList.size()]));

                    AlertDialog.Builder b = new AlertDialog.Builder(act);
                    b.setTitle("Niveles de precios");
                    b.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addPrecio.setText(String.format(Locale.US, "%.2f", nivelesPreciosAmounts.get(which)));
                            txtNivel.setText("" + (which + 1));
                            updTotal();
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = b.create();

                    alert.show();
                }
            });
        }

	     // Botones
        Button btnAceptar = (Button)builderAdd.findViewById(R.id.btnAceptar);
        // An empty quantity shows an error. Otherwise the quantity is checked against stock unless
        // noexistencia is "1", which sets exi to the quantity so the check passes; stock 5 with
        // quantity 6 is refused. addp then runs on a worker thread and the dialog closes without
        // waiting for it.
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if(addInput.getText().toString().length()>0){
                   Float exi = Float.parseFloat(pro.getAsString("existencia"));	
                   Float cantidad = Float.parseFloat(addInput.getText().toString());
                    
                   if(db.getSetting("noexistencia").equals("1")){
           			Log.i("Productos sin exis","Si");
           			exi = cantidad;
           		}else{
           			Log.i("Productos sin exi","No");
           		}
                    
                    if(exi >= cantidad){            	
                    	new Thread(){
                            @Override
                            public void run() {
                            	addp();
                            }   		
                    	}.start();
                    }else{
                        eDialog("La cantidad no debe ser mayor a la existencia");
                        return;
                    }
                }else{
                    eDialog("Debe existir una cantidad");
                    return;
                }
            	
            	// Runs only when the checks above passed; on an error the dialog stays open.
            	if(AddProData.fromSession){
            		Intent reintent = new Intent(act,Activity_Session.class);
            		act.startActivity(reintent);
            	}
            	
                builderAdd.cancel();
            }
        });
        Button btnCancelar = (Button)builderAdd.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
               builderAdd.cancel();
            }
        });
                
        // Treats an empty field as 0 and adds one.
        Button btnPlus = (Button)builderAdd.findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	int cantidad = 0;
            	if (addInput.getText().length() >0) {
            		cantidad = Integer.parseInt(addInput.getText().toString());
					
				}            	
            	int nuevacantidad = cantidad +=1;
            	addInput.setText(String.valueOf(nuevacantidad));
                updTotal();
            }
        });
                        
        // Stops at 0; accepting a 0 quantity makes addp remove the line.
        Button btnMinus = (Button)builderAdd.findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
            	int cantidad = 0;
            	if (addInput.getText().length() >0) {
            		cantidad = Integer.parseInt(addInput.getText().toString());
					
				}           	
            	if(cantidad > 0){
            		int nuevacantidad = cantidad -=1;
                	addInput.setText(String.valueOf(nuevacantidad));
                    updTotal();
            	}
                
            }
        });
        builderAdd.setCancelable(true);
        builderAdd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        builderAdd.show();
        addInput.requestFocus();
	}

    /**
     * Recomputes the subtotal, tax and total labels from the three input fields and iva. Text that
     * is empty or does not parse counts as 0.
     */
    private void updTotal() {
        // txtTotal is null until addPro has run, so earlier calls do nothing.
        if (txtTotal != null) {
            Double cantidad = 0.0, unit = 0.0, desc = 0.0, total = 0.0, subtotal = 0.0;

            if (pro.getAsDouble("precio"+ nivel) <= 0) {
                pro.getAsDouble("precio");
            }

            if (txtDescuento.getText().toString().length() > 0) {
                try {
                    desc = Double.valueOf(txtDescuento.getText().toString());
                } catch (Exception e) {
                    desc = 0.0;
                }
            }

            if (addInput.getText().toString().length() > 0) {
                try {
                    cantidad = Double.valueOf(addInput.getText().toString());
                } catch (Exception e) {
                    cantidad = 0.0;
                }
            }

            if (addPrecio.getText().toString().length() > 0) {
                try {
                    // A comma becomes a dot, so "12,50" reads as 12.5.
                    unit = Double.valueOf(addPrecio.getText().toString().replace(",","."));
                } catch (Exception e) {
                    unit = 0.0;
                }
            }

            ((TextView) builderAdd.findViewById(R.id.lblImpuestos)).setText("Impuesto (" + (int) iva + "%)");

            // Tax-inclusive entry: 2 × 58 with no discount at 16% gives total 116, subtotal 100
            // and tax 16. Otherwise 2 × 50 with 10% discount gives subtotal 90, total 104.40 and
            // tax 14.40.
            if (editaPrecioCIva) {
                total = (cantidad * unit) - ((cantidad * unit) * (desc / 100));
                subtotal = total / (iva / 100 + 1);
            } else {
                subtotal = (cantidad * unit) - ((cantidad * unit) * (desc / 100));
                total = subtotal * (iva / 100 + 1);
            }

            txtTotal.setText(db.getMainConfig("moneda") + " " + numf.format(subtotal));
            txtTotalTotal.setText(db.getMainConfig("moneda") + " " + numf.format(total));
            txtImpuesto.setText(db.getMainConfig("moneda") + " " + numf.format(total - subtotal));
        }
    }
    
    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. O'Neil becomes
     * O''Neil; String.valueOf turns null into "null".
     */
    private static String escapeSql(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Shows a modal error alert with one Aceptar button that closes it.
     */
    private void eDialog(String msn) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
        alertDialog.setTitle("Error");
        alertDialog.setIcon(R.drawable.ic_error);
        alertDialog.setMessage(msn);
        alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }
	
    /**
     * Writes the dialog's line to tblUpPedidos; it runs on the worker thread started by Aceptar,
     * so every UI change is posted with runOnUiThread.
     */
    public void addp(){
        double cantidad = 0;
        try {
            cantidad = Float.parseFloat(addInput.getText().toString());
        } catch (Exception e) {
            cantidad = 0;
        }

		// A quantity of 0, below 0 or unparsable deletes this product's open line and stops.
		if (cantidad <= 0) {
			db.execute("delete from tblUpPedidos where visita in (select codigo from tblUpVisitas where isSync=-1) and producto = '" + escapeSql(codigoPro)+"'");
			act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(act, "Se ha quitado el producto del pedido", Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		
		ContentValues carval = new ContentValues();
        // The line code is the current time in whole seconds.
        carval.put("codigo", (System.currentTimeMillis()/1000));
        carval.put("visita", session.getCodigo());
        carval.put("producto", codigoPro);

        // Discount is taken off the unit price, 100 with 10 giving 90. With tax-inclusive entry
        // the result is then divided by 1 + iva / 100, 116 at 16 giving 100, so the stored price
        // is the net unit price.
        double precio = Double.parseDouble(addPrecio.getText().toString().replace(",", "."));
        double desc = 0;
        if (txtDescuento.getText().toString().length() > 0) {
            try {
                desc = Double.parseDouble(txtDescuento.getText().toString());
                precio -= (desc / 100) * precio;
            } catch (Exception e) {

            }
        }

        if (this.editaPrecioCIva) {
            precio = precio / (iva / 100 + 1);
        }

		carval.put("precio", precio);
		carval.put("cantidad", cantidad);
        carval.put("iva", iva);
        // Total is quantity times the net price, rounded to cents: 3 × 33.333 gives 99.999, stored
        // as 100.0.
        carval.put("total", Math.round(Double.parseDouble(addInput.getText().toString())*precio*100)/100.0);
        carval.put("descuento", desc);
        carval.put("isSync", -1);
        ArrayList<ContentValues> cars = db.getQuery("select * from tblUpPedidos where visita in (select codigo from tblUpVisitas where isSync=-1) and producto = '" + escapeSql(codigoPro)+"'");
        
        if (cars.size() > 0) {
            ContentValues car = cars.get(0);
            String precioGuardado = String.format("%.2f", car.getAsDouble("precio"));
            String precioNuevo = String.format("%.2f", precio);
            String ivaGuardado = String.format("%.2f", car.getAsDouble("iva"));
            String ivaNuevo = String.format("%.2f", iva);
            Log.e("Precios compare", iva + " to " + car.getAsDouble("iva") + " compare " + ivaGuardado.equals(ivaNuevo));

            if (precioGuardado.equals(precioNuevo) && ivaGuardado.equals(ivaNuevo)) {
                db.execute("delete from tblUpPedidos where visita in (select codigo from tblUpVisitas where isSync=-1) and producto = '" + escapeSql(codigoPro)+"'");
            }else{
            	
            	act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
                    
						final AlertDialog.Builder b = new AlertDialog.Builder(act);
                        b.setTitle("Actualizar producto")
                        .setMessage("Esta ingresando un producto existente en el pedido pero con distinto precio. Seleccione una opción")
                        .setPositiveButton("Reemplazar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	db.execute("delete from tblUpPedidos  where visita in (select codigo from tblUpVisitas where isSync=-1) and producto = '" + escapeSql(codigoPro)+"'");
                                    db.insert("tblUpPedidos", carval);
                                    dialog.dismiss();
                                }
                            })
                        .setNegativeButton("Mantener todos", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

					}
				});            	           	
            	
            }
        }
		// Runs after either branch without waiting for the prompt.
		db.insert("tblUpPedidos", carval);
	
		// Refreshes the product list only when the host is Activity_Productos.
		if (act.getClass().equals(Activity_Productos.class)) {
			act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					((Activity_Productos)act).list.invalidateViews();
				}
			});						
		}				
	}	   
}
