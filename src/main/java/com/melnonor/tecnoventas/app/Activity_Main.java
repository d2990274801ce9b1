/*
 * Home screen of the app: it asks for runtime permissions, shows the app version and user name,
 * fetches the client logo and config on worker threads, and builds a grid menu with live counts
 * from the local SQLite database. onCreate reads the rid setting to name the logo file and to
 * build both request URLs, so both network paths depend on that setting. When permission is
 * granted later, onRequestPermissionsResult repeats the logo download. onResume rebuilds the menu
 * each time the screen returns, and the click handler maps grid positions to the order the entries
 * were added. On landscape large screens it forwards to Activity_Clientes instead, and two back
 * presses within four seconds exit.
 */
package com.melnonor.tecnoventas.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Activity_Main extends Activity {
	
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always only warns.
	 */
	private long lastBackPressTime = 0;
	private Toast toast;
    GridView list;
    Adapter_MainMenu adapter;
	private SQLite db;
	/**
	 * Root of external storage; the cached logo file lives directly under it.
	 */
	private File SDCardRoot = Environment.getExternalStorageDirectory().getAbsoluteFile();
	/**
	 * Replaced in onCreate by the rid setting plus ".png", so each rid keeps its own cached logo.
	 */
	private String filename = "logo.png";
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSION_ACCESS = 11;

    static final String LOGTAG = "LogsAndroid";

    /**
     * Keys of each menu entry map handed to Adapter_MainMenu; the Mensajes entry may also carry a
     * "count" key.
     */
    static final String TITULO = "titulo";
    static final String SUBTITULO = "subtitulo";
    static final String MITEM = "mitem";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	db = SQLite.getInstance(this);
    	setContentView(R.layout.activity_main);
        TextView version = (TextView) findViewById(R.id.txtVersion);
        // Only coarse location is checked, but when it is missing the whole set is requested; the
        // answer arrives in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this,  ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,new String[] {
							ACCESS_COARSE_LOCATION,
							ACCESS_FINE_LOCATION,
							READ_EXTERNAL_STORAGE,
							WRITE_EXTERNAL_STORAGE,
							READ_EXTERNAL_STORAGE,
							CAMERA,
							READ_EXTERNAL_STORAGE,
							CALL_PHONE,
							BLUETOOTH,
							BLUETOOTH_ADMIN
					}, MY_PERMISSION_ACCESS);
		}
		try {
			version.setText("Versión "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final TextView txtUser = (TextView) findViewById(R.id.txtUserName);
		// filename must be set before the file checks below and before loadLogo runs, because all
		// of them build the same path from it.
		filename = db.getSetting("rid").concat(".png");
		txtUser.setText(db.getMainConfig("nombre"));
		db.checkUser(db.getSetting("login"));
		final ImageView mImageView = (ImageView) findViewById(R.id.imgProg);
		final File file = new File(SDCardRoot,filename);
		// A missing or zero-length file means there is no usable cached logo, so it is downloaded
		// on a worker thread and the decoded bitmap is posted to the view; otherwise the cached
		// copy is decoded right away.
		if (!(file.exists() && file.length() > 0)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadLogo();
					// Checked again after the download because loadLogo deletes the file when an
					// IOException occurs.
					File file = new File(SDCardRoot,filename);
					if (file.exists() && file.length() > 0) {
						final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						// Views may only be changed on the UI thread, so the bitmap is handed over
						// with post.
						mImageView.post(new Runnable() {
							@Override
							public void run() {
								mImageView.setImageBitmap(bitmap);
							}
						});
					}				
				}
			}).start();
		} else {
			mImageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		}
		try {
			final String rid = db.getSetting("rid");
			// The request blocks on the network, so it runs on its own thread and the name is set
			// back on the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Thread policies apply per thread, so permitAll here affects only this
					// worker.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
						StrictMode.ThreadPolicy policy =
								new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
					}
					JSONParser jsonParser = new JSONParser();
					// The URL is the clientHost setting followed by sync_config.php?rid= and the
					// rid; for example, rid 7 ends it in sync_config.php?rid=7.
					String link = SQLite.getLocalSetting("clientHost") + "sync_config.php?rid="+rid;
					JSONObject json = jsonParser.getJSONFromUrl(link);
					try {
						// The raw response is stored under "main" plus rid, and then the name is
						// read again so the label shows the refreshed value; any exception here is
						// printed and the earlier name stays.
						SQLite.setLocalSetting("main"+rid,json.toString());
						final String nombre = db.getMainConfig("nombre");
						txtUser.post(new Runnable() {
							@Override
							public void run() {
								txtUser.setText(nombre);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],int[] grantResults) {
		if(requestCode == MY_PERMISSION_ACCESS){
			// grantResults[0] answers ACCESS_COARSE_LOCATION, the first permission requested; once
			// it is granted the logo download is repeated, whether or not a cached file already
			// exists.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
				new Thread(new Runnable() {
					@Override
					public void run() {
						loadLogo();
						File file = new File(SDCardRoot,filename);
						if (file.exists() && file.length() > 0) {
							final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
							final ImageView mImageView = (ImageView) findViewById(R.id.imgProg);
							mImageView.post(new Runnable() {
								@Override
								public void run() {
									mImageView.setImageBitmap(bitmap);
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Downloads the logo at width 400 into SDCardRoot/filename, overwriting any earlier content.
	 * It blocks on the network, so callers run it off the main thread. An IOException deletes
	 * what was written and ends it silently.
	 */
	private void loadLogo() {
		File file = new File(SDCardRoot,filename);
		try {
			// For example, rid 7 requests logo.php?rid=7&w=400 from the clientHost setting.
			URL url = new URL(SQLite.getLocalSetting("clientHost") + "logo.php?rid=" + db.getSetting("rid")+"&w=400");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			if (file.createNewFile())
			{
				file.createNewFile();
			}
			// FileOutputStream truncates the file, so a new download replaces the old logo instead
			// of appending to it.
			FileOutputStream fos = new FileOutputStream(file);
			InputStream is = c.getInputStream();
			// getContentLength gives -1 when the server sends no length; the value is used only in
			// the progress log.
			int total = c.getContentLength();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			int downloaded = 0;
			// Copies the response in 1024-byte chunks until read returns -1 at the end of the
			// stream.
			while ((len1 = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len1);
				downloaded+=len1;
				Log.i("Progress:","downloadedSize:"+downloaded+" - totalSize:"+total);
			}
			fos.close();

		} catch (IOException e) {
			file.delete();
			return;
		}
	}
    
    /**
     * True only when the display is wider than it is tall and the screen size class is at least
     * large; a large tablet held in portrait returns false, so the same device changes result on
     * rotation.
     */
    public boolean isTabletScreen(){
    	DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(metrics.widthPixels > metrics.heightPixels && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){  
				return true;
		}
    	return false;
    }
    
	@Override
	protected void onResume() { 
		super.onResume();
		// On a landscape tablet the home grid is replaced by Activity_Clientes and this activity
		// finishes.
		if (isTabletScreen()) {
			startActivity(new Intent(this, Activity_Clientes.class));
			finish();
		}
		// The database is opened only for the count queries below and closed before the grid is
		// built.
		db.open();
		ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();
		HashMap<String,String> item;
		
		item = new HashMap<>();
        item.put(TITULO, "Clientes");
        // count(*) without GROUP BY yields exactly one row, so get(0) always has a row to read.
        ArrayList<ContentValues> row = db.getQuery("select count(*) as total from clientes where status=1");
        String activos = row.get(0).getAsString("total");
        row = db.getQuery("select count(*) as total from clientes where status=0");
        String inactivos = row.get(0).getAsString("total");
        item.put(SUBTITULO, activos+" activos, "+inactivos+" inactivos");
        menuItems.add(item);
        
        item = new HashMap<>();
        item.put(TITULO, "Productos");
        // existencia is cast to a number, so a stock of "0.0" or a negative value counts as sin
        // existencia.
        row = db.getQuery("select count(*) as total from productos where cast(existencia as double)>0");
        String conexist = row.get(0).getAsString("total");
        row = db.getQuery("select count(*) as total from productos where cast(existencia as double)<=0");
        String sinexist = row.get(0).getAsString("total");
        item.put(SUBTITULO, conexist+" con existencia, "+sinexist+" sin existencia");
        menuItems.add(item);
        
        item = new HashMap<>();
        item.put(TITULO, "Visitas");
        item.put(SUBTITULO, "Control de ruta");
        menuItems.add(item); 

        item = new HashMap<>();
        item.put(TITULO, "Facturas");
        item.put(SUBTITULO, "Cuentas por cobrar");
        menuItems.add(item); 
        
        item = new HashMap<>();
        item.put(TITULO, "Mensajes");
        item.put(SUBTITULO, "Mensajes privados");
        row = db.getQuery("select count(*) as total from mensajes where cast(status as integer) < 2");
        String no_read = row.get(0).getAsString("total");
        // The count key is set only when unread messages (status below 2) exist and is left out at
        // zero.
        if (!no_read.equals("0"))
        	item.put("count",no_read);
        menuItems.add(item); 
 
        item = new HashMap<>();
        item.put(TITULO, "Mi cuenta");
        item.put(SUBTITULO, "Resumen y sincronización");
        menuItems.add(item);

		item = new HashMap<>();
		item.put(TITULO, "Depósitos");
		item.put(SUBTITULO, "Pagos de clientes");
		menuItems.add(item);

        item = new HashMap<>();
        item.put(TITULO, "Salir");
        item.put(SUBTITULO, "Cerrar aplicación");
        menuItems.add(item);
        db.close();

        // The switch below relies on the order the entries were added, from Clientes at position 0
        // to Salir at 7; adding or moving an entry means updating both.
        list = (GridView)findViewById(R.id.grid);
        adapter = new Adapter_MainMenu(this, menuItems);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
	            	Intent intent1 = new Intent(Activity_Main.this, Activity_Clientes.class);
	            	startActivity(intent1);
				    break;
				case 1:
					AddProData.fromSession = false;
	            	Intent intent2 = new Intent(Activity_Main.this, Activity_Productos.class);
	            	startActivity(intent2);	            
				    break;
				case 2:
	            	Intent intent3 = new Intent(Activity_Main.this, Activity_Visitas.class);
	            	startActivity(intent3);
				    break;
				case 3:
	            	Intent intent4 = new Intent(Activity_Main.this, Activity_Facturas.class);
	            	startActivity(intent4);
				    break;
				case 4:
	            	Intent intent5 = new Intent(Activity_Main.this, Activity_MensajesMain.class);
	            	startActivity(intent5);
				    break;
				case 5:
					Intent intent6 = new Intent(Activity_Main.this, Activity_MiCuenta.class);
					startActivity(intent6);
					break;
				case 6:
					Intent intent7 = new Intent(Activity_Main.this, Activity_Depositos.class);
					startActivity(intent7);
					break;
				case 7:
					finish();
					break;
				}				
			}
		});
	}
    
    @Override
	public void onBackPressed() {
		// For example, presses at 10000 ms and 12500 ms exit, because 10000 is not below 8500; a
		// later press at 15000 ms only shows the toast again.
		if(lastBackPressTime < System.currentTimeMillis() - 4000) {
			toast = Toast.makeText(this, "Presione nuevamente para salir", Toast.LENGTH_LONG);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			if(toast != null) {
				toast.cancel();
				lastBackPressTime = 0;
			}
			super.onBackPressed();
		}
	}
}
