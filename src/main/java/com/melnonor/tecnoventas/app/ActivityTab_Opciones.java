/*
 * Handles the options screen: an auto-sync toggle stored in the autoSync setting and mirrored into
 * the shared AppService pause flag, a maintenance pass that rebuilds every table without duplicate
 * rows, a Bluetooth printer picker, a full data reset that restarts at Start, a logcat dump and a
 * download link. The public handlers take a View, the signature Android uses for layout onClick
 * methods. Maintenance and the toggle both use AppService.pauseDownload and the autoSync setting,
 * and maintenance puts both back once it ends.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class ActivityTab_Opciones extends Activity {
	private SQLite db;
	private SessionCliente session;
	private boolean isOK = false, isPed = false;
	private String codClose = "", isCotN;
	private AppService service = AppService.getInstance();
	
	private String[] strd;
	 
	private BluetoothAdapter mBluetoothAdapter;
	private Set<BluetoothDevice> pairedDevices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitytab_opciones);
		db = SQLite.getInstance(this);
		// inicializo el toggleButton
		final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.btnLun);
		// Cargo si ha sido modificado o no
		toggleButton.setChecked(db.getSetting("autoSync").equals("true") ? true
				: false);

		toggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						// Cuando se ha modificado almaceno el estado de la
						// autosincronización
						db.setSetting("autoSync", checked ? "true" : "false");
						// Downloads are paused whenever auto-sync is turned off, and unpaused when
						// it is turned on.
						service.pauseDownload = !checked; 
						Toast.makeText(ActivityTab_Opciones.this, "La autosincronización ha sido " + (checked ? "activada" : "desactivada"), Toast.LENGTH_LONG).show();
					}
				});

		session = new SessionCliente(ActivityTab_Opciones.this);
	}

	public void Mantenimiento(View view) {
		final ProgressDialog myPd_ring = ProgressDialog.show(
				ActivityTab_Opciones.this,
				"Limpiando base de datos del sistema",
				"Por favor espere, no cierre la aplicación, espere a que se cierre la ventana...",
				true);
		myPd_ring.setCancelable(false);
		// The rebuild runs off the UI thread, so the non-cancelable progress dialog stays up until
		// the last step dismisses it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppService service = AppService.getInstance();
				// Spins until no download is running, so the rebuild never starts while one is in
				// progress.
				while(service.isRunningDownload){}
				// Downloads stay paused and auto-sync stays off during the rebuild. Afterwards
				// both are set back to what they were.
				boolean paused = service.pauseDownload;
				String autoSync = db.getSetting("autoSync");
				service.pauseDownload=true;
				db.setSetting("autoSync", "false");
				for (String table : db.listTables()) {
					// Each table goes through a _tmp twin: the original is renamed, recreated from
					// its distinct rows, then the twin is dropped, so two identical rows end up as
					// one.
					db.execute("alter table " + sqlIdentifier(table) +" rename to "+sqlIdentifier(table+"_tmp"));
					db.execute("create table " + sqlIdentifier(table) +" as select distinct * from "+sqlIdentifier(table+"_tmp"));
					db.execute("drop table " + sqlIdentifier(table + "_tmp"));
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				service.pauseDownload=paused; 
				db.setSetting("autoSync", autoSync);
				// VACUUM runs once, after every table is rebuilt and the settings are restored,
				// compacting the space freed by the dropped copies.
				db.execute("VACUUM");
				myPd_ring.dismiss();
			}
		}).start();
	}
	
	public void deviceBT(View v){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {    
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
		    Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    // Asks the user to enable Bluetooth; onActivityResult reopens this picker under the
		    // same request code 10001 when the user accepts.
		    startActivityForResult(turnOn, 10001);
		} else {  
			  
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle("Seleccione un dispositivo");
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				    android.R.layout.select_dialog_singlechoice);
			// Kept in a field so the click handler walks the same Set instance that filled the
			// list.
			pairedDevices = mBluetoothAdapter.getBondedDevices();
			// Row 0 is always "Ninguno", so the first paired device sits at position 1.
			arrayAdapter.add("Ninguno");
			for (BluetoothDevice device : pairedDevices) {
				arrayAdapter.add(device.getName()); 
			} 
			
			builder.setNegativeButton("Cancelar",
	                new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	                     dialog.dismiss();
					}
				 
			});
			
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {			 
					String strName = "", res="";
					if(which == 0){
						// Choosing "Ninguno" clears the printer both in the config table and in
						// the local bt_printer setting.
						db.execute("update config set printer=''");
						SQLite.setLocalSetting("bt_printer", "");
						strName="Desactivación";
						res = "No se ha activado ningún dispositivo. La opción ha sido deshabilitada.";
					}else{
						// Counts from 1 to match the list offset, e.g. which=2 selects the second
						// device in the set.
						int i = 1;
					    for (BluetoothDevice device : pairedDevices) {
					    	if(i==which){					    		 
					    		// Stores the address quoted by sqlText, and sets forfactura to
					    		// '01' only when it is empty, keeping any existing value.
					    		db.execute("update config set printer="+sqlText(device.getAddress())+", forfactura=case when forfactura!='' then forfactura else '01' end");
					    		SQLite.setLocalSetting("bt_printer", device.getAddress());
					    	}
					        i++;
					    } 
					    res = arrayAdapter.getItem(which);
						strName="Se ha activado la impresión bluetooth para";
					}		
					final AlertDialog.Builder builderInner = new AlertDialog.Builder(
							ActivityTab_Opciones.this);
					builderInner.setMessage(res);
					builderInner.setTitle(strName);
					builderInner.setPositiveButton("Ok, entendido",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builderInner.show();
				}
			});
			builder.show();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 10001 && resultCode == RESULT_OK)
        {
        	// Called with a null View; deviceBT does not read its argument.
        	deviceBT(null);
        }
    }

	public void Restaurar(final View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Restaurar datos")
				.setMessage(
						"¿Está seguro que desea restaurar toda la información de su cuenta?. Debe poseer una conexión a internet estable.")
				.setPositiveButton("Aceptar",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Reset db
								db.setSetting("autoSync", "fullsync");		
								db.setSetting("startAsistent", "false");
								SQLite.setLocalSetting("lastDayCache", ""); // configuración local
								ArrayList<ContentValues> tb = db
										.getQuery("select * from tblSync where cast(last as integer)>0 order by cast(last as integer) desc");
								for (ContentValues tbl : tb) {
									try {
										db.execute("delete from "
												+ sqlIdentifier(tbl.getAsString("tabla")));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// tblSync itself is emptied last, after its rows were used to find
								// the tables.
								db.execute("delete from tblSync");
								db.execute("VACUUM");
								Intent j = new Intent(
										getApplicationContext(),
										Start.class);
								// CLEAR_TOP together with finish() leaves Start on top with this
								// screen closed.
								j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(j);
								finish();
							}
						}).setNegativeButton("Cancelar", null);
		alertDialogBuilder.show();
	}

    public void saveLogcatToFile(View view) {
        // The millisecond timestamp gives each dump its own file name.
        String fileName = "fvcase_logcat_" + System.currentTimeMillis() + ".txt";
        File outputFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), fileName);
        try {
            // With -d, logcat writes the log kept so far to the file and exits. The toast
            // appears as soon as the process starts.
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", outputFile.getAbsolutePath()});
            Toast.makeText(this, "Archivo Log guardado en " + outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Quotes an SQL identifier by wrapping it in double quotes and doubling any inside, e.g.
	 * my"tab becomes "my""tab"; a null name becomes "null".
	 */
	private static String sqlIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds an SQL string literal by doubling single quotes, e.g. O'Neil becomes 'O''Neil'.
	 */
	private static String sqlText(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	public void Descargar(View v) {
		// Hands the address to whichever app handles ACTION_VIEW for it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://downloads.example/app/app.apk"));
		startActivity(i);
	}
}
