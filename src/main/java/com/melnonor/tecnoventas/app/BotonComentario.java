package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melnonor.tecnoventas.app.sql.SQLite;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The button opens a dialog to write the open visit's comment for tipo ("pedido" or
 * "cobranza"). tblUpVisitas.comentario holds a JSON object; the text goes under key tipo and
 * the other keys stay.
 */
public class BotonComentario {

	public BotonComentario(final Activity activity, ImageButton button, final String tipo) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SQLite db = SQLite.getInstance(activity);
				ArrayList<ContentValues> rows = db.getQuery("select codigo, comentario from tblUpVisitas where isSync=-1 limit 1");
				if (rows.size() == 0) return;
				final String codigo = rows.get(0).getAsString("codigo");
				JSONObject json;
				try {
					json = new JSONObject(rows.get(0).getAsString("comentario") != null ? rows.get(0).getAsString("comentario") : "{}");
				} catch (JSONException e) {
					json = new JSONObject();
				}
				final JSONObject comentario = json;
				final EditText text = new EditText(activity);
				text.setText(comentario.optString(tipo));
				new AlertDialog.Builder(activity).setTitle("Comentario de " + tipo).setView(text)
						.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									comentario.put(tipo, text.getText().toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ContentValues cv = new ContentValues();
								cv.put("codigo", codigo);
								cv.put("comentario", comentario.toString());
								db.update("tblUpVisitas", cv);
							}
						}).setNegativeButton("Cancelar", null).show();
			}
		});
	}
}
