/*
 * Draws product rows in one of three modes, chosen by the exact class of the host activity.
 * ActivityTab_Pedido lists lines of the open order (visits with isSync=-1), each with a delete
 * button. Activity_Pedido lists one visit's lines read-only. Any other host shows catalog products
 * with a client-level price and an add button. init reads the session, currency and settings once
 * per adapter, while getView runs per-row SQL through db.getQuery with values escaped by quote.
 * Images load through Glide from the configured host, and tapping a row's left area opens
 * Activity_Producto.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_ListProductos extends BaseAdapter {

	private Activity activity;
	private ArrayList<ContentValues> data;
	private LayoutInflater inflater = null;
	private SQLite db;
	private String moneda;
	private String imgUrl;
	private SessionCliente session;
	/**
	 * Taken once in init, so a session started or ended later is not seen until a new adapter is
	 * built.
	 */
	private boolean isActive = false;
	private boolean showImages = true;
	private boolean showDefPrecio = true;
	/**
	 * True only when the "noexistencia" setting is "1"; it lets products with no stock still get
	 * an add button.
	 */
	private boolean showExistencias0Add = true;
	/**
	 * When true, stored prices are treated as tax-inclusive and divided by (1 + iva/100) before
	 * display.
	 */
	private boolean conIVA = false;
	/**
	 * Passed to Glide's skipMemoryCache so images are fetched again instead of taken from memory.
	 */
	private boolean clearCache = false;
	private boolean isGrid = false;
    /**
     * Only takes effect when isGrid is also true; it picks the two-column grid layout.
     */
    private boolean isGridX2 = false;

	public Adapter_ListProductos(Activity activity, ArrayList<ContentValues> data) {
		init(activity, data);
	}

	public Adapter_ListProductos(Activity activity, ArrayList<ContentValues> data, boolean clearCache) {
		this.clearCache = clearCache;
		init(activity, data);
	}

	private void init(Activity activity, ArrayList<ContentValues> data) {
		this.activity = activity;
		this.data = data;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		session = new SessionCliente(this.activity);
		isActive = session.isActive();
		db = SQLite.getInstance(this.activity);
		moneda = db.getMainConfig("moneda");
		// Any value other than "false", including an empty one, leaves images and default prices
		// shown.
		showImages = !SQLite.getLocalSetting("showImages").equals("false");
		showDefPrecio = !SQLite.getLocalSetting("showPrices").equals("false");
		showExistencias0Add = db.getSetting("noexistencia").equals("1");
		// The grid layouts apply only inside Activity_Productos; every other host gets the plain
		// list row.
		isGrid = SQLite.getLocalSetting("typeViewGridPro").equals("true") && activity instanceof Activity_Productos;
        isGridX2 = SQLite.getLocalSetting("typeViewGridProX2").equals("true") && activity instanceof Activity_Productos;
		// Any "changepass" value other than "0" turns on tax-inclusive price handling.
		if (db.getSetting("changepass").toString().equals("0")) {
			conIVA = false;
		} else {
			conIVA = true;
		}
		// The base URL ends with "cod=", so getView only appends the encoded product code; grid
		// rows ask for width 150, list rows for 50.
		imgUrl = SQLite.getLocalSetting("clientHost") + "pic.php?rid=" + db.getSetting("rid") + "&w=" + (isGrid ? "150" : "50") + "&cod=";
	}

	/**
	 * Wraps the value in single quotes and escapes embedded quotes for direct use in SQL text;
	 * String.valueOf turns null into the text "null".
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final ContentValues it;
		// The layout is fixed per adapter because isGrid and isGridX2 never change after init, so
		// recycled views always match.
		if (vi == null)
			vi = inflater.inflate((isGrid ? (isGridX2 ? R.layout.list_producto_grid_x2 : R.layout.list_producto_grid) : R.layout.list_producto), null);
		it = data.get(position);
        TextView txtNombre = (TextView) vi.findViewById(R.id.txtNombre);
        TextView txtInfo = (TextView) vi.findViewById(R.id.txtInfo);
        TextView txtCodigo = (TextView) vi.findViewById(R.id.txtCodigo);
        TextView txtPrecio = (TextView) vi.findViewById(R.id.txtPrecio);
        TextView txtPrecio2 = (TextView) vi.findViewById(R.id.txtPrecio2);
        TextView txtDescrip = (TextView) vi.findViewById(R.id.txtDescrip);

		// Missing, empty or null cod_iva becomes "0" so every later (cod_iva / 100) + 1 has a
		// number; this changes the caller's row map in place.
		if (it.containsKey("cod_iva")) {
			if ("".equals(it.getAsString("cod_iva")) || it.get("cod_iva") == null) {
				it.remove("cod_iva");
				it.put("cod_iva", "0");
			}
		} else {
			it.put("cod_iva", "0");
		}
        String nombre = Utils.latinDecodeString(it.getAsString("nombre"));
        String info = "DISP.: " + it.getAsString("existencia");
		txtDescrip.setText("");
		// Catalog rows need the code to exist in productos before an add button is offered.
		boolean ifExists = db.getQuery("select codigo from productos where codigo=" + quote(it.getAsString("codigo")) + " limit 1").size() > 0;
		RelativeLayout layLeft = (RelativeLayout) vi.findViewById(R.id.layLeft);
		layLeft.setOnClickListener(selectView);
		if (isGrid) {
			vi.findViewById(R.id.linearLayout1).setOnClickListener(selectView);
		}

		// US symbols keep the output as e.g. "1,234.50" whatever the device locale.
		DecimalFormatSymbols sFormat = new DecimalFormatSymbols(Locale.US);
		String format = "#,##0.00";
		final DecimalFormat settingMoneda = new DecimalFormat(format, sFormat);

		// Exact class comparison, so a subclass of either order activity falls through to catalog
		// mode.
		if (activity.getClass().equals(ActivityTab_Pedido.class)) {
			// Takes the first matching row of the open order, so the line must exist or get(0)
			// fails.
			ContentValues itemp = db.getQuery("select cantidad,total,precio,iva from tblUpPedidos where visita in (select codigo from tblUpVisitas where isSync=-1) and codigo = " + quote(it.getAsString("codigo_pedido"))).get(0);
			ImageButton addBut = (ImageButton) vi.findViewById(R.id.btnAdd);
			addBut.setImageDrawable(activity.getResources().getDrawable(R.drawable.editdelete));
            txtNombre.setText(nombre);
            String precio = settingMoneda.format(itemp.getAsDouble("precio")), total = settingMoneda.format(itemp.getAsDouble("total"));
			txtInfo.setText(moneda + " " + precio + " x " + itemp.getAsString("cantidad"));
			txtCodigo.setText(it.getAsString("codigo"));
			txtPrecio.setText(moneda + " " + total);
			// Deletes the order line for the row at this position, clears the session visit's
			// ANTICIPO invoice rows, then has the host reload the list.
			addBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					db.execute("delete from tblUpPedidos where visita in (select codigo from tblUpVisitas where isSync=-1) and codigo = " + quote(data.get(position).getAsString("codigo_pedido")));
					db.execute("delete from tblUpCobranzaFacturas where visita=" + quote(session.getCodigo()) + " and factura = 'ANTICIPO'");
					((ActivityTab_Pedido) activity).loadList();
				}
			});
			// Adds tax to the line total: total 100 with iva 12 gives 100 × 1.12 = 112.00.
			txtPrecio2.setText("+IMP " + moneda + " " + settingMoneda.format(itemp.getAsDouble("total") * ((itemp.getAsDouble("iva") / 100) + 1)));
		} else if (activity.getClass().equals(Activity_Pedido.class)) {
			Log.e("query", "select cantidad,total from tblUpPedidos where visita ='" + it.getAsString("visita") + "' and codigo = '" + data.get(position).getAsString("codigo_pedido") + "'");
			ContentValues itemp = db.getQuery("select cantidad,total from tblUpPedidos where visita =" + quote(it.getAsString("visita")) + " and codigo = " + quote(it.getAsString("codigo_pedido"))).get(0);
			((LinearLayout) vi.findViewById(R.id.layVBut)).removeAllViews();
            txtNombre.setText(nombre);
			// The unit price is derived, e.g. total 250 for 4 units shows 62.50.
			txtInfo.setText("Cant.: " + itemp.getAsString("cantidad") + " | " + "Precio U.: " + moneda + " " + settingMoneda.format(itemp.getAsDouble("total") / itemp.getAsDouble("cantidad")));
			txtCodigo.setText(it.getAsString("codigo"));
            // In this mode cod_iva is the line's own stored iva (Activity_Pedido selects it under that name).
            String total = settingMoneda.format(itemp.getAsDouble("total")), totalIva = settingMoneda.format(itemp.getAsDouble("total") * ((it.getAsDouble("cod_iva") / 100) + 1));
			txtPrecio.setText(moneda + " " + total);
			txtPrecio2.setText("+IMP " + moneda + " " + totalIva);

			ContentValues rowAll = db.getQuery("select * from clientes where codigo in (select cliente from tblUpVisitas where codigo=" + quote(it.getAsString("visita")) + ")").get(0);
		} else {
			// Starts from the row's own price; the add-button branch may replace it with the
			// client's level price.
			Double precio = it.getAsDouble("precio");
			// The add button needs an active session, a product known in productos, and either
			// stock above zero or permission to add without stock.
			if ((isActive) && ifExists && (showExistencias0Add || it.getAsInteger("existencia") > 0)) {
				vi.findViewById(R.id.layVBut).setVisibility(View.VISIBLE);
				ImageButton addBut = (ImageButton) vi.findViewById(R.id.btnAdd);
				// read on click, after the code text has been set below
				final TextView codigo = txtCodigo;
				// The icon shows whether the product is already in the open order.
				if (db.getQuery("select cantidad,total from tblUpPedidos where visita in (select codigo from tblUpVisitas where isSync=-1) and producto = " + quote(it.getAsString("codigo")) + " limit 1").size() > 0) {
					addBut.setImageDrawable(activity.getResources().getDrawable(R.drawable.apply));
				} else {
					addBut.setImageDrawable(activity.getResources().getDrawable(R.drawable.edit_add));
				}
				addBut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the code from the text view at click time, which holds this row's
						// code once getView finishes.
						AddPro addPro = new AddPro(activity, codigo.getText().toString());
						addPro.addPro();
					}
				});

				// Products suggested for the current client get a blue background on the add
				// button.
				if (db.getQuery("select * from sugeridos where cliente =" + quote(session.getFieldCliente("codigo")) + " and producto = " + quote(it.getAsString("codigo")) + " limit 1").size() > 0) {
					addBut.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_selector_blue));
				} else {
					addBut.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_selector));
				}
				// Client level 0 or 1 leaves the level empty, while a level n > 1 passes "n".
				// db.getNivelPrecio turns that into the suffix of the price column read below.
				String nivelCliente = session.getFieldCliente("precio");
				int nivel = 0;
				String preciocliente = "";
				if (nivelCliente.length() > 0) {
					nivel = Integer.parseInt(nivelCliente);
				}
				if (nivel > 1) {
					preciocliente = String.valueOf(nivel);
				}
				String col = db.getNivelPrecio(preciocliente);
				ContentValues row = db.getQuery("select precio" + col + " as precio from productos where codigo=" + quote(it.getAsString("codigo")) + " limit 1").get(0);
				precio = row.getAsDouble("precio");
				// The session may override the level price; a result of zero falls back to the
				// row's own price.
				precio = session.getPrecioProducto(precio, it.getAsString("codigo"));
				if (precio == 0) {
					precio = it.getAsDouble("precio");
				}
				if (conIVA) {
					// Removes tax from a tax-inclusive price: 112 with iva 12 gives 112 / 1.12 =
					// 100.
					precio = (precio / ((it.getAsDouble("cod_iva") / 100) + 1));
				}

				txtPrecio.setText(moneda + " " + settingMoneda.format(precio));
			} else {
				vi.findViewById(R.id.layVBut).setVisibility(View.GONE);
				if (conIVA) {
					precio = (precio / ((it.getAsDouble("cod_iva") / 100) + 1));
				}
				// The price is left blank when prices are hidden or not positive.
				txtPrecio.setText((showDefPrecio && precio > 0) ? moneda + " " + settingMoneda.format(precio) : "");
			}
			// Tax is added back for the second line, so 100 with iva 12 shows "+IMP" 112.00.
			String precioIva = settingMoneda.format(precio * ((it.getAsDouble("cod_iva") / 100) + 1));
			txtPrecio2.setText("+IMP " + moneda + " " + precioIva);

            txtNombre.setText(nombre);
			// This local shadows the adapter's data list in this branch; it holds a JSON array of
			// {k, v} pairs.
			String data = it.containsKey("data") ? it.getAsString("data") : "";
			// A parse error is ignored, leaving info with only the stock text.
			if (data.length() > 1) {
				try {
					JSONArray itArr = new JSONArray(data);
					for (int i = 0; i < itArr.length(); i++) {
						JSONObject obj = itArr.getJSONObject(i);
						// The SAP code and pack size are appended for every client except the one
						// matched by this isClient check.
						if (!db.isClient("pebo.com")) {
							if (obj.get("k").toString().equals("COD:SAP")) {
								info += ", COD SAP: " + obj.get("v").toString();
							}
							if (obj.get("k").toString().equals("Emp/Bulto")) {
								info += ", Emp/Bulto: " + obj.get("v").toString();
							}
						}
						// "v" holds a JSON array of prices per level, indexed by level - 1. With a
						// resolved level of "2", entry 1 is shown if above zero, and a comma
						// decimal such as "3,5" is read as 3.5.
						if (obj.get("k").toString().equals("PrecioDolar") && (!SQLite.getLocalSetting("showPrices").equals("false") || session.isActive())) {
							try {
								JSONArray pexArr;
								String idPrecioExh = "1";
								if (session.isActive()) {
									idPrecioExh = session.getFieldCliente("precio");
								}
								idPrecioExh = db.getNivelPrecio(idPrecioExh);
								int idPre = Integer.parseInt(idPrecioExh) - 1;
								pexArr = new JSONArray(obj.get("v").toString());
								if (pexArr.length() > idPre) {
									if (Double.parseDouble(pexArr.get(idPre).toString().replace(",", ".")) > 0) {
										info += ", P.Ref.: $" + pexArr.get(idPre).toString();
									}
								}
							} catch (Exception ex) {
								Log.e("Err", ex.getMessage());
							}
						}
					}
				} catch (JSONException ignored) {
				}
			}
			txtInfo.setText(info);
			txtCodigo.setText(it.getAsString("codigo"));
		}

		if (showImages) {
			ImageView image = (ImageView) vi.findViewById(R.id.image);
			try {
				// The code is Base64-encoded without line breaks, then URL-encoded, so any
				// characters survive as the cod query value.
				String encoded = URLEncoder.encode(Base64.encodeToString(it.getAsString("codigo").getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
				Glide.with(activity).load(imgUrl + encoded)
						.crossFade()
						.skipMemoryCache(clearCache)
						.placeholder(isGrid ? R.drawable.nofotobig : R.drawable.nofoto)
						.into(image);
			} catch (Exception e) {
				// Any failure building or loading the URL leaves the small placeholder image.
				image.setImageDrawable(activity.getResources().getDrawable(R.drawable.nofoto));
				e.printStackTrace();
			}
		} else {
			((LinearLayout) vi.findViewById(R.id.linearLayout1)).removeAllViews();
		}

		if (vi == null) {
			vi = inflater.inflate(R.layout.list_producto, null);
		}
		return vi;
	}

	/**
	 * Finds txtCodigo next to the tapped view and opens Activity_Producto only when that code
	 * exists in productos.
	 */
	View.OnClickListener selectView = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			View p = (View) view.getParent();
			TextView codigo = ((TextView) (p.findViewById(R.id.txtCodigo)));
			ArrayList<ContentValues> productos = db.getQuery("select codigo from productos where codigo = " + quote(codigo.getText().toString()));
			if (productos.size() > 0) {
				Intent i = new Intent(activity, Activity_Producto.class);
				i.putExtra("codigoPro", codigo.getText().toString());
				activity.startActivity(i);
			}
		}
	};
}
