/*
 * Lists saved deposits and lets the user delete them or open the new-deposit screen. Each onResume
 * runs loadDep, which reads every tblUpDepositos row except the 'new' draft, newest codigo first,
 * and fills the ListView with number, date, amount with currency, and sync state. listC keeps
 * those rows in list order, so a long-press position maps straight to its row. The add button and
 * the plus action both open Activity_DepositoNuevo.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class Activity_Depositos extends SlidingActivity {
	
private ActionBar actionBar;
private SQLite db = SQLite.getInstance(this);
private SlideMainMenu smm = new SlideMainMenu(this);
private ListView list;
private ArrayList<HashMap<String, Object>> lista;
/**
 * Rows behind the list, in the same order as its items; long-press indexes into it.
 */
private ArrayList<ContentValues> listC;
/**
 * Never reassigned here, so the result text never gets a search suffix.
 */
private String query = "";

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Must come before setContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.activity_depositos);
	
	/** 
	 * Definir el menu
	 */
	smm.start();
	/*** Termina geni menu */
        
        this.actionBar = (ActionBar) findViewById(R.id.actionbar);
        this.list = (ListView) findViewById(R.id.lista);
        
        actionBar.setTitle("Depósitos");
		
        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDep();
            }
        });
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
                // pos is the list position, which matches the index in listC because both come
                // from the same query result.
                final ContentValues deposito = listC.get(pos);
                
                new AlertDialog.Builder(Activity_Depositos.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Eliminar")
				.setMessage("¿Está seguro que desea eliminar esta información?, no habrá vuelta atrás.")
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
                                                                // Only the deposit row is deleted; photos in
                                                                // tblUpFotosDep that point to its codigo remain. The
                                                                // list is then reloaded.
                                                                db.execute("delete from tblUpDepositos where codigo='"+deposito.getAsString("codigo")+"'");
                                                                new loadDep(Activity_Depositos.this).execute();
								dialog.dismiss();
							}
						}).setNegativeButton("Cancelar", null).show();
                // Returning true consumes the long press.
                return true;
            }
        });


        if(!smm.isTabletScreen()){
        	actionBar.setHomeAction(new MainAction(false));
        }
        
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.addAction(new AddAction());
        
        
        
}

@Override
protected void onResume() {
	smm.resumeList();
	// Reloading on every resume shows a deposit just saved in Activity_DepositoNuevo.
	new loadDep(this).execute();
	super.onResume();
}

/**
 * Runs the same menu refresh and list reload as onResume by calling it directly.
 */
public void recall(){
    this.onResume();    
}


public void showAddDep (){
    startActivity(new Intent(this, Activity_DepositoNuevo.class));
}

/**
 * The query runs on the background thread and all view updates are posted with runOnUiThread, so
 * onPostExecute has nothing left to do.
 */
private class loadDep extends AsyncTask<Void, Void, Void> {
        
        private String squery;
        private ArrayList<ContentValues> itemList;
        private Adapter_ListSimple2 adapter;
        private Activity_Depositos clase;
        
       public loadDep(Activity_Depositos actividad){
           this.squery = "";
           this.clase = actividad;
           // The loading view is the empty view while the query runs; it is replaced by
           // empty_list_view after the list is filled, so "no results" appears only once loading
           // is done.
           list.setEmptyView(findViewById(R.id.loading_list_view));
       }
       
        @Override
        protected void onPreExecute() {
        	
        	// The progress bar is shown before the query and hidden after the adapter is set.
        	clase.actionBar.setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
                itemList = new ArrayList<ContentValues>();
                itemList = db.getQuery("select * from tblUpDepositos where codigo != 'new' order by codigo desc");
                
                runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						TextView txtresult = (TextView) findViewById(R.id.txtresult);
		                // With 3 rows and an empty query this reads "Se encontraron 3 registros".
		                txtresult.setText("Se encontraron "+itemList.size()+" registros"+ ((clase.query.length()>0) ? " de "+'"'+clase.query+'"' : ""));
		                
		                /**** Preparar array para el listview ******/
		                DecimalFormat df = new DecimalFormat(); 
		                // Amounts keep at most two decimals, so 150.456 is shown as 150.46, after
		                // the configured moneda text.
		                df.setMaximumFractionDigits(2);
		                        
		                lista = new ArrayList<HashMap<String, Object>>();
		                listC = itemList;
		                
		                for(ContentValues v : itemList){                    
		                    HashMap <String, Object> map = new HashMap<String, Object>();
		                    map.put("title", v.getAsString("numero"));
		                    map.put("subtitle",v.getAsString("fecha"));
		                    map.put("sub2",db.getMainConfig("moneda")+" "+df.format(v.getAsDouble("monto")));
		                    // isSync "2" means paused, "1" synced, and any other value (such as
		                    // the 0 set on save) pending.
		                    if(v.getAsString("isSync").equals("2")){
		                    	map.put("sub3", "En pausa");
		                    }
		                    else{
		                    	map.put("sub3",(v.getAsString("isSync").equals("1") ? "Sincronizado" : "Por sincronizar"));
		                    }
		                    lista.add(map);
		                }
		                
		                adapter = new Adapter_ListSimple2(clase, lista);
		                clase.list.setAdapter(adapter);                
		                clase.actionBar.setProgressBarVisibility(View.GONE);
		                list.setEmptyView(findViewById(R.id.empty_list_view));
					}
				});
                
                return null;
        }
        
         @Override
                protected void onPostExecute(Void result) {
                        
         }
        
}






/***********************ACTIONBAR**********************/

private class AddAction extends ActionBar.AbstractAction {

    /**
     * The plus icon opens the new-deposit screen, the same as the add button.
     */
    public AddAction() {
            super(R.drawable.ic_action_plus);
    }

    @Override
    public void performAction(View view) {
            showAddDep();
    }

}

private class MainAction extends ActionBar.AbstractAction {
    public MainAction(boolean isBack) {
            // Only false is passed here, so the home icon is shown, and pressing it opens the
            // sliding menu.
            super((isBack) ? com.melnonor.tecnoventas.app.R.drawable.ic_action_back : com.melnonor.tecnoventas.app.R.drawable.ic_home);
    }

    @Override
    public void performAction(View view) {
            getSlidingMenu().showBehind();
    }
}


}
