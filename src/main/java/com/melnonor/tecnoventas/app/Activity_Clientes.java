/*
 * Lists clients from the local SQLite store and lets the user filter, search, add and act on a
 * single client. The fields query and typeSelect are shared state: any dialog or action that
 * changes them starts a new loadCli task, which rebuilds the SQL filter from both, runs one select
 * in the background and then sets the list adapter. Tapping a row stores that row's code in
 * codigoCli, and every per-client dialog (email, SMS phone, info, price list or catalog, visit
 * schedule, last order, route and map) reads it afterwards, so those dialogs depend on a row
 * having been tapped first. The email, SMS phone, price list and catalog requests insert rows
 * marked isSync 0 into tables whose names start with tblUp, with the current time in epoch seconds
 * as their codigo.
 */
package com.melnonor.tecnoventas.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Clientes extends SlidingActivity {

	private ListView list;
	private ActionBar actionBar;
	private SQLite db;
	/**
	 * Current search text. Empty means no text filter; otherwise loadList splits it on single
	 * spaces and requires every token to match.
	 */
	private String query = "";
	/**
	 * The position in this array is the value of typeSelect and the case number in loadList's
	 * switch. The last three labels say 60 days, but cases 3 and 4 compare against date('now','-2
	 * month').
	 */
	private String[] typeChoice = new String[] { "Todos", "Por cobrar", "Sin deudas", "Visitados menos de 60 d\u00edas", "Visitados mas de 60 d\u00edas", "Inactivos" };
	/**
	 * Index into typeChoice; 0 lists every client with a name and code, whatever its status.
	 */
	private int typeSelect = 0;
	private SlideMainMenu smm = new SlideMainMenu(this);
	/**
	 * Search bar whose text watcher feeds query; onSearchRequested shows or hides it.
	 */
	private ListBuscar sBuscar;
	/**
	 * Kept as a single instance so that removeAction in onPostExecute finds the same object it
	 * added earlier.
	 */
	private ClearAction clearAction = new ClearAction();
	private SessionCliente session;
	/**
	 * Code of the last tapped row, read from its txtCodigo view; it stays set until the next tap.
	 */
	private String codigoCli;
	/**
	 * Inflated visit-schedule layout, kept in a field so the positive button of the progVisita
	 * dialog can read its controls.
	 */
	private View pvView;

	/**
	 * Builds the action bar, wires the row menu and the search watcher, then starts the first load
	 * with an empty query and filter 0.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);
		db = SQLite.getInstance(this);

		smm.start();
		session = new SessionCliente(this);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		list = (ListView) findViewById(R.id.lista);
		actionBar.setTitle("Clientes (" + typeChoice[typeSelect] + ")");

		// The home action opens the sliding menu; it is added only when smm.isTabletScreen()
		// returns false.
		if (!smm.isTabletScreen())
			actionBar.setHomeAction(new MainAction(false));

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.addAction(new FilterAction());
		actionBar.addAction(new SearchAction());
		// The add button appears only when the agrega_clientes setting is exactly "1"; getSetting
		// must not return null here, because equals is called on its result.
		if (db.getSetting("agrega_clientes").equals("1"))
			actionBar.addAction(new AddAction());

		// Each tap builds a fresh menu of title and icon maps for that client. Entries are added
		// conditionally, so their positions change from client to client, and the click handler
		// below identifies them by title rather than by index.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				TextView name = (TextView) view.findViewById(R.id.txtNombre);
				TextView codigo = (TextView) view.findViewById(R.id.txtCodigo);
				// Set before the menu is built, so every branch of the handler below and every
				// dialog it opens works on this client.
				codigoCli = codigo.getText().toString();

				final ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();

				// The entry takes its title from R.string.iniciar_visita, while the handler
				// compares against the literal "Iniciar visita"; the visit starts only if the
				// resource holds exactly that text.
				if (!session.isActive()) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("title", getString(R.string.iniciar_visita));
					item.put("icon", R.drawable.ic_init);
					actions.add(item);
				}

				// The entries from here to "Programar visitas" are added for every client.
				HashMap<String, Object> item1 = new HashMap<String, Object>();
				item1.put("title", "Cuentas por cobrar");
				item1.put("icon", R.drawable.ic_money);
				actions.add(item1);

				HashMap<String, Object> item5 = new HashMap<String, Object>();
				item5.put("title", "Dep\u00f3sitos de pago");
				item5.put("icon", R.drawable.ic_menu_dep);
				actions.add(item5);

				HashMap<String, Object> item2 = new HashMap<String, Object>();
				item2.put("title", "Informaci\u00f3n general");
				item2.put("icon", R.drawable.documentinfo);
				actions.add(item2);

				HashMap<String, Object> item6 = new HashMap<String, Object>();
				item6.put("title", "Enviar lista de precios");
				item6.put("icon", R.drawable.ic_menu_listmoney);
				actions.add(item6);

				HashMap<String, Object> item7 = new HashMap<String, Object>();
				item7.put("title", "Enviar cat\u00e1logo");
				item7.put("icon", R.drawable.ic_catalog);
				actions.add(item7);

				HashMap<String, Object> item4 = new HashMap<String, Object>();
				item4.put("title", "Programar visitas");
				item4.put("icon", R.drawable.ic_ringer);
				actions.add(item4);

				// Printing counts as configured when any config row has both printer and
				// forfactura non-empty.
				boolean canPrint = db.getQuery("select printer, forfactura from config where printer!='' and forfactura!='' limit 1").size() > 0;
				// The last-order entry also needs at least one tblUpVisitas row for this client
				// whose pedido, cast to a double, is above zero.
				if (canPrint && db.getQuery("select inicio from tblUpVisitas where cast(pedido as double) > 0 and cliente='" + escapeSql(codigoCli) + "'").size() > 0) {
					HashMap<String, Object> item3 = new HashMap<String, Object>();
					item3.put("title", "\u00daltimo pedido emitido");
					item3.put("icon", R.drawable.ic_infolist);
					actions.add(item3);
				}
				
				// Both edit entries are added for every client, after the optional last-order
				// entry.
				HashMap<String, Object> item8 = new HashMap<String, Object>();
				item8.put("title", "Editar correo");
				item8.put("icon", R.drawable.ic_create_mail);
				actions.add(item8);

				HashMap<String, Object> item9 = new HashMap<String, Object>();
				item9.put("title", "Editar tel\u00e9fono para notificar");
				item9.put("icon", R.drawable.ic_number_sms);
				actions.add(item9);

				// Route and map entries appear only when the client has a non-empty coords value;
				// their handlers run the same query again and take its first row.
				if (db.getQuery("select coords from clientes where codigo='" + escapeSql(codigoCli) + "' and coords!=''").size() > 0) {
					HashMap<String, Object> item10 = new HashMap<String, Object>();
					item10.put("title", "Ruta, \u00bfComo llegar?");
					item10.put("icon", R.drawable.route48);
					actions.add(item10);
					
					HashMap<String, Object> item11 = new HashMap<String, Object>();
					item11.put("title", "Ubicaci\u00f3n en mapa");
					item11.put("icon", R.drawable.maps);
					actions.add(item11);
				}

				Adapter_ListSimple adapter = new Adapter_ListSimple(Activity_Clientes.this, actions);
				// The dialog title is the name shown in the tapped row, not a value read from the
				// database.
				AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_Clientes.this).setTitle(name.getText().toString()).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						HashMap<?, ?> data = actions.get(item);

						// Every branch compares the tapped entry's title with a literal, so each
						// title here must match the text used when the entry was built.
						if (data.get("title").toString().equals("Iniciar visita")) {
							session.startSession(codigoCli);
							Log.i("Session", "Iniciar visita");
						}

						// A limit of 1 shows only the most recent order and gives the dialog the
						// singular title.
						if (data.get("title").toString().equals("\u00daltimo pedido emitido"))
							viewPeds(1);
						
						if (data.get("title").toString().equals("Pedidos emitidos"))
							viewPeds(5);
							
						if (data.get("title").toString().equals("Editar correo"))
							editarCorreo();
						
						if (data.get("title").toString().equals("Editar tel\u00e9fono para notificar"))
							editarTelefonoSMS();
						
						if (data.get("title").toString().equals("Informaci\u00f3n general"))
							viewInfo();
						
						if (data.get("title").toString().equals("Dep\u00f3sitos de pago")){
			        		// Deposits and receivables each open a separate screen and pass the
			        		// client code as the extra "cli".
			        		Intent intent = new Intent(Activity_Clientes.this, Activity_DepositosCli.class);
			        		intent.putExtra("cli", codigoCli);
			        		startActivity(intent);	        		
			        	}
						
						// false asks for the price list and true for the catalog; both go through
						// the same send dialog.
						if (data.get("title").toString().equals("Enviar lista de precios"))
							sendListaPrecios(false);
						
						if (data.get("title").toString().equals("Enviar cat\u00e1logo"))
							sendListaPrecios(true);
						
						if (data.get("title").toString().equals("Cuentas por cobrar")){
			        		Intent intent = new Intent(Activity_Clientes.this, Activity_Facturas.class);
			        		intent.putExtra("cli", codigoCli);
			        		startActivity(intent);	        		
			        	}
						
						if (data.get("title").toString().equals("Programar visitas"))
							progVisita();

						// The stored coords string goes unchanged into the daddr parameter of a
						// maps web URL; if no activity can open it, the exception is only printed.
						if (data.get("title").toString().equals("Ruta, \u00bfComo llegar?")){				 
							ArrayList<ContentValues> result = db.getQuery("select coords from clientes where codigo='" + escapeSql(codigoCli) + "' and coords!=''");
							ContentValues location = result.get(0);				
						
							String coordenadas = location.getAsString("coords");		
							try {				
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + coordenadas));
								startActivity(intent);
							} catch (Exception e) {
								System.out.println(e);
							}						
						}
						
						// Same lookup as the route entry, but the coords are opened as a geo: URI.
						if (data.get("title").toString().equals("Ubicaci\u00f3n en mapa")){				 
							ArrayList<ContentValues> result = db.getQuery("select coords from clientes where codigo='" + escapeSql(codigoCli) + "' and coords!=''");
							ContentValues location = result.get(0);				
						
							String coordenadas = location.getAsString("coords");		
							try {				
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + coordenadas));
								startActivity(intent);
							} catch (Exception e) {
								System.out.println(e);
							}						
						}
						
						// Runs after whichever branch matched, so the menu always closes once an
						// entry has been handled.
						dialog.cancel();
					}
				}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				dialog.create().show();
			}
		});

		// Every text change replaces query and starts a new loadCli, so the list refreshes as the
		// user types.
		sBuscar = new ListBuscar(this, new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				query = s.toString();
				new loadCli(Activity_Clientes.this).execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// First load, with an empty query and typeSelect 0.
		new loadCli(this).execute();
	}

	/**
	 * smm.resumeList() is called before the platform onResume.
	 */
	protected void onResume() {
		smm.resumeList();
		super.onResume();
	}

	/**
	 * setIntent stores the new intent so that later getIntent calls return it, and not the intent
	 * the activity was created with.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Only ACTION_SEARCH is handled: the SearchManager.QUERY extra replaces query and the current
	 * filter type is kept.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			new loadCli(this).execute();
		}
	}

	/**
	 * The search key shows or hides the in-screen search bar; returning true means the system
	 * search is not started.
	 */
	public boolean onSearchRequested() {
		sBuscar.toogle();
		return true;
	}

	/**
	 * Checks run in this order: name and id present, no existing client with the derived code,
	 * then an id of at least 4 characters. Each failure shows an alert and saves nothing.
	 */
	public void showAddClient() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.add_client, null);
		builder.setTitle("Agregar cliente").setView(dialogView).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EditText _nombre = (EditText) dialogView.findViewById(R.id.txtNombre);
				EditText _rif = (EditText) dialogView.findViewById(R.id.txtRif);
				// _rif.length() is the length of the field's text, so an id made only of spaces
				// passes this check and is reduced to nothing on the next line.
				if (_nombre.getText().length() == 0 || _rif.length() == 0) {
					AlertDialog.Builder rl = new AlertDialog.Builder(Activity_Clientes.this).setTitle("Error al guardar").setMessage("Debe indicar al menos el nombre y su identificaci\u00f3n.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert);
					rl.show();
				} else {
					// Separators are stripped from the id, but dashes are kept; "J-12.345.678 9"
					// becomes "J-123456789".
					String rif = _rif.getText().toString().replace(" ", "").replace(".", "").replace(",", "").replace("_", "").replace("/", "").replace("#", "").trim();
					
					// The client code is the id without dashes, so "J-123456789" gives
					// "J123456789". The duplicate check uses this code, so "J-123" and "J123"
					// count as the same client.
					String codigo = rif.replace("-", ""); 
					// apostrophes are doubled so they stay inside the SQL literal
					ArrayList<ContentValues> rs = db.getQuery("select * from clientes where codigo='" + codigo.replace("'", "''") + "'");
					if (rs.size() > 0) {
						AlertDialog.Builder rl = new AlertDialog.Builder(Activity_Clientes.this).setTitle("Error al guardar").setMessage("Ya existe un cliente con el mismo identificador.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert);
						rl.show();
					} else {
						
						// The length is measured on the id with its dashes: "A-12" has 4
						// characters and passes, even though its code "A12" has only 3.
						if (rif.length() < 4) {
							AlertDialog.Builder rl = new AlertDialog.Builder(Activity_Clientes.this).setTitle("Error al guardar").setMessage("El identificador debe contener como m\u00ednimo 4 caracteres.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setIcon(android.R.drawable.ic_dialog_alert);
							rl.show();
						} else {
							// A new client starts with an empty JSON array in data, 0 credit days,
							// price 1 and 0% discount, and the seller code from the main config;
							// descripcion repeats the name.
							ContentValues values = new ContentValues();
							values.put("codigo", codigo);
							values.put("nombre", _nombre.getText().toString());
							values.put("rif", rif);
							values.put("descripcion", _nombre.getText().toString());
							values.put("direccion", ((EditText) dialogView.findViewById(R.id.txtDir)).getText().toString());
							values.put("telefono", ((EditText) dialogView.findViewById(R.id.txtTel)).getText().toString());
							values.put("email", ((EditText) dialogView.findViewById(R.id.txtEmail)).getText().toString());
							values.put("vendedor", db.getMainConfig("vendedor"));
							values.put("data", "[]");
							values.put("credito", "0");
							values.put("precio", "1");
							values.put("porc_descuento", "0");						
							db.insert("clientes", values);
							
							// The same values are written to tblUpClientes as well as to clientes.
							db.insert("tblUpClientes", values);
							// Searching for the new name with filter 0 shows the new client,
							// because filter 0 adds no status condition.
							query = _nombre.getText().toString();		
							typeSelect = 0;
							actionBar.setTitle("Clientes (" + typeChoice[typeSelect] + ")");
							new loadCli(Activity_Clientes.this).execute();
						}
					}

				}
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			// Cancel does nothing more; the button press itself closes the dialog.
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}

	/**
	 * Picking a type clears the search text and reloads at once, so the new filter applies to
	 * every client.
	 */
	public void filterTypeSingle() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_Clientes.this).setTitle("Filtrar").setSingleChoiceItems(typeChoice, typeSelect, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				typeSelect = item;
				actionBar.setTitle("Clientes (" + typeChoice[typeSelect] + ")");
				query = "";
				new loadCli(Activity_Clientes.this).execute();
				dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialog.create().show();
	}

	/**
	 * Runs loadList off the UI thread and updates the views in onPostExecute. While it runs, the
	 * list's empty view is the loading indicator.
	 */
	private class loadCli extends AsyncTask<Void, Void, Void> {
		private Adapter_ListClientes adapter;
		/**
		 * list holds the rows handed to the adapter and result holds the raw query rows; they have
		 * the same contents. This list shadows the activity's ListView field of the same name.
		 */
		private ArrayList<ContentValues> list, result;
		private Activity_Clientes clase;

		public loadCli(Activity_Clientes clase) {
			this.clase = clase;
			// Activity_Clientes.this.list is the ListView, because inside this class the bare name
			// list refers to the task's own field.
			Activity_Clientes.this.list.setEmptyView(findViewById(R.id.loading_list_view));
		}

		protected void onPreExecute() {
			clase.actionBar.setProgressBarVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			loadList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Example: 3 rows with query "ana" gives Se encontraron 3 registros de "ana"; with an
			// empty query the quoted part is left out.
			TextView txtresult = (TextView) findViewById(R.id.txtresult);
			txtresult.setText("Se encontraron " + this.result.size() + " registros" + (clase.query.length() > 0 ? " de \"" + clase.query + "\"" : ""));
			adapter = new Adapter_ListClientes(clase, list);
			clase.list.setAdapter(this.adapter);
			clase.actionBar.setProgressBarVisibility(View.GONE);
			// Removing before adding means the clear button is never listed twice, however many
			// loads finish while a query is set.
			if (Activity_Clientes.this.query.length() > 0) {
				actionBar.removeAction(clearAction);
				actionBar.addAction(clearAction);
			} else {
				actionBar.removeAction(clearAction);
			}
			// Once a load has completed, an empty list shows the empty message instead of the
			// loading indicator.
			Activity_Clientes.this.list.setEmptyView(findViewById(R.id.empty_list_view));
		}

		/**
		 * Builds the WHERE clause from query and typeSelect, then runs one select over clientes.
		 */
		public void loadList() {
			list = new ArrayList<ContentValues>();
			String filtro = "";
			if (!clase.query.equals("")) {
				// split(" ") keeps empty tokens between repeated spaces: "ana  lo" gives "ana", ""
				// and "lo", and the empty token becomes like '%%', which matches any non-null
				// value.
				String[] tokens = clase.query.split(" ");
				for (String token : tokens) {
					// apostrophes are doubled so they stay inside the SQL literal
					String safeToken = token.replace("'", "''");
					// example: query "ana lo" with filter 1 gives " where (…'%ana%'…) and
					// (…'%lo%'…) and status=1 and codigo in (select cliente from facturas where
					// debe>0) and nombre!='' and codigo!=''"
					filtro += (!filtro.equals("") ? " and " : " where ") + " (codigo like '%" + safeToken + "%' or nombre  like '%" + safeToken + "%' or descripcion like '%" + safeToken + "%')";
				}
			}

			// cases 1 to 4 add status=1, with or without search text; case 5 selects status=0;
			// case 0 adds no filter
			switch (typeSelect) {
			case 1: // Por cobrar
				// A client counts as owing when any facturas row for it has debe greater than
				// zero.
				filtro += (!filtro.equals("") ? " and" : " where") + " status=1 and codigo in (select cliente from facturas where debe>0)";
				break;
			case 2: // Sin deuda
				filtro += (!filtro.equals("") ? " and" : " where") + " status=1 and codigo not in (select cliente from facturas where debe>0)";
				break;
			case 3: // Visitados menos de 2 meses
				// visitas.inicio is read as Unix epoch seconds and compared by calendar date with
				// a two-month window.
				filtro += (!filtro.equals("") ? " and" : " where") + " status=1 and codigo in (select cliente from visitas where date(inicio,'unixepoch') >= date('now','-2 month'))";
				break;
			case 4: // Visitados mas de 2 meses
				filtro += (!filtro.equals("") ? " and" : " where") + " status=1 and codigo not in (select cliente from visitas where date(inicio,'unixepoch') >= date('now','-2 month'))";
				break;
			case 5: // Inactivos
				filtro += (!filtro.equals("") ? " and " : " where") + " status=0";
				break;
			}

			// this clause is always added, so filtro is never empty and rows without a name or code are
			// never listed
			filtro += (!filtro.equals("") ? " and " : " where") + " nombre!='' and codigo!=''";
			// debe is the sum of the client's invoice balances. dias is today minus the invoice
			// date minus the invoice's credit days, so an invoice 40 days old with 30 credit days
			// gives 10. visitas counts the client's visits in the last two months. Rows are
			// ordered by name.
			this.result = clase.db.getQuery("select codigo,nombre,visita,telefono,(select sum(debe) from facturas where cliente=clientes.codigo) as debe,(select cast((julianday(date('now','localtime'))-julianday(date(facturas.fecha,'localtime'))-cast(facturas.dias as integer)) as integer) from facturas where cliente=clientes.codigo) as dias, (select count(*) from visitas where cliente=clientes.codigo and date(inicio,'unixepoch') >= date('now','-2 month','localtime')) as visitas from clientes" + filtro + " order by nombre asc");
			for (ContentValues cv : this.result)
				list.add(cv);
		}
	}

	/**
	 * isBack only picks the icon; both variants open the sliding menu behind the content.
	 */
	private class MainAction extends ActionBar.AbstractAction {
		public MainAction(boolean isBack) {
			super(isBack ? R.drawable.ic_action_back : R.drawable.ic_home);
		}

		@Override
		public void performAction(View view) {
			getSlidingMenu().showBehind();
		}
	}

	/**
	 * Goes through onSearchRequested, so the button and the device search key behave the same way.
	 */
	private class SearchAction extends ActionBar.AbstractAction {
		public SearchAction() {
			super(R.drawable.ic_action_search);
		}

		@Override
		public void performAction(View view) {
			Activity_Clientes.this.onSearchRequested();
		}
	}

	/**
	 * Only added to the bar when the agrega_clientes setting is "1".
	 */
	private class AddAction extends ActionBar.AbstractAction {
		public AddAction() {
			super(R.drawable.ic_action_plus);
		}

		@Override
		public void performAction(View view) {
			Activity_Clientes.this.showAddClient();
		}
	}

	/**
	 * Opens the type picker, which also clears the search text.
	 */
	private class FilterAction extends ActionBar.AbstractAction {
		public FilterAction() {
			super(R.drawable.ic_filter);
		}

		@Override
		public void performAction(View view) {
			Activity_Clientes.this.filterTypeSingle();
		}
	}

	/**
	 * Shown only while query is non-empty. It clears the text and reloads, keeping the current
	 * filter type.
	 */
	private class ClearAction extends ActionBar.AbstractAction {
		public ClearAction() {
			super(R.drawable.ic_action_back);
		}

		@Override
		public void performAction(View view) {
			query = "";
			new loadCli(Activity_Clientes.this).execute();
		}
	}

	/**
	 * Same picker as filterTypeSingle, but it only changes typeSelect and the title; the query is
	 * kept and no load starts, so the new type applies at the next load.
	 */
	public void clienteDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_Clientes.this).setTitle("Filtrar").setSingleChoiceItems(typeChoice, typeSelect, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				typeSelect = item;
				actionBar.setTitle("Clientes (" + typeChoice[typeSelect] + ")");
				dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialog.create().show();
	}

	/**
	 * The client's row must exist, because get(0) throws on an empty result. On accept, a valid
	 * address is queued in tblUpMailCli and also written to clientes.email right away.
	 */
	private void editarCorreo() {
		final EditText addInput = new EditText(this);
		ArrayList<ContentValues> result = db.getQuery("select email from clientes where codigo='" + escapeSql(codigoCli) + "'");
		ContentValues clienteSelected = result.get(0);
		addInput.setText(clienteSelected.getAsString("email"));
		addInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(addInput).setTitle("Editar correo de " + Utils.latinDecodeString(db.getQuery("select nombre from clientes where codigo='" + escapeSql(codigoCli) + "'").get(0).getAsString("nombre"))).setIcon(R.drawable.edit_add).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (isValidEmail(addInput.getText())) {
					ContentValues values = new ContentValues();
					// The code is the current epoch second, so two submissions within the same
					// second get the same code.
					values.put("codigo", String.valueOf(System.currentTimeMillis() / 1000));
					values.put("cliente", codigoCli);
					values.put("correo", addInput.getText().toString());
					values.put("isSync", 0);
					db.insert("tblUpMailCli", values);
					
					db.execute("update clientes set email='"+escapeSql(addInput.getText().toString())+"' where codigo='"+escapeSql(codigoCli)+"'");					
					Toast.makeText(getApplicationContext(), "Correo procesado con \u00e9xito!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "Correo inv\u00e1lido", Toast.LENGTH_LONG).show();
				}
				dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			}
		}).create();

		// The keyboard is toggled before the dialog is shown, and the cancel listener toggles it
		// again when the dialog closes.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
		builder.show();
		// Selecting all on focus lets the first keystroke replace the prefilled address.
		addInput.setSelectAllOnFocus(true);
		addInput.requestFocus();
	}

	/**
	 * Prefills the field from the client's data column, a JSON array of objects with k and v keys.
	 * On accept, a valid number is only queued in tblUpSMSCli; clientes.data is not changed here.
	 */
	private void editarTelefonoSMS() {
		final EditText addInput = new EditText(this);
		ArrayList<ContentValues> result = db.getQuery("select data from clientes where codigo='" + escapeSql(codigoCli) + "'");
		ContentValues clienteSelected = result.get(0);
		String tlfSMS = "";
		String clienteData = clienteSelected.getAsString("data");
		// A data value of length 0 or 1 is skipped; "[]" is parsed and yields no entries.
		// Malformed JSON is caught, and the field keeps whatever number was found before the
		// error.
		if (clienteData.length() > 1) {
			try {
				JSONArray data = new JSONArray(clienteData);
				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					// When several entries have this key, the last one wins.
					if (object.get("k").toString().equals("Telefono SMS")) {
						tlfSMS = object.get("v").toString();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		addInput.setText(tlfSMS);
		addInput.setInputType(InputType.TYPE_CLASS_PHONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(addInput).setTitle("Editar n\u00famero de " + Utils.latinDecodeString(db.getQuery("select nombre from clientes where codigo='" + escapeSql(codigoCli) + "'").get(0).getAsString("nombre"))).setIcon(R.drawable.edit_add).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The number must be non-empty and match Patterns.PHONE in full.
				if (isValidPhone(addInput.getText())) {
					ContentValues values = new ContentValues();
					values.put("codigo", String.valueOf(System.currentTimeMillis() / 1000));
					values.put("cliente", codigoCli);
					values.put("numero", addInput.getText().toString());
					values.put("isSync", 0);
					db.insert("tblUpSMSCli", values);
					
					Toast.makeText(getApplicationContext(), "N\u00famero procesado con \u00e9xito!, pronto aparacer? en la informaci\u00f3n del cliente.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "N\u00famero inv\u00e1lido", Toast.LENGTH_LONG).show();
				}
				dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			}
		}).create();

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
		builder.show();
		addInput.setSelectAllOnFocus(true);
		addInput.requestFocus();
	}

	/**
	 * Lists this client's visits with pedido above zero, newest code first, up to limit rows.
	 * items counts the tblUpPedidos rows of each visit.
	 */
	private void viewPeds(int limit) {
		ArrayList<ContentValues> ped = db.getQuery("select codigo, corpedido, pedido, (select count(*) from tblUpPedidos where tblUpPedidos.visita=tblUpVisitas.codigo) as items from tblUpVisitas where cast(pedido as double) > 0 and cliente='" + escapeSql(codigoCli) + "' order by codigo desc limit " + limit);
		Adapter_ListPedidosCli pedAdapter = new Adapter_ListPedidosCli(this, ped, true);
		AlertDialog.Builder builder;

		// The title is plural only when limit is above 1; the adapter has no click listener.
		builder = new AlertDialog.Builder(this).setTitle((limit > 1 ? "Pedidos emitidos" : "\u00daltimo pedido emitido")).setCancelable(true).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setAdapter(pedAdapter, null);

		builder.create().show();
	}
	
	/**
	 * Days are stored as a string of digits, 1 for Sunday through 7 for Saturday, so "246" means
	 * Monday, Wednesday and Friday. The toggles are preset with contains, so the order of the
	 * digits does not matter.
	 */
	private void progVisita() {
		pvView = new View(this);		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pvView = inflater.inflate(R.layout.activity_provisita, null);
		
		ArrayList<ContentValues> data = db.getQuery("select * from clientes where codigo='" + escapeSql(codigoCli) + "'");
		ContentValues clienteData = data.get(0);
		// The checkbox starts checked only when visita is "1"; any other value leaves it
		// unchecked.
		if (clienteData.get("visita").equals("1")) {
			CheckBox chkActivo = (CheckBox)pvView.findViewById(R.id.chkAcitvo);
			chkActivo.setChecked(true);			
		}
		
		TextView txtInterval = (TextView)pvView.findViewById(R.id.txtInterval);
		// intervalo is shown exactly as stored.
		txtInterval.setText(clienteData.getAsString("intervalo"));
		
		ToggleButton btnLun = (ToggleButton)pvView.findViewById(R.id.btnLun);
		btnLun.setChecked(clienteData.getAsString("dias").contains("2"));
		ToggleButton btnMar = (ToggleButton)pvView.findViewById(R.id.btnMar);
		btnMar.setChecked(clienteData.getAsString("dias").contains("3"));
		ToggleButton btnMie = (ToggleButton)pvView.findViewById(R.id.btnMie);
		btnMie.setChecked(clienteData.getAsString("dias").contains("4"));
		ToggleButton btnJue = (ToggleButton)pvView.findViewById(R.id.btnJue);
		btnJue.setChecked(clienteData.getAsString("dias").contains("5"));
		ToggleButton btnVie = (ToggleButton)pvView.findViewById(R.id.btnVie);
		btnVie.setChecked(clienteData.getAsString("dias").contains("6"));
		ToggleButton btnSab = (ToggleButton)pvView.findViewById(R.id.btnSab);
		btnSab.setChecked(clienteData.getAsString("dias").contains("7"));
		ToggleButton btnDom = (ToggleButton)pvView.findViewById(R.id.btnDom);
		btnDom.setChecked(clienteData.getAsString("dias").contains("1"));

		
		// values becomes a tblUpProvis row and clienteValues updates clientes. Both carry visita,
		// intervalo, dias and finicio, but codigo is the epoch second in the first and the client
		// code in the second.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Programar visitas").setView(pvView).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				ContentValues values = new ContentValues();
				ContentValues clienteValues = new ContentValues();
				
				CheckBox txtActivo = (CheckBox)pvView.findViewById(R.id.chkAcitvo);
				values.put("visita", txtActivo.isChecked() ?"1":"0");
				clienteValues.put("visita", txtActivo.isChecked() ?"1":"0");
				
				TextView txtInterval = (TextView)pvView.findViewById(R.id.txtInterval);
				values.put("intervalo", txtInterval.getText().toString());
				clienteValues.put("intervalo", txtInterval.getText().toString());
				
				String dias = "";				
				ToggleButton btnLun = (ToggleButton)pvView.findViewById(R.id.btnLun);
				// Digits are appended from Monday to Sunday, so Monday with Sunday gives "21", not
				// "12".
				dias += "" + (btnLun.isChecked() ?"2":"");				
				ToggleButton btnMar = (ToggleButton)pvView.findViewById(R.id.btnMar);
				dias += "" + (btnMar.isChecked() ?"3":"");
				ToggleButton btnMie = (ToggleButton)pvView.findViewById(R.id.btnMie);
				dias += "" + (btnMie.isChecked() ?"4":"");
				ToggleButton btnJue = (ToggleButton)pvView.findViewById(R.id.btnJue);
				dias += "" + (btnJue.isChecked() ?"5":"");
				ToggleButton btnVie = (ToggleButton)pvView.findViewById(R.id.btnVie);
				dias += "" + (btnVie.isChecked() ?"6":"");
				ToggleButton btnSab = (ToggleButton)pvView.findViewById(R.id.btnSab);
				dias += "" + (btnSab.isChecked() ?"7":"");
				ToggleButton btnDom = (ToggleButton)pvView.findViewById(R.id.btnDom);
				dias += "" + (btnDom.isChecked() ?"1":"");
				
				values.put("dias", dias);
				clienteValues.put("dias", dias);
				
				values.put("cliente", codigoCli);
				values.put("codigo", String.valueOf(System.currentTimeMillis() / 1000));
				
				clienteValues.put("codigo", codigoCli);
				
				Calendar now = Calendar.getInstance();
				int year = now.get(Calendar.YEAR);
				// Calendar.MONTH counts from zero, hence the +1.
				int month = now.get(Calendar.MONTH) + 1; 
				int day = now.get(Calendar.DAY_OF_MONTH);
				
				// finicio is today at midnight as yyyy-MM-dd 00:00:00, with month and day padded
				// to two digits, so month 3 and day 7 become 03 and 07.
				clienteValues.put("finicio", year + "-" + (month>9?month:"0"+month) + "-" + (day>9?day:"0"+day) + " 00:00:00");
				values.put("finicio", year + "-" + (month>9?month:"0"+month) + "-" + (day>9?day:"0"+day) + " 00:00:00");
				
				// The queued row is written first, then the client row, and the list reloads so
				// the new schedule values are shown.
				db.insert("tblUpProvis", values);
				db.updateInBegin("clientes", clienteValues);
				
				new loadCli(Activity_Clientes.this).execute();
				
				dialog.cancel();
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialog.create().show();
	}
	
	/**
	 * Builds a read-only list of title and subtitle pairs from the client row, adding extra pairs
	 * from the data JSON. Tapping the phone entry starts a call and tapping the email entry opens
	 * a mail chooser.
	 */
	private void viewInfo(){	
		ArrayList<ContentValues> data = db.getQuery("select * from clientes where codigo='" + escapeSql(codigoCli) + "'");
		ContentValues clienteData = data.get(0);
		final ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("title", "Nombre");
		item1.put("subtitle", Utils.latinDecodeString(clienteData.getAsString("nombre")));
		actions.add(item1);
		
		HashMap<String, Object> item6 = new HashMap<String, Object>();
		item6.put("title", "Codigo");
		item6.put("subtitle", clienteData.getAsString("codigo"));
		actions.add(item6);

		// The R.I.F. entry is shown only when the main config's pais value is not "VE".
		if (!db.getMainConfig("pais").equals("VE")) {
			HashMap<String, Object> item2 = new HashMap<String, Object>();
			item2.put("title", "R.I.F.");
			item2.put("subtitle", clienteData.getAsString("rif"));
			actions.add(item2);
		}

		HashMap<String, Object> item4 = new HashMap<String, Object>();
		item4.put("title", "Direcci\u00f3n");
		item4.put("subtitle", clienteData.getAsString("direccion"));
		actions.add(item4);

		HashMap<String, Object> item5 = new HashMap<String, Object>();
		item5.put("title", "Tel\u00e9fonos");
		item5.put("subtitle", clienteData.getAsString("telefono"));
		actions.add(item5);

		HashMap<String, Object> item6x = new HashMap<String, Object>();
		item6x.put("title", "Correo electr\u00f3nico");
		item6x.put("subtitle", clienteData.getAsString("email"));
		actions.add(item6x);

		// Same length rule as editarTelefonoSMS; every object in data with a non-empty v becomes
		// its own entry, titled with its k value.
		if (clienteData.getAsString("data").length() > 1) {
			try {
				JSONArray data2 = new JSONArray(clienteData.getAsString("data"));
				for (int i = 0; i < data2.length(); i++) {
					JSONObject object = data2.getJSONObject(i);
					if (object.get("v").toString().length() > 0) {
						HashMap<String, Object> item8 = new HashMap<String, Object>();
						item8.put("title", object.get("k").toString());
						item8.put("subtitle", object.get("v").toString());
						actions.add(item8);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		HashMap<String, Object> item3 = new HashMap<String, Object>();
		item3.put("title", "D\u00edas de cr\u00e9dito");
		item3.put("subtitle", clienteData.getAsString("credito") + " d\u00edas para pedidos");
		actions.add(item3);

		HashMap<String, Object> item7 = new HashMap<String, Object>();
		item7.put("title", "Descuento");
		item7.put("subtitle", clienteData.getAsString("porc_descuento") + "% para pedidos");
		actions.add(item7);
		
		
		Adapter_ListSimple2 adapter = new Adapter_ListSimple2(this, actions);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Informaci\u00f3n del cliente").setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {		
				HashMap<?, ?> data = actions.get(item);
				// The whole telephone field becomes the tel: URI, including any separators between
				// several numbers.
				if (data.get("title").toString().equals("Tel\u00e9fonos")) {
					try {
				        Intent callIntent = new Intent(Intent.ACTION_CALL);
				        callIntent.setData(Uri.parse("tel:" + data.get("subtitle").toString()));
				        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        // Without the CALL_PHONE permission the tap returns silently; the
				        // permission is not requested here.
				        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				        	return;
				        }
				        startActivity(callIntent);
				    } catch (ActivityNotFoundException activityException) {
				         Log.e("Call", "Call failed");
				    }
				}

				// The address goes in EXTRA_EMAIL as a one-element array, and the chooser lets the
				// user pick a mail app.
				if (data.get("title").toString().equals("Correo electr\u00f3nico")) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { data.get("subtitle").toString() });
					emailIntent.setType("text/plain");
					startActivity(Intent.createChooser(emailIntent, "Seleccione un correo del cliente"));
				}
				
				
			}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}
	
	/**
	 * Uses a plain Dialog with the send_mail layout. The recipient field is prefilled with the
	 * client's email, and a comment can be added before sending.
	 */
	private void sendListaPrecios(final boolean isCatalog){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.send_mail);	  		
  		ArrayList<ContentValues> data = db.getQuery("select * from clientes where codigo='" + escapeSql(codigoCli) + "'"); 
  		ContentValues clienteData = data.get(0);
		  
  		final EditText txtTo = (EditText)dialog.findViewById(R.id.txtTo);
  		final EditText txtComentario = (EditText)dialog.findViewById(R.id.txtComentario);
  		txtTo.setText(clienteData.getAsString("email"));
  		

  		Button enviarBtn = (Button) dialog.findViewById(R.id.btnEnviar);
		enviarBtn.setOnClickListener(new View.OnClickListener(){			
			public void onClick(View view) {
				// The empty check comes first so that it gets its own message; the dialog is
				// dismissed after every outcome, including both errors.
				if (txtTo.getText().length() > 0){
					if (isValidEmail(txtTo.getText())){					
						ContentValues values = new ContentValues();
						values.put("codigo", String.valueOf(System.currentTimeMillis() / 1000));
						values.put("cliente", codigoCli);
						values.put("correo", txtTo.getText().toString());
						values.put("comentario", txtComentario.getText().toString());
						values.put("isSync", 0);
						// The flag picks the table: tblUpCatalogo for the catalog,
						// tblUpListaPrecios for the price list.
						db.insert("tblUp" + (isCatalog?"Catalogo":"ListaPrecios"), values);
						
						Toast.makeText(getApplicationContext(), "Correo procesado con \u00e9xito!", Toast.LENGTH_LONG).show();
					
					} else {
						Toast.makeText(getApplicationContext(), "El correo suministrado es inv\u00e1lido", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Debe indicar un correo electr\u00f3nico", Toast.LENGTH_LONG).show();
				}
					
				dialog.dismiss();
			}
		});
		Button btncancel = (Button) dialog.findViewById(R.id.btnCancelar);
		btncancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		// The title follows the same flag as the table name.
		dialog.setTitle(isCatalog?"Enviar cat\u00e1logo":"Enviar lista de precios");
		dialog.show();
	}
	
	/**
	 * Null or empty input gives false; otherwise the whole text must match Patterns.EMAIL_ADDRESS.
	 */
	public static final boolean isValidEmail(CharSequence target) {
	    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Same rule as isValidEmail, using Patterns.PHONE.
	 */
	public static final boolean isValidPhone(CharSequence target) {
	    return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
	}

	// apostrophes are doubled so they stay inside the SQL literal
	private static String escapeSql(String value) {
		// For example, it's becomes it''s; a null value throws NullPointerException.
		return value.replace("'", "''");
	}


}
