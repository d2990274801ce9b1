/*
 * Shows one product's details. onCreate takes the product code from the intent extras and loads
 * that product's row from the local SQLite database, with a computed stock column. It then builds
 * a list of name/value maps covering the image header, code, prices without and with IVA, stock,
 * unit, brand, JSON attributes and extra price levels. The inner BaseAdapter draws entry 0 as the
 * image-and-name header and every other entry as a title/subtitle row. Tapping the image loads it
 * into a zoomable view, and the back key hides that view before leaving the screen.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Producto extends SlidingActivity {
	
	/**
	 * Product row loaded once in onCreate; the adapter header reads its "codigo" and "nombre" from
	 * it.
	 */
	private ContentValues pro;
	
	private SQLite db = null;
	private SlideMainMenu smm;
	private ListView list;
	private ActionBar actionBar;
	/**
	 * Empty unless the intent carries "codigoPro"; used again for the zoomed image URL and by the
	 * add action.
	 */
	private String codigoPro= "";
	private AddAction btnAdd;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private String imgUrl;
	private SessionCliente session;
	/**
	 * Replaced in onCreate by the "moneda" main config value, so this default only stands until
	 * then.
	 */
	private String moneda = "Bs.";
	/**
	 * True when the "changepass" setting is anything but "0"; stored prices are then treated as
	 * IVA-inclusive and divided back to a net price.
	 */
	private boolean conIVA = false;
	private boolean isLC = true;
	
	/**
	 * A Handler built with no arguments binds to the constructing thread's looper, which for an
	 * activity is the main thread; the image thread posts its Glide work here.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Zero-based price level, used to pick an entry of the PrecioDolar array; level "3" gives
	 * index 2.
	 */
	private int nivel=0;
	
	/**
	 * The database, sliding menu and add action are created at construction, before onCreate runs.
	 */
	public Activity_Producto() {
		this.db = SQLite.getInstance(this);
		this.smm= new SlideMainMenu(this);
		this.btnAdd = new AddAction();
	}
	
 	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.activity_producto);	
			
			Bundle extras = getIntent().getExtras();
			
			if(extras!=null) {
				if(extras.containsKey("codigoPro")) {
					this.codigoPro = extras.getString("codigoPro");
				}
			}
			
			// Ends with "&cod=", so the encoded product code is appended directly to form each
			// image request.
			imgUrl = SQLite.getLocalSetting("clientHost")+"pic.php?rid="+db.getSetting("rid")+"&w=600&cod=";
			imageLoader = new ImageLoader(this);
			
			moneda = db.getMainConfig("moneda");
			
			// Comillas simples escapadas para el literal SQL
			pro = db.getQuery("select *,(cast(existencia as integer)"+(db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=productos.codigo and isSync!=1)" : "")+") as nexistencia from productos where codigo = '"+String.valueOf(codigoPro).replace("'", "''")+"'").get(0);
			
			
			// Any value other than "0", including an empty one, sets conIVA.
			if(db.getSetting("changepass").toString().equals("0")) {
				conIVA = false;
			}else {
				conIVA = true;
			}
			
			session = new SessionCliente(this);
			
			list = (ListView) findViewById(R.id.lista);
			actionBar = (ActionBar)findViewById(R.id.actionbar);
			
			// Set up your ActionBar
			actionBar.setTitle("Detalle del producto "+pro.getAsString("codigo"));
			
			if(!smm.isTabletScreen()) {
				actionBar.setHomeAction(new MainAction(false));
			}
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			smm.start();
			
			inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			//Lista de Datos
			
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			
			// Placeholder for position 0: the adapter ignores these values and draws the image and
			// name header there instead.
			Map<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put("name", "desc");
			itemMap.put("val", "OK");
			data.add(itemMap);
			
			itemMap = new HashMap<String, Object>();
			itemMap.put("name", "Código");
			itemMap.put("val", pro.get("codigo"));
			
			data.add(itemMap);
			
			
			itemMap = new HashMap<String, Object>();
			// This map is only added to the list inside the price branch below, so it is dropped
			// when prices are hidden.
			itemMap.put("name", "Precio sin iva");
			
			// Base price comes from the column named "precio" plus whatever getNivelPrecio returns
			// for an empty argument; getNivelPatch, as shown, returns the price unchanged.
			Double precio = pro.getAsDouble("precio"+db.getNivelPrecio(""));
			precio = getNivelPatch(pro.get("codigo").toString(), precio);
			
			try {
				// Reset before parsing so a failed parse or lookup leaves index 0; the exception
				// is only printed.
				nivel = 0;
				
				String nvl = "1";
				// Level "1" is used with no active session, otherwise the client's "precio" field;
				// the mapped result minus one becomes nivel.
				if(session.isActive()) {
					nvl = session.getFieldCliente("precio");
				}
				nivel = Integer.parseInt(db.getNivelPrecio(nvl))-1;
				
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// At most two fraction digits with default grouping, e.g. 1234.567 becomes "1,234.57"
			// in an English locale.
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			
			
			 // Price rows appear when the local "showPrices" setting is not "false" or a client
			 // session is active.
			 if(!SQLite.getLocalSetting("showPrices").equals("false") || session.isActive()) {
			
				// The client's level price from precios replaces the base price only when the join
				// finds a row; otherwise the base price carries on.
				ArrayList<ContentValues> listaDescuentos = db.getQuery("select precios.precio, clientes.porc_descuento from precios left join clientes on precios.nivel = clientes.precio where clientes.codigo = '"+String.valueOf(session.getField("cliente")).replace("'", "''")+"' and precios.producto='"+String.valueOf(pro.get("codigo")).replace("'", "''")+"' limit 1");
	
				 if(listaDescuentos.size() > 0) {
					 precio = listaDescuentos.get(0).getAsDouble("precio");
				 }
				 
				 
				precio = getNivelPatch(pro.get("codigo").toString(), precio);
			 
				// The price is then passed through the session's per-product pricing for this
				// code.
				precio = session.getPrecioProducto(precio, pro.getAsString("codigo"));
				
				 
				// With conIVA and cod_iva 16, a stored 116 becomes 100 net; precioIVA is then 16
				// and the IVA-inclusive row shows 116 again.
				if(conIVA) {
					precio = precio / (1+(pro.getAsDouble("cod_iva")/100));
				}
				
				Double precioIVA = precio * (pro.getAsDouble("cod_iva")/100);
				
				itemMap.put("val", moneda+" "+df.format(precio));
				
				data.add(itemMap);
				
				
				itemMap = new HashMap<String, Object>();
				itemMap.put("name", "Iva");
				// The rate is printed as a double, e.g. "16.0% | Bs. 16".
				itemMap.put("val", pro.getAsDouble("cod_iva")+"% | "+moneda+" "+df.format(precioIVA));
				
				data.add(itemMap);
				
				itemMap = new HashMap<String, Object>();
				itemMap.put("name", "Precio con iva");
				itemMap.put("val", moneda+" "+df.format(precio+precioIVA));
				itemMap.put("color","#2E8B57");
				
				data.add(itemMap);
			 }
			
			itemMap = new HashMap<String, Object>();
			itemMap.put("name", "Existencia");
			// nexistencia comes from the query: when "autoSync" is "false" it is stock minus the
			// quantities of unsynced pending orders for this product, e.g. 10 in stock with 3
			// pending gives 7.
			itemMap.put("val", pro.get("nexistencia"));
			
			data.add(itemMap);
			
			// Calls toString on the column directly, so the row must carry a non-null "unidad";
			// "marca" below is checked for presence first.
			if(pro.get("unidad").toString().length() > 0) {
				itemMap = new HashMap<String, Object>();
				itemMap.put("name", "Unidad");
				itemMap.put("val", pro.get("unidad"));
				
				data.add(itemMap);
			}
			
			
			if(pro.containsKey("marca") && pro.get("marca").toString().length() > 0) {
				itemMap = new HashMap<String, Object>();
				itemMap.put("name", "Marca");
				itemMap.put("val", pro.get("marca"));
				
				data.add(itemMap);
			}
			
			
			// A single JSON object is wrapped in brackets so both an object and an array of
			// {"k","v"} pairs parse as one JSONArray.
			if(pro.getAsString("data").length() > 1) {
				try {
					String json = pro.getAsString("data");
					
					String fChar = json.substring(0, 1);
					if(fChar.equals("{")) {
						json = "["+json+"]";
					}
					
					
					JSONArray attrs = new JSONArray(json);
					
					for (int i = 0; i < attrs.length(); i++) {
						JSONObject f = attrs.getJSONObject(i);
						
						// A missing "k" throws a JSONException, which is caught below and stops
						// the remaining attributes, while rows already added stay.
						if(f.get("k").toString().equals("PrecioDolar")) {
							 
							 //Aqui obtenemos la lista de dolares en json
							 
							 if(!SQLite.getLocalSetting("showPrices").equals("false") || session.isActive()) {
								 
								 
								try {
									// "v" holds a JSON array of dollar prices per level; the nivel
									// entry is shown only if it is positive after commas become
									// dots, e.g. "12,5" passes as 12.5 and displays as "$ 12,5".
									JSONArray attrs2 = new JSONArray(f.get("v").toString()); 
									if(attrs2.length() > nivel) {
										if(Double.parseDouble(attrs2.get(nivel).toString().replace(",", ".")) > 0) {
											itemMap = new HashMap<String, Object>();
											itemMap.put("name", "Precio de referencia");
											itemMap.put("val", "$ "+attrs2.get(nivel).toString());
											data.add(itemMap);
										}
									}
								} catch (Exception e) {
									// Any parse or index failure skips only the reference price,
									// leaving other attributes unaffected.
									Log.e("Err", e.getMessage());
								}
							 }
						}else {
							if(f.has("v")) {
								itemMap = new HashMap<String, Object>();
								itemMap.put("name", f.get("k").toString());
								itemMap.put("val", f.get("v").toString());
								
								// The map for these three keys is built but never added, so they
								// stay hidden.
								if(!f.get("k").toString().equals("Utilidad") && !f.get("k").toString().equals("Emp/Bulto") && !f.get("k").toString().equals("Referencia")) {
									data.add(itemMap);
								}
							}
						}
					
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
			try {
				
				// Lists columns precio2 to precio6 when positive, each shown IVA-inclusive using
				// the same net-price handling as above; this runs regardless of the showPrices
				// check.
				if(db.getSetting("mostrar_niveles").equals("1")) {
				
					for(int i=2;i<7;i++) {
						Double pn = pro.getAsDouble("precio"+i);
						if(pn > 0) {
							if(conIVA) {
								pn = pn / (1+(pro.getAsDouble("cod_iva")/100));
							}
							
							Double ivaPn = pn * (pro.getAsDouble("cod_iva")/100);
							
							itemMap = new HashMap<String, Object>();
							itemMap.put("name", "Precio "+i);
							itemMap.put("val", moneda+" "+df.format(pn+ivaPn));
							data.add(itemMap);
						}
					}
				}
			
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			
			Adapter_Producto adapter = new Adapter_Producto(data);
			list.setAdapter(adapter);
			
			
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, so a session started or ended elsewhere adds or removes the single
		// add action; the count check keeps it from being added twice.
		if(session.isActive()) {
			Log.i("Resume", "active "+actionBar.getActionCount());
			if(actionBar.getActionCount() == 0) {
				actionBar.addAction(btnAdd);
			}
		}else {
			if(actionBar.getActionCount() > 0) {
				actionBar.removeAction(btnAdd);
			}
		}
		
		this.smm.resumeList();
		super.onResume();
	}
 	
 	/**
 	 * Shows a modal error with one "Aceptar" button that just cancels the dialog.
 	 */
 	private void eDialog(String msg) {
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		
 		builder.setTitle("Error");
 		builder.setIcon(R.drawable.ic_error);
 		builder.setMessage(msg);
     	builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	
                	dialog.cancel();
                }
            });
     	builder.create();
     	builder.show();
 	}
 	
 	/**
 	 * Renders the name/value maps built in onCreate; getItem returns the position rather than the
 	 * map.
 	 */
 	private class Adapter_Producto extends BaseAdapter {
		
		private ArrayList<Map<String, Object>> data;
		
		public Adapter_Producto(ArrayList<Map<String, Object>> data) {
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			// Each call inflates a fresh view and ignores convertView.
			if(position==0) {
				
				convertView=inflater.inflate(R.layout.list_content_producto, null);
				
				ImageView imagen = (ImageView)convertView.findViewById(R.id.imagen);
				
				try {
					// The product code goes into the cod parameter as Base64 of its UTF-8 bytes, on
					// one line and URL-encoded, appended to imgUrl, which ends with "&cod=".
					String texto = URLEncoder.encode(Base64.encodeToString(pro.getAsString("codigo").getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
					
					Glide.with(Activity_Producto.this).load(imgUrl+texto).placeholder(R.drawable.nofotobig).skipMemoryCache(false).centerCrop().into(imagen);
					
					
				}catch(Exception e) {
					// Only reached if encoding throws, since Glide itself reports load failures by
					// keeping the placeholder.
					imagen.setImageDrawable(getResources().getDrawable(R.drawable.nofoto));
				}
				
				imagen.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The dialog is non-cancelable and is dismissed right after the load is
						// posted, so it closes before the image arrives.
						final ProgressDialog myPd_ring=ProgressDialog.show(Activity_Producto.this, "Cargando imágenes", "Por favor espere mientras se obtienen los datos del servidor...", true);
				    	myPd_ring.setCancelable(false);
				    	
				    	new Thread(new Runnable(){
				  			public void run(){
				  				
				  				
				  				new JSONParser();
							    
					    		try{
					    			
					    			// Glide is started through the main-thread handler because its
					    			// into() calls must run on the main thread.
					    			handler.post(new Runnable() {
										
										@Override
										public void run() {
											
											String texto = null;
											try {
												// Uses codigoPro, which is the same code the product
												// row was selected by, encoded the same way as the
												// header image.
												texto = URLEncoder.encode(Base64.encodeToString(codigoPro.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											
											Glide.with(Activity_Producto.this).load(imgUrl+texto).placeholder(R.drawable.nofotobig).centerCrop().into(new SimpleTarget<GlideDrawable>() {
												
												@Override
												public void onResourceReady(GlideDrawable resource,
														GlideAnimation<? super GlideDrawable> glideAnimation) {
													ZoomableImageView zIV = (ZoomableImageView) findViewById(R.id.imgPhoto);
													// The cast requires Glide to deliver a plain bitmap
													// drawable for this image.
													zIV.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
													// Making the view visible is what lets onBackPressed
													// close it.
													zIV.setVisibility(View.VISIBLE);
												}
											});
										}
									});
					    			
					    			
					                myPd_ring.dismiss();
					                
					    		}catch(Exception ex){
					    			ex.printStackTrace();
					    			myPd_ring.dismiss();
					    			
					    			handler.post(new Runnable() {
										
										@Override
										public void run() {
											eDialog("No se pudo obtener imágenes.");
										}
									});
					    		}
				  				
				  			}
				    	}).start();
						
					}					
				});
				
				TextView txtNombre = (TextView)convertView.findViewById(R.id.txtNombre);
				
				txtNombre.setText(Utils.latinDecodeString(pro.get("nombre").toString()));
				
				return convertView;
				
			}else { 
				
				// Every row except 0 shows "name" as title and "val" as subtitle; only the
				// IVA-inclusive price row carries a "color".
				Map<String, Object> itemMap = data.get(position);
				
				convertView = inflater.inflate(R.layout.list_simple_3, null);
				TextView title = (TextView)convertView.findViewById(R.id.title);
				title.setText(itemMap.get("name").toString());
				
				TextView subtitle = (TextView)convertView.findViewById(R.id.subtitle);
				subtitle.setText(itemMap.get("val").toString());
				
				if(itemMap.containsKey("color")) {
					subtitle.setTextColor(Color.parseColor((String)itemMap.get("color")));
				}
			}
			
			return convertView;	
			
		}
		
	}
// FIN Adapter_Producto -----------------------------------------------------------------------------------------
 	
	// BOTON AGREGAR CANTIDAD--------------------------------------------------------------------------------------------
	private class AddAction extends ActionBar.AbstractAction {
	    public AddAction() {
	        super(R.drawable.ic_action_plus);
	    }

	   
		@Override
	    public void performAction(View view) {
	    	// Hands the current code to AddPro, which performs the add; the action is only present
	    	// while a session is active.
	    	AddPro aPro = new AddPro(Activity_Producto.this, codigoPro);
	    	aPro.addPro();
	    	
	    }
		
	}
	
	// BOTON HOME-------------------------------------------------	
 	private class MainAction extends ActionBar.AbstractAction {
	    /**
	     * isBack is ignored; this action is only set on non-tablet screens and opens the sliding
	     * menu.
	     */
	    public MainAction(boolean isBack) {
	        super(R.drawable.ic_home);
	    }

	    @Override
	    public void performAction(android.view.View view) {
	    	Activity_Producto.this.getSlidingMenu().showBehind();
	    }
	}
 	
 	@Override
 	public void onBackPressed() {
    	
    	// Back first closes an open zoomed image; only when it is hidden does the activity finish
    	// normally.
    	if(findViewById(R.id.imgPhoto).getVisibility() == View.VISIBLE) {
    		findViewById(R.id.imgPhoto).setVisibility(View.GONE);
    	}else {
    		super.onBackPressed();
    	}
    }
 	
 /**
  * Returns the price unchanged, so both calls in onCreate leave the value as it was.
  */
 private double getNivelPatch(String codigo, double precio) {
		
		return precio;
	
	}
}
