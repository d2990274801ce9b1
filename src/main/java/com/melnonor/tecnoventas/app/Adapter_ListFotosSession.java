/*
 * Lists the session's photos from Base64 text, each scaled so its longer side is 240 pixels, with
 * a placeholder for rows that have no data. Long-pressing a photo asks for confirmation and
 * removes its tblUpFotos row by codigo. It then asks the hosting ActivityTab_Fotos to Reload, so
 * the adapter must sit in that activity.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

public class Adapter_ListFotosSession extends BaseAdapter {
	private Activity activity;
    private ArrayList<ContentValues> data;
    private LayoutInflater inflater = null;

    public Adapter_ListFotosSession(Activity a, ArrayList<ContentValues> d) {
    	init(a, d);
    }
    
    /**
     * Holds the activity, used for inflating, resources and dialogs, and the photo rows as given.
     */
    private void init(Activity a, ArrayList<ContentValues> d) {
    	activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public int getCount() {
        return data.size();
    }

    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {        
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_foto, null);
		
		ImageView imgFoto = (ImageView) convertView.findViewById(R.id.imageView1);
		ContentValues cv = data.get(position);
		String img = cv.getAsString("foto");
		
		// Empty or missing data shows the placeholder.
		if (img != null && img.length() > 0) {
	        byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
	        // The bytes must decode to an image; decodeByteArray gives null otherwise, and the
	        // size reads below would then fail.
	        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	        
	        int maxDimension = 240;
	        
	        int originalWidth = decodedByte.getWidth();
	        int originalHeight = decodedByte.getHeight();
	        int resizedWidth = maxDimension;
	        int resizedHeight = maxDimension;
	         
	        // Scaling keeps the aspect ratio with truncating integer division: 300 wide by 200
	        // high becomes 240 by 160, and a square becomes 240 by 240.
	        if (originalHeight > originalWidth) {
	            resizedHeight = maxDimension;
	            resizedWidth = resizedHeight * originalWidth / originalHeight;
	        } else if (originalWidth > originalHeight) {
	            resizedWidth = maxDimension;
	            resizedHeight = resizedWidth * originalHeight / originalWidth;
	        } else if (originalHeight == originalWidth) {
	            resizedHeight = maxDimension;
	            resizedWidth = maxDimension;
	        }
	        
	        // Filtering is on, which smooths the resized image.
	        Bitmap scaled = Bitmap.createScaledBitmap(decodedByte, resizedWidth, resizedHeight, true);
			imgFoto.setImageBitmap(scaled);
		} else {
			imgFoto.setImageDrawable(activity.getResources().getDrawable(R.drawable.nofotobig));
		}
		// A plain tap is ignored.
		imgFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

			imgFoto.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Eliminar imagen")
							.setMessage("Seguro desea eliminar esta imagen?")
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											SQLite db = SQLite.getInstance(activity);
											// Uses the position captured when this row was bound.
											db.execute("delete from tblUpFotos where codigo=" + DatabaseUtils.sqlEscapeString(String.valueOf(data.get(position).getAsString("codigo"))));

											((ActivityTab_Fotos)activity).Reload();
										}


									})
							.setNegativeButton("Cancelar", null)
							.show();
					// True marks the long press as handled, so no tap follows it.
					return true;
				}
			});

		return convertView;
    }
    
}
