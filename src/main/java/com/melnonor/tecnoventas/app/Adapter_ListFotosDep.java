/*
 * Shows deposit photos stored as Base64 text, one image per row, scaled so the longer side is 240
 * pixels. Rows without photo data show a placeholder. A long press asks for confirmation and then
 * deletes the photo's row from tblUpFotosDep by its codigo. The adapter's own list is left as it
 * is.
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

public class Adapter_ListFotosDep extends BaseAdapter {
	private Activity activity;
    private ArrayList<ContentValues> data;
    private LayoutInflater inflater = null;

    public Adapter_ListFotosDep(Activity a, ArrayList<ContentValues> d) {
    	init(a, d);
    }
    
    /**
     * Keeps the activity for inflating, resources and dialogs, and the list whose entries carry
     * foto and codigo.
     */
    private void init(Activity a, ArrayList<ContentValues> d) {
    	activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the row.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {        
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_foto, null);
		
		ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
		ContentValues cv = data.get(position);
		String img = cv.getAsString("foto");
		
		// Null or empty photo data falls through to the placeholder image.
		if (img != null && img.length() > 0) {
	        byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
	        // BitmapFactory returns null for bytes that are not an image, so the data must hold a
	        // decodable picture.
	        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	        
	        int maxDimension = 240;
	        
	        int originalWidth = decodedByte.getWidth();
	        int originalHeight = decodedByte.getHeight();
	        int resizedWidth = maxDimension;
	        int resizedHeight = maxDimension;
	         
	        // The longer side becomes 240 and the other keeps the ratio through integer division:
	        // 480 wide by 640 high gives 180 by 240. Smaller images are enlarged the same way.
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
	        
	        Bitmap scaled = Bitmap.createScaledBitmap(decodedByte, resizedWidth, resizedHeight, true);
			image.setImageBitmap(scaled);
		} else {
			image.setImageDrawable(activity.getResources().getDrawable(R.drawable.nofotobig));
		}
		// Short taps do nothing.
		image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});

			image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Eliminar imagen")
							.setMessage("Seguro desea eliminar esta imagen?")
							.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									SQLite db = SQLite.getInstance(activity);
									// Deletes by the codigo of the row at the position this view
									// was bound for.
									db.execute("delete from tblUpFotosDep where codigo="+DatabaseUtils.sqlEscapeString(String.valueOf(data.get(position).getAsString("codigo"))));
								}


					})
					.setNegativeButton("Cancelar", null)
					.show();
					// Returning true consumes the long press so it is not also handled as a tap.
					return true;
				}
			});

		return convertView;
    }
    
}
