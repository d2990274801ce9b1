/*
 * Drives a search bar that the caller's activity layout provides. The constructor hooks the
 * caller's text watcher to the search field and makes the clear button empty it. toogle then flips
 * the bar: showing fades it in, focuses the field and requests the soft keyboard, while hiding
 * drops focus before collapsing it.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ListBuscar {	

	private LinearLayout layout;
	private Activity activity;
	
	public ListBuscar(final Activity act, TextWatcher autoKeyUp){
		this.activity = act;
		layout = (LinearLayout) act.findViewById(R.id.layBuscar);
		ImageButton btn = (ImageButton) act.findViewById(R.id.btnClear);
		EditText txtBuscar = (EditText)act.findViewById(R.id.txtTextBuscar);
		txtBuscar.addTextChangedListener(autoKeyUp);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Because setText changes the text, clearing here also fires the caller's watcher
				// with an empty string.
				EditText txtBuscar = (EditText)act.findViewById(R.id.txtTextBuscar);
				txtBuscar.setText("");
			}
		});
	}
	
	public void toogle(){
		// Only GONE counts as hidden, so a bar left INVISIBLE is collapsed to GONE rather than
		// shown.
		if(layout.getVisibility() == View.GONE){
			layout.setVisibility(View.VISIBLE);
			Animation slide = AnimationUtils.loadAnimation(activity, R.anim.fadein);
			layout.startAnimation(slide);
			activity.findViewById(R.id.txtTextBuscar).requestFocus();
            this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}else{
			activity.findViewById(R.id.txtTextBuscar).clearFocus();
			layout.setVisibility(View.GONE);
		}
	}
}
