/*
 * Downloads the rows of every local table from the server in pages on a background thread and
 * inserts each page into SQLite inside its own transaction, then rebuilds each table with only
 * distinct rows. onCreate holds a dim-screen wake lock, reads the device id and the local table
 * list, and starts the worker. The worker first asks resumesync.php for per-table record counts,
 * stored in cTablas at the same index as the table in Tablas. It then calls fullsync.php for each
 * table with a growing offset until the server answers offset 0. The handler is created on the
 * main thread, so its posts carry progress and error dialogs there. isOk decides whether autoSync
 * is enabled, Start is reopened and the screen closes.
 */
package com.melnonor.tecnoventas.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_FullSync extends Activity {
	/**
	 * Acquired in onCreate and released in onDestroy, so the screen stays on while the sync runs.
	 */
	private PowerManager.WakeLock wl;
	private Toast toast;
	private long lastBackPressTime = 0;
	
	private SQLite db;
	/**
	 * Local table names from db.listTables; their order defines the indexes used in cTablas and by
	 * iTabla.
	 */
	private ArrayList<String> Tablas; 
	/**
	 * Record counts as strings, parallel to Tablas; each starts at "0", so a table the server does
	 * not list is never downloaded.
	 */
	private ArrayList<String> cTablas=new ArrayList<String>(); 
	/**
	 * Still "0" for the resumesync request; later replaced per table by db.getLastSync before
	 * paging.
	 */
	private String lastSync="0";
	
	private Handler handler = new Handler();
	private String deviceID, responseMsj="";
	/**
	 * iTabla walks cTablas in step with the loop over Tablas; cantReg holds the current table's
	 * count.
	 */
	private int iTabla=0, cantReg=0;
	private ProgressBar pbMaster, pbSub;
	private TextView lbl1, lbl2;
	private DonutProgress dt;
	/**
	 * Keeps the paging loop of one table running until the server returns offset 0 or an error
	 * occurs.
	 */
	private boolean passSub=false;
	/**
	 * tblOffset is the offset sent with each page request; iMaster and iSub are advanced only
	 * inside posted runnables on the main thread.
	 */
	private int tblOffset=0, iMaster=0, iSub=0;
	/**
	 * isCommit decides commit or rollback of the current page; isOk records whether the whole run
	 * has succeeded so far.
	 */
	private boolean isCommit=true, isOk=false;
	
	/**
	 * Closing the dialog also finishes the activity; the worker reaches it only through
	 * handler.post because dialogs need the main thread.
	 */
	public void eDialog(String msj) {
	      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	        dialogBuilder.setTitle("Error");
	        dialogBuilder.setIcon(R.drawable.ic_error);
	        dialogBuilder.setMessage(msj);
	        dialogBuilder.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	                  dialog.cancel();
	                  finish();
	          }
	      });
	      dialogBuilder.create();
	      dialogBuilder.show();
	    }
	

	  @Override
	  public void onBackPressed() {
	    // A first press, or one more than 4 s after the last, only warns and stamps the time; for
	    // example, presses at 10000 ms and 12000 ms give 10000 < 8000 false, so the second press
	    // leaves.
	    if (this.lastBackPressTime < System.currentTimeMillis() - 4000) {
	      Toast.makeText(this, "Presione nuevamente para salir del  de la sincronización", Toast.LENGTH_LONG).show();
	      this.lastBackPressTime = System.currentTimeMillis();
	    } else {
	      if (this.toast != null) {
	        this.toast.cancel();
	        this.lastBackPressTime = 0;
	       
	      }
	      super.onBackPressed();
	    }
	  }


	@Override
	@SuppressLint("InvalidWakeLockTag")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must come before setContentView or the window feature request is rejected.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_full_sync);
		
		db = SQLite.getInstance(this);
		
		// Obtenemos una referencia al servicio de alimentacion
	    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    //Creamos una instancia del wakelock
	    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getString(R.string.app_name));
	    //se solicita el wakelock 
	    wl.acquire();		

	    // Sent as the rid parameter of every server request.
	    deviceID = db.getSetting("rid");
	    Tablas = db.listTables();
	    // One "0" placeholder per local table, so cTablas.set by index works later.
	    for (String tbl : Tablas){
	    	cTablas.add("0");
	    }
		pbMaster = (ProgressBar) findViewById(R.id.progress1);
		pbSub = (ProgressBar) findViewById(R.id.progress2);
		dt = (DonutProgress) findViewById(R.id.donut_progress);
		lbl1 = (TextView) findViewById(R.id.lblPorc1);
		lbl2 = (TextView) findViewById(R.id.lblPorc2);
		lbl1.setText("Conectando con el servidor");
		// Indeterminate until the total row count is known.
		pbMaster.setIndeterminate(true);
		lbl2.setVisibility(View.INVISIBLE);
		dt.setVisibility(View.INVISIBLE);
		
	    Runnable rs = new Runnable(){
	    	
			@SuppressLint({ "DefaultLocale", "DefaultLocale" })
			@Override
			public void run() {
					
			   
			    JSONParser jParser = new JSONParser();
			    // lastSync is still "0" here, so this request always asks for the counts from that
			    // starting value.
			    JSONObject jRes = jParser.getJSONFromUrl(SQLite.getLocalSetting("clientHost")+"resumesync.php?rid="+deviceID+"&lastSync="+lastSync);
			    if (jRes != null) {
			        try {
					    	if (jRes.getString("response").equals("OK")){
					    		isOk=true;
					    		JSONObject objData = jRes.getJSONObject("content");
						    	JSONArray colArr = objData.getJSONArray("tbls");
						    	int tRes=0, toffset=0;
						    	
								// For each server entry the local tables are matched by name
								// ignoring case; for example server "Clientes" with registros "25"
								// against local "clientes" at index 2 sets cTablas[2] to "25" and
								// adds 25 to tRes. db.setLastSync runs for every local table once
								// per server entry, before the name test.
								for(int i = 0; i < colArr.length(); i++){
									JSONObject c = colArr.getJSONObject(i);
									// Iteramos las tablas existentes en el dispositivo
									toffset=0;
									for (String tbl : Tablas){
										db.setLastSync(tbl);
										if (String.valueOf(tbl).toLowerCase().equals(c.getString("nombre").toLowerCase())){
											cTablas.set(toffset,c.getString("registros"));
											tRes = tRes+Integer.parseInt(c.getString("registros"));
										}
										toffset++;
									};
									
								}
						    	Log.i("LogSystem", "total registros: "+tRes);
						    	// The bar's maximum is the total of all matched counts, so one
						    	// step per inserted row fills it.
						    	pbMaster.setMax(tRes);
					    	}else{
					    		responseMsj = jRes.getString("msj")+" Si el problema persiste, desinstale la reinstale la aplicación";
					    		handler.post(new Runnable() {
							    	
								    @Override
								    public void run() {	eDialog(responseMsj); }
								});
				       }
				} catch (JSONException e) {
					e.printStackTrace();
					isOk=false;
					handler.post(new Runnable() {
				    	
					    @Override
					    public void run() {	eDialog("Datos incorrectos de conexión. Contacte al proveedor"); }
					});
				}
			    }else{
			    	handler.post(new Runnable() {
				    	
					    @Override
					    public void run() {	eDialog("Imposible comunicarse con el servidor. Compruebe su conexión a internet e inicie nuevamente la aplicación"); }
					});
			    }
			    // Posted whatever the outcome above; after a failed first request every count is
			    // still "0", so no table is downloaded but the duplicate cleanup still runs.
			    handler.post(new Runnable() {
			    	
				    @Override
				    public void run() {	
				    	pbMaster.setIndeterminate(false);
				    	pbMaster.setProgress(iMaster);
				    	lbl1.setText("Descargando datos del servidor...");
				    	
				    	
				    }
				    
				    
				});
			    
			    iTabla=0;
			    cantReg=0;
			    // Reused for every row and cleared before each one.
			    ContentValues values = new ContentValues();
			    for (final String tbl: Tablas){
			    	// Obtenemos a cantidad de registros actualizables
			    	cantReg = Integer.parseInt(cTablas.get(iTabla).toString());
			    	// Tables with a count of 0 skip the download but still get the hide post and
			    	// iTabla step below.
			    	if (cantReg>0){
			    		// The screen may run these posts after the loop has moved on: they take this table's
			    		// count from nReg and reset iSub themselves.
			    		final int nReg = cantReg;
			    		handler.post(new Runnable() {
					    	
						    @Override
						    public void run() {	
						    	lbl2.setVisibility(View.VISIBLE);
				    			dt.setVisibility(View.VISIBLE);
				    			dt.setMax(100);
							    dt.setFinishedStrokeColor(getResources().getColor(R.color.green));
							     
							    iSub=0;
							    dt.setProgress(0);
							    lbl2.setText("Importando "+ tbl);
						    }
						});
			    		passSub=true;
			    		
			    		// Every table starts paging at offset 0.
			    		tblOffset=0;
			    		
			    		// Local column names; server columns not in this list are ignored.
			    		List<String> fieldsArray = db.listCols(tbl);
			    		// Iniciamos el ciclo de iteracion de los datos recuperados
			    		
			    		
			    		lastSync = db.getLastSync(tbl);
			    		
			    		// Grantizamos que se repitan todas las sincronizaciones que sean necesarias para transferir totalmente los datos
			    		// siempre y cuando no se produzca una excepcion, donde habria que cerrar abortar la sincronizacion
			    		while (passSub){
			    			JSONParser jsonPage = new JSONParser();
							JSONObject jRespPage = jsonPage.getJSONFromUrl(SQLite.getLocalSetting("clientHost")+"fullsync.php?rid="+deviceID+"&lastSync="+lastSync+"&tbl="+tbl+"&offset="+tblOffset);
							
						    // The transaction opens before the response is checked, so every path
						    // reaches the commit or rollback at the end of the loop body.
						    db.begin();
						    // Becomes true only after a full data array has been inserted.
						    isCommit = false;
						    if (jRespPage != null) {
						    	try {
						    		 if (jRespPage.getString("response").equals("OK")){
						    			 JSONArray jCols = jRespPage.getJSONArray("cols");
						    			 
						    			
						    			// Reconocemos si existe el Key "data" en el JSONObject
						    			 JSONArray jUpd = null;
					    			    // A missing "data" key only logs; jUpd stays null, the
					    			    // page is rolled back, yet paging still follows newOffset.
					    			    try{
					    			    	jUpd = jRespPage.getJSONArray("data");
					    			    } catch (JSONException e) {
					    			    	e.printStackTrace();
					    			    	Log.e("LogSystem", "Error de transferencia: "+tbl);
					    			    	
					    			    }
					    			    
					    			    
						    			if (jUpd != null) {
						    				
		
						    				// itera la data
											for (int j = 0; j < jUpd.length(); j++){
												// Each row is an array aligned by index with jCols:
												// the k-th value goes to the k-th column name.
												JSONArray datosA = jUpd.getJSONArray(j);
												values.clear();
												for (int k = 0; k < datosA.length(); k++){
													
													// Si encontramos la columna en el JSONObject hacemos la insercion para la columna considerada
													// de lo contrario no hacemos nada
													if (fieldsArray.indexOf(jCols.getString(k))>=0){
														String dType = db.getDataType(jCols.getString(k),tbl);
														
														// Values are stored as strings whatever the column
														// type.
														values.put(jCols.getString(k), datosA.getString(k));
													}
													
												}
												// Inserts inside the open transaction, so a later
												// rollback removes it.
												db.insertInBegin(tbl, values);
												// One post per row; for nReg 200, after 50 rows iSub
												// is 50 and the donut shows (50/200)*100 = 25; the
												// float cast keeps the division from truncating to
												// 0.
												handler.post(new Runnable() {
											    	
												    @Override
												    public void run() {	
												    	
												    	iMaster = iMaster+1;
												    	pbMaster.setProgress(iMaster);
												    	
												    	iSub++;
												    	dt.setProgress((int) (((float) (iSub)/nReg)*100));
												    	
												    }
												    
												    
												});
												
												
											}
						    				
											// Reached only if no JSONException stopped the row
											// loop; an exception jumps to the catch with isCommit
											// still false.
											isCommit=true;
						    			}
						    			 
					    			    // Cerramos el la data de actualizaciones y si hay que actualizar el "lastsync"
					    			    db.executeInBegin("update tblSync set last='"+jRespPage.getString("newDateSync").replace("'", "''")+"' where tabla='"+tbl+"'");
					    			    //Si el offset de retorno es "0" dejamos de pasar
						    			if (Integer.parseInt(jRespPage.getString("newOffset"))==0){
						    				// An offset of 0 ends paging for this table.
						    				passSub=false;
						    			}else{ // de lo contrario seteamos la nueva lectura al siguiente offset
						    				// For example newOffset "500" makes the next request
						    				// use offset=500.
						    				tblOffset = Integer.parseInt(jRespPage.getString("newOffset"));
						    				passSub=true;
						    			}
						    			 
						    			
						    		}else{
						    			// No dialog is posted here; the rollback branch below
						    			// shows one if isOk is still true.
						    			passSub=false;
						    			isCommit=false;
						    			Log.e("Err Server",jRespPage.getString("msj"));
						    		}
					    		
						    		
								} catch (JSONException e) {
									// Setting isOk false here keeps the rollback branch from
									// posting a second dialog.
									passSub=false;
									isCommit=false;
									isOk=false;
									e.printStackTrace();
									handler.post(new Runnable() {
								    	
									    @Override
									    public void run() {	eDialog("Datos incorrectos de conexión. Contacte al proveedor"); }
									});
							
								   
								}
						    }else{
						    	// A null page ends paging and is rolled back, with its own dialog.
						    	passSub=false;
					    		isCommit=false;
					    		isOk=false;
						    	handler.post(new Runnable() {
							    	
								    @Override
								    public void run() {	eDialog("Error de transferencia de datos. Compruebe su conexión a internet e inicie nuevamente la aplicación"); }
								});
						    }
						    if (isCommit){
						    	db.commit();
						    }else{
						    	db.rollback();
						    	// Not when a message was posted already, by a branch above or an earlier page.
						    	if (isOk) handler.post(new Runnable() {
							    	
								    @Override
								    public void run() {	eDialog("Error de transferencia de datos. Compruebe su conexión a internet e inicie nuevamente la aplicación"); }
								});
						    	// Any rolled-back page makes the whole run fail, which blocks
						    	// enabling autoSync and closing the screen.
						    	isOk=false;
						    	Log.i("LogSystem", "Rolllback in table "+tbl);
						    }
			    			
			    			
			    			
		
			    		}
			    	}
				    	
				    // Runs after every table, including skipped ones, to hide the per-table
				    // indicator.
				    handler.post(new Runnable() {
				    	
					    @Override
					    public void run() {	
					    	lbl2.setVisibility(View.INVISIBLE);
					    	dt.setVisibility(View.INVISIBLE);
					    }
					});
			    	
			    	// Advanced for every table so it stays aligned with the Tablas order used by
			    	// cTablas.
			    	iTabla++;
			    }
			    
			    // Shows the donut again for the duplicate cleanup phase.
			    handler.post(new Runnable() {
			    	
				    @Override
				    public void run() {	
				    	lbl2.setVisibility(View.VISIBLE);
				    	dt.setVisibility(View.VISIBLE);
				    	dt.setProgress(0);
				    	
				    	
				    }
				    
				    
				});
			    
			    //Eliminamos los posibles valores duplicados en las tablas sincronizadas
			    for (final String tbl: Tablas){
			    	handler.post(new Runnable() {
				    	
					    @Override
					    public void run() {	lbl2.setText("Eliminando valores duplicados de "+ tbl); }
					});
			    	
			    	// Runs for every table, even after a failed download; SQLite's CREATE TABLE AS
			    	// SELECT keeps the column names but not the original constraints or indexes.
			    	db.execute("alter table "+tbl+" rename to "+tbl+"_tmp");
			    	db.execute("create table "+tbl+" as select distinct * from "+tbl+"_tmp");
			    	db.execute("drop table "+tbl+"_tmp");
			    }
			    
			    // Enabled only once the whole download and cleanup have finished without an error; after
			    // one it stays "fullsync", so the next start runs the full sync again.
			    if (isOk) db.setSetting("autoSync","true");
				
				// Start is reopened only when the activity was launched with from="start" and the
				// run succeeded.
				Bundle extras = getIntent().getExtras();
				if (extras != null && isOk) {
					if (extras.containsKey("from")){
						Log.i("LogSystem","Si existe el extra");
						if (extras.getString("from").equals("start")){
							Intent intent = new Intent(Activity_FullSync.this, Start.class);
							startActivity(intent);
						}
					}
				}
				// After an error the screen stays with its message, whose Aceptar closes it.
				if (isOk) finish();
			}
		};
			
		// The network and database work above runs on this thread rather than the main thread.
		Thread th = new Thread(rs);
        th.start();
	    
    
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released only if still held, since the wake lock is acquired once in onCreate.
		if (wl.isHeld()) wl.release();
	}
	

}
