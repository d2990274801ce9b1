/*
 * Builds the sliding side menu for a SlidingActivity host. start() sets the menu layout and sizes
 * it from the screen metrics, then shows the account name and a logo cached on external storage,
 * downloading the logo on a background thread when it is missing. Last, start() calls
 * resumeList(), which fills the list with entries whose subtitles come from SQLite counts and
 * wires each click to open the matching activity and finish the host. start() must run before
 * resumeList(), because it creates the session that resumeList() reads.
 */
package com.melnonor.tecnoventas.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class SlideMainMenu {
	
	private SlidingActivity slide;
	@SuppressWarnings("unused")
	private ListAdapter adapter;
	private ListView list;
	private SessionCliente session;
	private int screenWidth = 0;
	private int screenHeight = 0;
	@SuppressWarnings("unused") private int menuWidth = 300;
	/**
	 * Offset in pixels passed to setBehindOffset; start() replaces the 100 from the screen width
	 * before it is used.
	 */
	private int menuOffset = 100;
	/**
	 * Logos are cached at the root of external storage, so they persist between launches.
	 */
	private File SDCardRoot = Environment.getExternalStorageDirectory().getAbsoluteFile();
	/**
	 * Only a default: start() overwrites it with the "rid" setting plus ".png" before any file
	 * access, and loadLogo() reads the new name.
	 */
	private String filename = "logo.png";
	private SQLite db;
	
	public SlideMainMenu(SlidingActivity slide) {
		this.slide = slide;		
		db = SQLite.getInstance(slide);
	}
	
	public void start(){
		slide.setBehindContentView(R.layout.activity_main_menu);
		slide.getSlidingMenu().setShadowDrawable(R.drawable.shadow);
		/* Check screen width */
		DisplayMetrics metrics = new DisplayMetrics();
		slide.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		SlidingMenu.setSCREEN_SIZE(screenWidth);
		// In portrait, only wide, lower-density screens get the large offset. For example, 1080 px
		// at 320 dpi gives 756, while 1080 px at 480 dpi gives 324. Landscape always uses 70%, so
		// 1920 px gives 1344.
		if(screenWidth < screenHeight){
			if(screenWidth > 800 && metrics.densityDpi < 400) menuOffset = (int) (screenWidth*0.70);
			else menuOffset = (int) (screenWidth*0.30);
		} else {
			menuOffset = (int) (screenWidth*0.70);
		}
		/* Set menu width */
		slide.getSlidingMenu().setBehindOffset(menuOffset);
		// Customize the SlidingMenu
		slide.getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
		slide.getSlidingMenu().setTouchModeAbove(1);
		slide.getSlidingMenu().setSoundEffectsEnabled(true);
		/* Get session data */
		session = new SessionCliente(slide);
		String nombre = db.getMainConfig("nombre");
		TextView txt_nombre = (TextView) slide.findViewById(R.id.lblAccount);
		txt_nombre.setText(nombre);
		filename = db.getSetting("rid").concat(".png");
		final ImageView mImageView = (ImageView) slide.findViewById(R.id.imgMainLogo);
		File logo = new File(SDCardRoot, filename);
		// A zero-length file counts as missing, so an empty leftover from an earlier attempt
		// triggers a new download.
		boolean exists = (logo.exists() && logo.length() > 0);
		if (!exists) {
			// The network download and bitmap decode run off the UI thread, and only
			// setImageBitmap is posted back to the view. If the download fails, loadLogo() deletes
			// the file, the length check below fails, and the image view keeps its layout default.
			new Thread(new Runnable() {
				public void run() {
					loadLogo();
					File image = new File(SDCardRoot, filename);
					if (image.exists() && image.length() > 0) {
						final Bitmap bitmap = BitmapFactory.decodeFile(image
								.getAbsolutePath());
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
			// The cached file is decoded synchronously on the calling thread.
			final Bitmap bitmap;
			bitmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
			mImageView.setImageBitmap(bitmap);
		}
		resumeList();
	}
	
	/**
	 * Downloads the logo at 400 px width into the file named by filename. Any exception deletes what
	 * was written and ends the attempt without telling the caller, which only checks the file's
	 * length afterwards.
	 */
	private void loadLogo() {
		File file = new File(SDCardRoot, filename);
		try {		
			int MM_DEFAULT_WIDTH = 400;		
			String host = SQLite.getLocalSetting("clientHost");
			String rid = db.getSetting("rid");
			// The stored host is prefixed as is, with no separator added before "logo.php".
			String url = host + "logo.php?rid=" + rid + "&w=" + MM_DEFAULT_WIDTH;
			URL urlConnection = new URL(url);
			HttpURLConnection conection = (HttpURLConnection) urlConnection.openConnection();
			conection.setRequestMethod("GET");
			conection.setDoOutput(true);
			conection.connect();
			if (file.createNewFile()) file.createNewFile();
			FileOutputStream fileOutput = new FileOutputStream(file);
			InputStream inputStream = conection.getInputStream();
			// Used only in the progress log. HttpURLConnection reports -1 when the server sends no
			// length.
			int totalSize = conection.getContentLength();
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			// read returns -1 at end of stream, which ends the loop along with any 0-byte read.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				Log.i("Progress:", "downloadedSize:" + downloadedSize
						+ " - totalSize:" + totalSize);
			}
			fileOutput.close();
		} catch (final Exception e) {
			file.delete();
		}
	}
	
	
	public void resumeList() {
		/* Create list adapter */
        ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> datum;
        String active = "";
        // The active-visit entry is added first, and only while a visit is active and the host is
        // not already the session screen.
        boolean moduleActive = session.isActive();
        if(moduleActive && !slide.getClass().equals(Activity_Session.class)){        
	        datum = new HashMap<String, Object>();
	        datum.put("title", "Visita activa");        
	        active = Utils.latinDecodeString(session.getFieldCliente("nombre"));
	        datum.put("subtitle", active);
	        datum.put("icon", R.drawable.visita_activa);		        
	        menuItems.add(datum);
        }
        datum = new HashMap<String, Object>();
        datum.put("title", "Clientes");
        datum.put("icon", R.drawable.ic_lclientes);
        // count(*) without grouping always yields exactly one row, so get(0) has a row to read.
        String activeC = db.getQuery("select count(*) as total from clientes where status=1").get(0).getAsString("total");
        String inactive = db.getQuery("select count(*) as total from clientes where status=0").get(0).getAsString("total");        		
        datum.put("subtitle", activeC + " activos, " + inactive + " inactivos");
        menuItems.add(datum);
        datum = new HashMap<String, Object>();
        datum.put("title", "Productos");
        datum.put("icon", R.drawable.ic_lproductos);
        // The stock column is cast to a number so values stored as text compare numerically. Zero
        // and negative stock both count as "sin existencia".
        String prodS = db.getQuery("select count(*) as total from productos where cast(existencia as double)>0").get(0).getAsString("total");
        String prodE = db.getQuery("select count(*) as total from productos where cast(existencia as double)<=0").get(0).getAsString("total");        		
        datum.put("subtitle", prodS + " con existencia, " + prodE + " sin existencia");
        menuItems.add(datum);
        datum = new HashMap<String, Object>();
        datum.put("title", "Visitas");
        datum.put("icon", R.drawable.ic_lcalendar);      
        datum.put("subtitle", "Control de ruta");
        menuItems.add(datum);
        datum = new HashMap<String, Object>();
        datum.put("title", "Facturas");
        datum.put("icon", R.drawable.ic_lfacturas);      
        datum.put("subtitle", "Cuentas por cobrar");
        menuItems.add(datum);
        datum = new HashMap<String, Object>();
        datum.put("title", "Mensajes");
        datum.put("icon", R.drawable.ic_lmensajes);
        // Messages with a status below 2 are counted. The "count" key is put only when the total
        // is not "0", so an item with no messages carries no count.
        String msgs = db.getQuery("select count(*) as total from mensajes where cast(status as integer) < 2").get(0).getAsString("total");
        if(!msgs.equals("0")) datum.put("count", msgs);        
        datum.put("subtitle", "Mensajes privados");
        menuItems.add(datum);        
        datum = new HashMap<String, Object>();
        datum.put("title", "Mi cuenta");
        datum.put("icon", R.drawable.ic_lcuenta);      
        datum.put("subtitle", "Resumen y sincronización");
        menuItems.add(datum);
        datum = new HashMap<String, Object>();
        datum.put("title", "Depósitos");
        datum.put("icon", R.drawable.ic_menu_dep);      
        datum.put("subtitle", "Pagos de clientes");
        menuItems.add(datum);
        list = (ListView)slide.findViewById(R.id.listSlidingMenu);
        // 70 out of 255 gives a faint divider.
        list.getDivider().setAlpha(70);
        list.setDividerHeight(1);
        adapter = new Adapter_SlideMainMenu(slide, menuItems);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        		// Clicks are matched by the displayed title rather than by position, because the
        		// optional active-visit row shifts every position by one. Each check also skips
        		// the activity the host already is, so tapping the current screen's entry does
        		// nothing.
        		String title = ((TextView) view.findViewById(R.id.titulo)).getText().toString();
        		Intent intent = null;
        		if(title.equals("Clientes") && !slide.getClass().equals(Activity_Clientes.class)) intent = new Intent(slide.getApplicationContext(), Activity_Clientes.class);
        		if(title.equals("Visita activa") && !slide.getClass().equals(Activity_Session.class)) intent = new Intent(slide.getApplicationContext(), Activity_Session.class);
                if(title.equals("Depósitos") && !slide.getClass().equals(Activity_Depositos.class)) intent = new Intent(slide.getApplicationContext(), Activity_Depositos.class);
        		if(title.equals("Productos") && !slide.getClass().equals(Activity_Productos.class)) intent = new Intent(slide.getApplicationContext(), Activity_Productos.class);
        		if(title.equals("Visitas") && !slide.getClass().equals(Activity_Visitas.class)) intent = new Intent(slide.getApplicationContext(), Activity_Visitas.class);
        		if(title.equals("Facturas") && !slide.getClass().equals(Activity_Facturas.class)) intent = new Intent(slide.getApplicationContext(), Activity_Facturas.class);
        		if(title.equals("Mensajes") && !slide.getClass().equals(Activity_MensajesMain.class)) intent = new Intent(slide.getApplicationContext(), Activity_MensajesMain.class);
        		if(title.equals("Mi cuenta") && !slide.getClass().equals(Activity_MiCuenta.class)) intent = new Intent(slide.getApplicationContext(), Activity_MiCuenta.class);
        		if(title.equals("Resumen") && !slide.getClass().equals(Activity_Clientes.class)) intent = new Intent(slide.getApplicationContext(), ActivityTab_Resumen.class);
        		if(intent != null){
        			// CLEAR_TOP plus finish() keeps the menu host from stacking up behind the new
        			// screen on each navigation.
        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			slide.startActivity(intent);
        			slide.finish();
        		}
        	}
    	});   	
        // On a large landscape screen, the menu is pinned open: touch sliding is turned off and
        // the behind view is shown permanently.
        if(isTabletScreen()){
        	slide.getSlidingMenu().setTouchModeAbove(0);
        	slide.getSlidingMenu().setSlidingEnabled(false);     
        	slide.showBehind();
        }        	
    }
	
	
	/**
	 * Returns true only for landscape and a screen layout size of large or above. For example, a
	 * large 1280x800 device returns true, and the same device in portrait returns false.
	 */
	public boolean isTabletScreen(){
		DisplayMetrics metrics = new DisplayMetrics();
		slide.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		boolean isLandScape = metrics.widthPixels > metrics.heightPixels;
		boolean isLargeScreenLayout = (slide.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		return isLandScape && isLargeScreenLayout;
	}
	
}
