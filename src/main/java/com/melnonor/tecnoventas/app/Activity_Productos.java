/*
 * Shows the product catalogue as a list or a grid, filtered by category, by stock state, by a
 * typed or scanned search text and, during a client visit, by suggested products. Every trigger
 * (search box, search intent, filter dialogs, menu toggles, clear button, scanner broadcast) first
 * updates shared state such as query, catsChoiceCheck, sugeridos, fromScanBarcode or a SQLite
 * local setting, and then starts a new loadPro. loadPro builds a SQL WHERE clause from that state
 * on a background thread and runs the query. It then fills a fresh adapter on the UI thread and
 * switches which of list and grid is visible.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

public class Activity_Productos extends SlidingActivity {

	/**
	 * Atributos del activity y objetos usados en esta clase.
	 */
	private ActionBar actionBar;
	/**
	 * Both views come from the same layout; only one is visible at a time, chosen by the
	 * typeViewGridPro local setting.
	 */
	public ListView list;
	public GridView grid;
	/**
	 * catsChoice, catsChoiceCod, catsChoiceCheck and catsChoiceCheckR are parallel arrays indexed
	 * by the category's position in the onCreate query, so index i means the same category in all
	 * four; they have length zero when there are no categories.
	 */
	private String[] catsChoice;
	private boolean[] catsChoiceCheck;
	private boolean[] catsChoiceCheckR;
	private String[] catsChoiceCod;
	private SQLite db = SQLite.getInstance(this);
	/**
	 * Current search text from the search box, a search intent or a scan; loadPro applies no text
	 * filter in word mode when it is empty.
	 */
	private String query = "";
	private SlideMainMenu smm = new SlideMainMenu(this);
	private ListBuscar sBuscar;
	private boolean showExistencias0 = false;
	/**
	 * A single instance is kept so that loadPro's removeAction finds the same object it added
	 * earlier.
	 */
	private ClearAction clearAction = new ClearAction();
	private Menu optionsMenu;
	/**
	 * Checked row of the stock filter dialog; loadPro rewrites it to 0, 1 or 2 from the stored
	 * showExistencias value so the dialog reopens on the active filter.
	 */
	private int typeSelect = 0;
	/**
	 * The order matters: filterTypeSingle maps index 0, 1, 2 (and 3 during a visit) to specific
	 * showExistencias values.
	 */
	private String[] typeChoice = { "Todos", "Con existencia", "Sin existencia" };
	private boolean imgCache = false;
	/**
	 * Grid column widths in pixels: index 0 is 150dp and index 1 is 250dp; typeViewGridProX2 set
	 * to "true" picks index 1.
	 */
	private float[] px;
	/**
	 * Set only when the fourth stock filter option is chosen; during a visit it limits results to
	 * codes in the sugeridos table for the visited client.
	 */
	private boolean sugeridos = false;

	private boolean fromScanBarcode = false;

	/**
	 * Reacts only to broadcasts whose action equals the activity_intent_filter_action string; any
	 * exception thrown while handling a scan is dropped, so the screen stays as it was.
	 */
	private BroadcastReceiver myBroadcastReceiverZebra = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			intent.getExtras();
			if (action.equals(getResources().getString(R.string.activity_intent_filter_action))) { // received
																									// a
																									// scan
				try {
					displayScanResult(intent, "via Broadcast");
				} catch (Exception e) {

				}
			}
		}
	};

	/**
	 * Metodo que se ejecuta al iniciar este activity, inicializa todos los
	 * elementos usados aqui y lanza las a acciones
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);
		smm.start();
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		list = (ListView) findViewById(R.id.lista);
		grid = (GridView) findViewById(R.id.grid);
		actionBar.setTitle("Productos");
		// Converts dp to pixels for the current density; on a screen with density 2.0, 150dp gives
		// 300px and 250dp gives 500px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
		float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
		this.px = new float[] { px, px2 };
		// The home button opens the sliding menu only on non-tablet screens.
		if (!smm.isTabletScreen())
			actionBar.setHomeAction(new MainAction(false));
		actionBar.setDisplayHomeAsUpEnabled(true);
		showExistencias0 = db.getSetting("noexistencia").equals("1") ? true : false;
		// Each category with the number of products linked to it, sorted by name, gives labels
		// such as "Cables (12)".
		ArrayList<ContentValues> xcats = db.getQuery("select codigo,nombre,(select count(*) from productosCategorias where productosCategorias.categoria=categorias.codigo) as count from categorias order by nombre asc");
		// The category filter button is added only when categories exist; the empty arrays in the
		// other branch make the dialog and loadPro loops run zero times.
		if (xcats.size() > 0) {
			catsChoice = new String[xcats.size()];
			catsChoiceCod = new String[xcats.size()];
			catsChoiceCheck = new boolean[xcats.size()];
			catsChoiceCheckR = new boolean[xcats.size()];
			for (int i = 0; i < xcats.size(); i++) {
				catsChoice[i] = xcats.get(i).getAsString("nombre") + " (" + xcats.get(i).getAsString("count") + ")";
				catsChoiceCod[i] = xcats.get(i).getAsString("codigo");
			}
			actionBar.addAction(new FilterAction());
		} else {
			catsChoice = new String[0];
			catsChoiceCod = new String[0];
			catsChoiceCheck = new boolean[0];
			catsChoiceCheckR = new boolean[0];

		}
		// Stock filter, search and options buttons are always added, after the optional category
		// filter.
		actionBar.addAction(new FilterAction2());
		actionBar.addAction(new SearchAction());
		actionBar.addAction(new optionsAction());

		// Each change to the search box text replaces query and starts a new load, so results
		// follow the typing.
		sBuscar = new ListBuscar(this, new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				query = s.toString();
				new loadPro(Activity_Productos.this).execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(getResources().getString(R.string.activity_intent_filter_action));
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(myBroadcastReceiverZebra, filter);
		updateList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Ajusta la vista (lista o cuadricula) y vuelve a cargar los productos
	 */
	private void updateList() {
		// Visibility is switched before the load starts so the chosen view shows while data loads;
		// loadPro applies the same rule again when results arrive.
		smm.resumeList();
		loadPro loadPro = new loadPro(this);
		if (!SQLite.getLocalSetting("typeViewGridPro").equals("true")) {
			if (list.getVisibility() == View.GONE) {
				list.setVisibility(View.VISIBLE);
				grid.setVisibility(View.GONE);
			}
		} else {
			if (list.getVisibility() == View.VISIBLE) {
				list.setVisibility(View.GONE);
				grid.setVisibility(View.VISIBLE);
				// Picks px[1] (250dp) when the double-width grid setting is "true", otherwise
				// px[0] (150dp).
				grid.setColumnWidth((int) px[SQLite.getLocalSetting("typeViewGridProX2").equals("true") ? 1 : 0]);
			}
		}
		loadPro.execute();
	}

	/**
	 * Carga el menu de opciones de productos
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_productos, menu);
		optionsMenu = menu;
		// The item at position 7 of the inflated menu is shown only in grid mode, so reordering
		// the menu resource changes which item this affects.
		optionsMenu.getItem(7).setVisible(SQLite.getLocalSetting("typeViewGridPro").equals("true"));
		return true;
	}

	/**
	 * Controla las acciones cuando se hace click a elementos del menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Some items are matched by title string and others by id; each branch flips one local
		// setting and most reload the list.
		if (item.getTitle().equals(getResources().getString(R.string.search_hint))) {
			sBuscar.toogle();
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu_showImages))) {
			// Only "false" becomes "true" here, so any other stored value, including an unset one,
			// becomes "false"; the branches that test "true" flip the other way.
			if (SQLite.getLocalSetting("showImages").equals("false")) {
				SQLite.setLocalSetting("showImages", "true");
			} else {
				SQLite.setLocalSetting("showImages", "false");
			}
			new loadPro(this).execute();
		}
		// Search mode changes without a reload; it takes effect on the next load.
		if (item.getTitle().equals(getResources().getString(R.string.search_hint_intuitiva))) {
			if (!SQLite.getLocalSetting("intSearch").equals("true")) {
				SQLite.setLocalSetting("intSearch", "true");
			} else {
				SQLite.setLocalSetting("intSearch", "false");
			}
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu_showPrices))) {
			if (SQLite.getLocalSetting("showPrices").equals("false")) {
				SQLite.setLocalSetting("showPrices", "true");
			} else {
				SQLite.setLocalSetting("showPrices", "false");
			}
			new loadPro(this).execute();
		}
		if (item.getTitle().equals(getResources().getString(R.string.menu_showExistencias))) {
			if (!SQLite.getLocalSetting("showExistencias").equals("true")) {
				SQLite.setLocalSetting("showExistencias", "true");
			} else {
				SQLite.setLocalSetting("showExistencias", "false");
			}
			new loadPro(this).execute();
		}
		if (item.getItemId() == R.id.menu_limpiar_cache) {
			// The flag is passed into each new Adapter_ListProductos created by loadPro.
			imgCache = !imgCache;
			new loadPro(this).execute();
		}
		if (item.getItemId() == R.id.menu_tipo_vista) {
			if (SQLite.getLocalSetting("typeViewGridPro").equals("true")) {
				SQLite.setLocalSetting("typeViewGridPro", "false");
			} else {
				SQLite.setLocalSetting("typeViewGridPro", "true");
			}
			// Keeps the position 7 item in step with the new view type, as in onCreateOptionsMenu.
			optionsMenu.getItem(7).setVisible(SQLite.getLocalSetting("typeViewGridPro").equals("true"));
			new loadPro(this).execute();
		}
		if (item.getItemId() == R.id.tipo_vista_x2) {
			if (SQLite.getLocalSetting("typeViewGridProX2").equals("true")) {
				SQLite.setLocalSetting("typeViewGridProX2", "false");
			} else {
				SQLite.setLocalSetting("typeViewGridProX2", "true");
			}
			new loadPro(this).execute();
		}
		if (item.getItemId() == R.id.menu_show_all_products) {
			if (SQLite.getLocalSetting("showUnlimitedProducts").equals("true")) {
				SQLite.setLocalSetting("showUnlimitedProducts", "false");
			} else {
				SQLite.setLocalSetting("showUnlimitedProducts", "true");
			}
			new loadPro(this).execute();
		}
		return true;
	}

	/**
	 * Se ejecuta cundo se necesita detectar si se buscar un nuevo registro.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls return it instead of the launching one.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Metodo usado para ejecutar una accion pendiente segun las intenciones
	 * activas
	 */
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		// Only ACTION_SEARCH intents are handled; other actions are ignored.
		if (Intent.ACTION_SEARCH.equals(action)) {
			query = intent.getStringExtra(SearchManager.QUERY);
			new loadPro(this).execute();
		}
	}

	/**
	 * Controla la llamada onSearchRequested la cual carga el modo de busqueda
	 */
	@Override
	public boolean onSearchRequested() {
		sBuscar.toogle();
		return true;
	}

	/**
	 * Filtro de productos por categoria
	 */
	private void filterTypeCheck() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The click listener is empty because setMultiChoiceItems already writes each tick into
		// catsChoiceCheck.
		builder.setTitle("Categorias").setMultiChoiceItems(catsChoice, catsChoiceCheck, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {

			}
		}).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			// setMultiChoiceItems writes the user's ticks straight into catsChoiceCheck.
			// catsChoiceCheckR keeps the last accepted set: Accept copies the ticks there and
			// reloads, and Cancel, back or a tap outside copies them back.
			public void onClick(DialogInterface dialog, int id) {
				for (int i = 0; i < catsChoiceCheck.length; i++) {
					catsChoiceCheckR[i] = catsChoiceCheck[i];
				}
				new loadPro(Activity_Productos.this).execute();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				for (int i = 0; i < catsChoiceCheck.length; i++) {
					catsChoiceCheck[i] = catsChoiceCheckR[i];
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				for (int i = 0; i < catsChoiceCheck.length; i++) {
					catsChoiceCheck[i] = catsChoiceCheckR[i];
				}
			}
		});
		builder.create().show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Ejecutar pestaña de opciones
	 */
	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
		Configuration config = getResources().getConfiguration();
		// On screens larger than LARGE, the configuration briefly reports LARGE while the menu
		// opens and is then restored.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Filtro de productos con y sin existencia
	 */
	public void filterTypeSingle() {
		// During an active client visit a fourth choice is added, and typeChoice keeps four
		// entries afterwards.
		if (new SessionCliente(this).isActive()) {
			this.typeChoice = new String[] { "Todos", "Con existencia", "Sin existencia", "Vendido anteriormente" };
		}
		// setup the alert builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Filtrar").setSingleChoiceItems(typeChoice, typeSelect, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Index 0 stores "false" (no stock filter) and 1 stores "true" (stock above zero);
				// 2 and 3 store "none" (stock zero or below), and 3 also turns sugeridos on.
				typeSelect = id;
				sugeridos = false;
				if (typeSelect == 0) {
					SQLite.setLocalSetting("showExistencias", "false");
				} else if (typeSelect == 1) {
					SQLite.setLocalSetting("showExistencias", "true");
				} else if (typeSelect == 3) {
					SQLite.setLocalSetting("showExistencias", "none");
					sugeridos = true;
				} else {
					SQLite.setLocalSetting("showExistencias", "none");
				}
				new loadPro(Activity_Productos.this).execute();
				// Closes the dialog as soon as a choice is picked; no confirm button is needed.
				dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs one catalogue query from the activity's current state; all result handling is posted to
	 * the UI thread from doInBackground, so onPostExecute has nothing to do.
	 */
	private class loadPro extends AsyncTask<Void, Void, Void> {
		private Activity_Productos clase;
		private Adapter_ListProductos adapter;
		private ArrayList<ContentValues> itemList;

		public loadPro(Activity_Productos clase) {
			this.clase = clase;
			// While loading, the list's empty view is the loading indicator; it is replaced by
			// empty_list_view once results arrive.
			list.setEmptyView(findViewById(R.id.loading_list_view));
			Log.i("Productos", "Iniciando list load pro");
		}

		@Override
		protected void onPreExecute() {
			// The progress bar shown here is hidden only in the UI branch that fills the adapter.
			clase.actionBar.setProgressBarVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			itemList = new ArrayList<ContentValues>();
			Log.i("Productos", "Iniciando list background");
			String wcats = "";
			// Ticked categories are OR-ed together; with codes A and B ticked this yields " where
			// ( p.codigo in (...categoria='A') or p.codigo in (...categoria='B')".
			for (int i = 0; i < catsChoiceCheck.length; i++) {
				if (catsChoiceCheck[i]) {
					wcats = wcats + (!wcats.equals("") ? " or " : " where (") + " p.codigo in (select producto from productosCategorias where categoria='" + catsChoiceCod[i] + "')";
				}
			}
			// Closes the category group and always adds the non-empty name rule, so where is never
			// empty after this line and each later clause is joined with " and ".
			String where = wcats + (!wcats.equals("") ? ") and p.nombre!=''" : " where p.nombre!=''");
			// Intuitive mode matches the whole query as a prefix of code, name or description, or
			// anywhere in data; word mode splits on spaces and requires every word somewhere in
			// one of those columns, so "cable usb" gives two AND-ed groups.
			if (SQLite.getLocalSetting("intSearch").equals("true")) {
				// las comillas simples se escapan para no romper la consulta
				String sq = query.replace("'", "''");
				where = where + (where.equals("") ? " where " : " and ") + " (p.codigo like '" + sq + "%' or p.nombre  like '" + sq + "%' or p.descripcion like '" + sq + "%' or p.data like '%" + sq + "%')";
			} else {
				if (!query.equals("")) {
					String[] queryCon = query.replace("'", "''").split(" ");
					for (String sq : queryCon) {
						where = where + (where.equals("") ? " where " : " and ") + " (p.codigo like '" + "%" + sq + "%" + "' or p.nombre  like '" + "%" + sq + "%" + "' or p.descripcion like '" + "%" + sq + "%" + "' or p.data like '" + "%" + sq + "%" + "')";
					}
				}
			}
			// Reset here and set to 1 or 2 below when a stock condition is applied, keeping the
			// dialog selection in step with the query.
			typeSelect = 0;
			SessionCliente cli = new SessionCliente(Activity_Productos.this);
			if (cli.isActive()) {
				// During a visit the stored stock filter is honoured only when the noexistencia
				// setting is "1"; otherwise only products with stock above zero are listed.
				if (db.getSetting("noexistencia").equals("1")) {
					if (SQLite.getLocalSetting("showExistencias").equals("true")) {
						where = where + (where.equals("") ? " where " : " and ") + " (cast(p.existencia as integer)"
								+ (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync!=1)" : "") + ")>0";
						typeSelect = 1;
					} else if (SQLite.getLocalSetting("showExistencias").equals("none")) {
						where = where + (where.equals("") ? " where " : " and ") + " (cast(p.existencia as integer)"
								+ (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync!=1)" : "") + ")<=0";
						typeSelect = 2;
					}
				} else {
					where = where + (where.equals("") ? " where " : " and ") + " (cast(p.existencia as integer)"
							+ (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync!=1)" : "") + ")>0";
					typeSelect = 1;
				}
				// The suggested products condition applies only during a visit and only after the
				// fourth option was picked.
				if (sugeridos) {
					where = where + (where.equals("") ? " where " : " and ") + " codigo in (select producto from sugeridos where cliente = '" + cli.getFieldCliente("codigo") + "')";
				}
			} else {
				if (SQLite.getLocalSetting("showExistencias").equals("true")) {
					where = where + (where.equals("") ? " where " : " and ") + " (cast(p.existencia as integer)"
							+ (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync!=1)" : "") + ")>0";
					typeSelect = 1;
				} else if (SQLite.getLocalSetting("showExistencias").equals("none")) {
					where = where + (where.equals("") ? " where " : " and ") + " (cast(p.existencia as integer)"
							+ (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync!=1)" : "") + ")<=0";
					typeSelect = 2;
				}
			}
			// When the formatos table has any rows, only products with a price above zero are
			// listed.
			if (db.getQuery("select * from formatos").size() > 0) {
				where = where + (where.equals("") ? " where " : " and ") + " precio > 0 ";
			}
			clase.db.open();
			String limit = "";
			// Results are capped at 500 rows unless showUnlimitedProducts is "true".
			if (!SQLite.getLocalSetting("showUnlimitedProducts").equals("true")) {
				limit = " limit 500";
			}
			// The price column name is p.precio followed by the text getNivelPrecio returns, and
			// it is aliased to precio for the adapter; stock uses the same available-stock
			// expression as the filters.
			itemList = clase.db.getQuery("select p.codigo,p.nombre,data,(cast(p.existencia as integer)" + (db.getSetting("autoSync").equals("false") ? "-(select ifnull(sum(cast(cantidad as integer)),0) from tblUpPedidos where tblUpPedidos.producto=p.codigo and isSync!=1)" : "") + ") as existencia,p.unidad,p.precio" + db.getNivelPrecio("") + " as precio,p.cod_iva from productos p" + where + " order by nombre" + limit);
			// View and action bar changes must run on the UI thread, so they are posted from here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The clear button is removed before it is added so it appears at most once,
					// and it shows only while a query is active.
					if (query.length() > 0) {
						actionBar.removeAction(clearAction);
						actionBar.addAction(clearAction);
					} else {
						actionBar.removeAction(clearAction);
					}
					// During a visit, a scan that matches exactly one product adds it directly,
					// clears the query and reloads the full list. The scan flag is reset first so
					// the reload cannot add the product a second time. Zero or several matches, or
					// any match without a visit, are listed with the scanned code as the query, and
					// the flag ends with this load too.
					if (itemList.size() == 1 && fromScanBarcode && cli.isActive()) {
						new AddPro(Activity_Productos.this, itemList.get(0).getAsString("codigo")).addPro();
						query = "";
						fromScanBarcode = false;
						new loadPro(Activity_Productos.this).execute();
					} else {
						fromScanBarcode = false;
						((TextView) clase.findViewById(R.id.txtresult)).setText("Se encontraron " + (itemList.size() == 500 ? " mas de " : "") + itemList.size() + " registros" + (clase.query.length() > 0 ? " de \"" + clase.query + "\"" : ""));
						adapter = new Adapter_ListProductos(clase, itemList, imgCache);
						if (SQLite.getLocalSetting("typeViewGridPro").equals("true")) { // grid
							// The grid gets the adapter and the grid empty view, and its column
							// width is reapplied in case the double-width setting changed.
							clase.grid.setAdapter(adapter);
							grid.setEmptyView(findViewById(R.id.empty_list_view));
							if (list.getVisibility() == View.VISIBLE) {
								list.setVisibility(View.GONE);
								grid.setVisibility(View.VISIBLE);
							}
							grid.setColumnWidth((int) px[SQLite.getLocalSetting("typeViewGridProX2").equals("true") ? 1 : 0]);
						} else { // list
							clase.list.setAdapter(adapter);
							list.setEmptyView(findViewById(R.id.empty_list_view));
							if (list.getVisibility() == View.GONE) {
								list.setVisibility(View.VISIBLE);
								grid.setVisibility(View.GONE);
							}
						}
						// In the scan-add branch this line is skipped; the chained load started
						// there hides the bar when it finishes.
						clase.actionBar.setProgressBarVisibility(View.GONE);
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Clase heredar de "MainAction" encargada de llamar el menu principal (slice menu)
	 */
	private class MainAction extends ActionBar.AbstractAction {
		/**
		 * isBack selects the back icon instead of the home icon; this screen passes false.
		 */
		public MainAction(boolean isBack) {
			super(isBack ? R.drawable.ic_action_back : R.drawable.ic_home);
		}

		@Override
		public void performAction(View view) {
			// Reveals the sliding main menu behind the content.
			getSlidingMenu().showBehind();
		}
	}

	/**
	 * Clase heredar de "SearchAction" encargada cargar la vista de boton de
	 * busqueda
	 */
	private class SearchAction extends ActionBar.AbstractAction {
		public SearchAction() {
			super(R.drawable.ic_action_search);
		}

		@Override
		public void performAction(View view) {
			// Does the same as the device search key: shows or hides the search box.
			onSearchRequested();
		}
	}

	/**
	 * Clase heredar de "FilterAction" encargada cargar el boton de filtrar
	 */
	private class FilterAction extends ActionBar.AbstractAction {
		public FilterAction() {
			super(R.drawable.ic_filter);
		}

		@Override
		public void performAction(View view) {
			// Opens the category multi-choice dialog.
			filterTypeCheck();
		}
	}

	/**
	 * Clase heredar de optionsAction encargada cargar el boton del menu
	 */
	private class optionsAction extends ActionBar.AbstractAction {
		public optionsAction() {
			super(R.drawable.ic_menu_white);
		}

		@Override
		public void performAction(View view) {
			// Goes through the overridden openOptionsMenu, which adjusts the layout size on very
			// large screens.
			openOptionsMenu();
		}
	}

	/**
	 * Clase heredar de FilterAction2 encargada cargar la vista de boton de
	 * filtrar
	 */
	private class FilterAction2 extends ActionBar.AbstractAction {
		public FilterAction2() {
			super(R.drawable.ic_filter2);
		}

		@Override
		public void performAction(View view) {
			// Opens the single-choice stock filter dialog.
			filterTypeSingle();
		}
	}

	/**
	 * Clase heredar de ClearAction encargada de cargar la vista de boton de
	 * borrar la busqueda.
	 */
	private class ClearAction extends ActionBar.AbstractAction {
		public ClearAction() {
			super(R.drawable.ic_action_back);
		}

		@Override
		public void performAction(View view) {
			// Clearing the query reloads the list with only the category and stock filters; the
			// new load also removes this button.
			query = "";
			new loadPro(Activity_Productos.this).execute();
		}
	}

	// Libera el receptor de lecturas del escaner
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(myBroadcastReceiverZebra);
	}

	private void displayScanResult(Intent initiatingIntent, String howDataReceived) {
		initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_source));
		// The data extra holds the scanned code, which becomes the search text.
		String decodedData = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));
		initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type));
		// The scanned data becomes the search text, and the flag lets the next load add the
		// product directly when it is the only match and a visit is open.
		query = decodedData;
		fromScanBarcode = true;
		new loadPro(Activity_Productos.this).execute();
	}
}
