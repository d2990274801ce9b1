/*
 * Shows product photos in a horizontal gallery, built from JSON passed in the launching intent's
 * "data" extra. That JSON carries a "count" and a "data" array of Base64 image strings. onCreate
 * parses it into data and iCount, which ImageAdapter reads: getCount returns iCount and getView
 * decodes the entry at each position into a new ImageView. SlideMainMenu is started in onCreate
 * and refreshed in onResume, and the home action opens the sliding menu.
 */
package com.melnonor.tecnoventas.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Galeria extends SlidingActivity {
	ImageView imageView;
	private SQLite db;
	/**
	 * Created with the activity itself, before onCreate runs.
	 */
	private SlideMainMenu smm = new SlideMainMenu(this);
    private ActionBar actionBar;
    private JSONObject data;
    /**
     * Stays 0 when the extra is missing or cannot be parsed, which leaves the gallery empty.
     */
    private int iCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		  
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    setContentView(R.layout.activity_galeria);
	    
	    db = SQLite.getInstance(this);
	    
	    smm.start();
	    String deviceID = db.getSetting("rid");
	    
	    actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Fotos");
		// The home action that opens the menu is added only on non-tablet screens.
		if (!smm.isTabletScreen()) {
			actionBar.setHomeAction(new MainAction (false));
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		imageView = (ImageView) findViewById(R.id.ImageView01);
	    Gallery  gallery = (Gallery) findViewById(R.id.Gallery01);
	    
	    Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("data")){
			    try {
			    	// On a JSONException here iCount stays 0 and the title keeps "Fotos".
			    	data = new JSONObject(extras.getString("data"));
			    	iCount = data.getInt("count");
					actionBar.setTitle(iCount+" foto(s) del producto "+extras.getString("codigoPro"));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			} 
		}
		ImageAdapter ia = new ImageAdapter(this);
	    gallery.setAdapter(ia);
	    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		         // position is zero-based, so the first photo is shown as N° 1.
		         Toast.makeText(getBaseContext(),"Foto N° "+(position+1)+" del producto", Toast.LENGTH_SHORT).show();
		         
		         
		       }
	    });
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_galeria, menu);
        return true;
    }

	
	@Override 
	protected void onResume() {
		smm.resumeList();
	    super.onResume();
	}
	
	/**
	 * isBack picks only the icon; either way the action opens the sliding menu behind the content.
	 */
	private class MainAction extends ActionBar.AbstractAction {
		public MainAction(boolean isBack) {
			super(isBack ? R.drawable.ic_action_back : R.drawable.ic_home);
		}

		@Override
		public void performAction(View view) {
			SlidingMenu sm = getSlidingMenu();
			sm.showBehind();
		}
	}
	
	public class ImageAdapter extends BaseAdapter{
	    
	    /** The parent context */
	    private Context myContext;
	    
	    int mGalleryItemBackground;
	      
	    public ImageAdapter(Context c){ 
	          myContext = c; 
	          
	          /*reads the Gallery1 styleable attributes*/ 
	          TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
	          mGalleryItemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground,1);
	          // A TypedArray must be recycled once its values are read.
	          a.recycle(); 
	      }
	
	    @Override
	    public int getCount() {
	          // Taken from the JSON "count", not the array length; a position past the array
	          // throws inside getView and yields an empty view.
	          return iCount; 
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
	          // Builds a new ImageView on every call instead of reusing convertView.
	          ImageView imageView = new ImageView(myContext);
	          try {
				byte[] decodedBytes;
				// The entry at the gallery position is Base64 text decoded to raw image bytes.
				decodedBytes = Base64.decode(data.getJSONArray("data").getString(position), Base64.DEFAULT);
				Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
				Bitmap miMapaDeBits = Bitmap.createBitmap(decodedBitmap);
				imageView.setImageBitmap(miMapaDeBits);
			} catch (Exception e) {
				// Any failure, including bytes BitmapFactory cannot decode, is caught and leaves a
				// blank ImageView.
				e.printStackTrace();
			}
	          
	          return imageView;
	      }
	}
	
	
	

}
