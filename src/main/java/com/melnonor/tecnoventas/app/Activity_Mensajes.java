/*
 * Shows the conversation with one user and lets the device send that user messages. onCreate loads
 * the user's row from the usuario extra that Activity_MensajesMain passes. onResume then marks
 * that user's received unread messages as read and lists received and queued outgoing messages
 * together in codigo order. Sending inserts a row into tblUpMensajes and calls onResume again to
 * refresh the list.
 */
package com.melnonor.tecnoventas.app;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;

public class Activity_Mensajes extends SlidingActivity {

	private ActionBar actionBar;
	private SQLite db;
	private ListView list;
	private ContentValues usuario;
	private SlideMainMenu smm = new SlideMainMenu(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_mensajes);
		db = SQLite.getInstance(this);
		list = (ListView)findViewById(R.id.lista);
    	actionBar = (ActionBar)findViewById(R.id.actionbar);
    	
    	Bundle extras = getIntent().getExtras();
		if(extras != null){
			String user = extras.getString("usuario");
			// The user code is escaped as an SQL literal; the first matching row becomes usuario,
			// whose codigo keys every query and insert on this screen.
			usuario = db.getQuery("select * from usuarios where codigo="+DatabaseUtils.sqlEscapeString(user)).get(0);
			actionBar.setTitle(usuario.getAsString("nombre"));
		}
    	
    	if (!smm.isTabletScreen())
        	actionBar.setHomeAction(new MainAction(false));
    	actionBar.setDisplayHomeAsUpEnabled(true); 
    	final EditText sms = (EditText)findViewById(R.id.txtPrecioUnit);
    	ImageButton boton = (ImageButton)findViewById(R.id.imageButton1);
    	boton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (sms.length() > 0){
					// codigo is the current time in whole seconds (5000 ms gives 5), so the
					// ascending sort places sent messages in time order; quotes in the text are
					// doubled to keep the literal intact, and status '2' keeps the row out of the
					// below-2 unread counts.
					db.execute("insert into tblUpMensajes (codigo,mensaje,usuario,status,isSync) values " + 
							"('" + System.currentTimeMillis() / 1000 + "','" +
							sms.getText().toString().replace("'", "''") + "'," +
							DatabaseUtils.sqlEscapeString(usuario.getAsString("codigo")) + ",'2',0)");
					sms.setText("");
					// Calling onResume directly re-runs the query so the new message shows up.
					onResume();
				}
			}
		});
    	smm.start();
	}
	
	@Override
	protected void onResume() {
		ArrayList<ContentValues> itemList = new ArrayList<>();
		String codigo = DatabaseUtils.sqlEscapeString(usuario.getAsString("codigo"));
		// Runs before the query, so messages shown now stop counting as unread (status below 2) on
		// other screens.
		db.execute("update mensajes set status='3' where usuario = "+codigo+" and cast(status as integer) < 2");
		// Both tables are cast to the same column types so the UNION lines up, and the rows are
		// sorted by codigo.
		String query = "select distinct * from (" + 
				"select cast(codigo as integer) as codigo, cast(mensaje as text) as mensaje, cast(status as integer) as status " +
				" from mensajes " +
				" where usuario = "+codigo+" " + 
				"union " +
				"select cast(codigo as integer) as codigo, cast(mensaje as text) as mensaje, cast(status as integer) as status " +
				" from tblUpMensajes " +
				" where usuario = "+codigo +
				") order by codigo asc";
		itemList = db.getQuery(query);
		Adapter_ListMensajes adapter = new Adapter_ListMensajes(this, itemList);
        list.setAdapter(adapter);
        // With more than three messages the list scrolls to the last row, the newest one.
        if (itemList.size() > 3)
        	list.setSelection(itemList.size()-1);
        TextView res = (TextView) findViewById(R.id.txtresult);
        res.setText(itemList.size()+" mensajes encontrados");
        smm.resumeList();
		super.onResume();
	}
	
	private class MainAction extends ActionBar.AbstractAction {
	    public MainAction(boolean isBack) {
	        super(R.drawable.ic_home);
	    }
	  
	    @Override
	    public void performAction(View view) {
	        // The home action opens the sliding menu instead of navigating back.
	        getSlidingMenu().showBehind();
	    }
	}
}
