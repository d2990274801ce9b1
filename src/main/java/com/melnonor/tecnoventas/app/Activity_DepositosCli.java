/*
 * Lists the deposit rows stored in tblUpDepositosCli for the client code passed in the "cli"
 * extra, and lets the user add new ones through a dialog. onCreate looks up the client's name for
 * the title and installs the action bar buttons. Every onResume, and each accepted add, starts a
 * loadDep task that queries the table in the background, then on the UI thread maps each row to
 * title, subtitle, sub2 and sub3 entries for Adapter_ListSimple2. The inner classes read the
 * activity's db, list and cli fields directly, so onCreate must set them before any load runs.
 */
package com.melnonor.tecnoventas.app;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Activity_DepositosCli extends SlidingActivity {

    private ActionBar actionBar;
    private ListView list;
    private SQLite db;
    /**
     * Holds the dialog built by the latest showAddDep call so its button listeners can dismiss it;
     * a new Dialog replaces it each time the add action is used.
     */
    private Dialog builderPago;
    /**
     * Only read here, never reassigned, so the result count line never gets a search suffix in
     * this activity.
     */
    private String query = "";

    private SlideMainMenu smm = new SlideMainMenu(this);
    /**
     * Stays "" when no extras arrive; the title then remains "Depósitos" and loadDep matches rows
     * whose cliente is ''.
     */
    private String cli = "";


    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list_facturas);
        db = SQLite.getInstance(this);
        smm.start();
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        list = (ListView) findViewById(R.id.lista);

        actionBar.setTitle("Depósitos");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cli = extras.getString("cli");
            if (!cli.equals("")) {
                // Single quotes are doubled so a quote inside the code stays part of the SQL
                // string literal.
                ArrayList<ContentValues> cliData = db.getQuery("select nombre from clientes where codigo='"+cli.replace("'", "''")+"'");
                // Assumes the code exists in clientes; an empty result would make get(0) throw
                // IndexOutOfBoundsException.
                ContentValues row = cliData.get(0);
                actionBar.setTitle("Depósitos de " + Utils.latinDecodeString(row.getAsString("nombre")));
            }
        }

        // Only on non-tablet screens does the home icon open the sliding menu; on tablets no home
        // action is set.
        if (!smm.isTabletScreen())
        {
            actionBar.setHomeAction(new MainAction(false));
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.addAction(new AddAction());

    }


    /**
     * Reloads on every return to the foreground, so the list reflects rows inserted while the
     * activity was hidden.
     */
    protected void onResume() {
        smm.resumeList();
        new loadDep(Activity_DepositosCli.this).execute();
        super.onResume();

    }


    /**
     * Lets other code force a reload by running the same steps as onResume.
     */
    public void recall() {
        this.onResume();

    }

    private class AddAction extends ActionBar.AbstractAction {
        public AddAction() {
            super(R.drawable.ic_action_plus);
        }

        @Override
        public void performAction(View view) {
            showAddDep();
        }
    }

    /**
     * isBack only chooses the icon; both variants open the sliding menu, and this activity always
     * passes false.
     */
    private class MainAction extends ActionBar.AbstractAction {
        public MainAction(boolean isBack) {
            super(isBack?R.drawable.ic_action_back:R.drawable.ic_home);
        }

        @Override
        public void performAction(View view) {
            getSlidingMenu().showBehind();
        }
    }

    /**
     * Each run is a fresh instance: the constructor switches the list's empty view to the loading
     * indicator, doInBackground queries and posts all view work through runOnUiThread, and
     * onPostExecute does nothing.
     */
    private class loadDep extends AsyncTask<Void, Void, Void> {

        private Activity_DepositosCli clase;
        private ArrayList<ContentValues> itemList;
        private Adapter_ListSimple2 adapter;
        private String squery = "";

        public loadDep(Activity_DepositosCli pclase) {
            clase = pclase;
            list.setEmptyView(findViewById(R.id.loading_list_view));
        }

        protected void onPreExecute() {
            clase.actionBar.setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            itemList = new ArrayList<ContentValues>();

            if (!cli.equals("")) {
                squery += ((!squery.equals("")) ? " and " : " where ") + " cliente='"+cli.replace("'", "''")+"'";
            }

            // codigo is the insert-time seconds string written by showAddDep, so descending order
            // puts the newest deposits first.
            itemList = clase.db
                    .getQuery("select * from tblUpDepositosCli where cliente='"+cli.replace("'", "''")+"' order by codigo desc");

            Activity_DepositosCli.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    ((TextView) clase.findViewById(R.id.txtresult)).setText("Se encontraron "
                            + itemList.size()
                            + " registros"
                            + ((clase.query.length() > 0) ? " de \""
                            + clase.query + "\"" : ""));
                    // Caps output at two decimals, e.g. 150.456 shows as 150.46 and 150.0 as 150.
                    DecimalFormat df = new DecimalFormat();
                    df.setMaximumFractionDigits(2);

                    ArrayList<HashMap<String, Object>> itemMap = new ArrayList<HashMap<String, Object>>();

                    for (ContentValues row : itemList) {
                        HashMap<String, Object> map_item = new HashMap<String, Object>();
                        map_item.put("title", row.getAsString("numero"));
                        map_item.put("subtitle", row.getAsString("fecha"));
                        // Prefixes each amount with the currency text from the "moneda" config
                        // entry.
                        map_item.put("sub2", db.getMainConfig("moneda") + " "+df.format(row.getAsDouble("monto")));
                        // isSync "2" shows "En pausa", "1" shows "Sincronizado", and any other
                        // value, including the 0 written by showAddDep, shows "Por sincronizar".
                        map_item.put("sub3", (row.getAsString("isSync").equals("2")?"En pausa":(row.getAsString("isSync").equals("1")?"Sincronizado":"Por sincronizar")));
                        itemMap.add(map_item);
                    }

                    adapter = new Adapter_ListSimple2(clase, itemMap);
                    list.setAdapter(adapter);
                    clase.actionBar.setProgressBarVisibility(View.GONE);
                    // Restores the real empty view once data is set, so a client with no deposits
                    // sees the empty message instead of the loading indicator.
                    list.setEmptyView(findViewById(R.id.empty_list_view));
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }



    /**
     * Builds a new dialog on each call; InputDatePicker wraps txtFecha and its getInput supplies
     * the date. Note the field mapping: txtNombre feeds numero and txtDescripcion feeds banco.
     */
    private void showAddDep() {
        builderPago = new Dialog(this);
        builderPago.setTitle("Agregar pago");
        builderPago.setContentView(R.layout.activity_adddepositocli);

        EditText dateInput= (EditText)builderPago.findViewById(R.id.txtFecha);
        InputDatePicker date=new InputDatePicker(this, dateInput);
        final EditText monto = (EditText)builderPago.findViewById(R.id.txtMonto);
        final EditText numero = (EditText)builderPago.findViewById(R.id.txtNombre);
        final EditText banco = (EditText)builderPago.findViewById(R.id.txtDescripcion);
        final EditText fecha = date.getInput();

        Button btnAdd = (Button) builderPago.findViewById(R.id.btnOK);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the amount is not numeric nothing is saved and the dialog stays open.
                if(new Utils().isNumeric(monto.getText().toString())){
                    ContentValues cv = new ContentValues();
                    // codigo is the current time in whole seconds, e.g. 1,700,000,000,123 ms
                    // becomes "1700000000".
                    String unixTime = String.valueOf(System.currentTimeMillis() / 1000L);
                    cv.put("codigo", unixTime);
                    cv.put("cliente", cli);
                    cv.put("monto", monto.getText().toString());
                    cv.put("numero", numero.getText().toString());
                    cv.put("fecha", fecha.getText().toString());
                    cv.put("banco", banco.getText().toString());
                    // New rows start at isSync 0, which the list labels "Por sincronizar".
                    cv.put("isSync", 0);
                    
                    // Insert first, then reload, so the new row appears in the list before the
                    // dialog closes.
                    db.insert("tblUpDepositosCli", cv);
                    new loadDep(Activity_DepositosCli.this).execute();
                    builderPago.dismiss();
                }
            }
        });

        Button btnCancel = (Button) builderPago.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builderPago.dismiss();
            }
        });

        builderPago.show();
    }
}
