/*
 * Lists local users as message recipients with their unread counts and opens Activity_Mensajes for
 * the user tapped. onResume reloads the users into itemList each time. The click listener set in
 * onCreate indexes that same list, which stays aligned with the adapter rows because both are
 * built in one loop over it. With a single user the chooser is skipped and that conversation opens
 * directly. An empty table is first given an admin user.
 */
package com.melnonor.tecnoventas.app;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.util.ArrayList;
import java.util.HashMap;

public class Activity_MensajesMain extends SlidingActivity {

	private ActionBar actionBar;
	private SQLite db;
	private ListView list;
	private ArrayList<HashMap<String, Object>> li;
	private ArrayList<ContentValues> itemList;
	private SlideMainMenu smm = new SlideMainMenu(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	setContentView(R.layout.activity_list);
    	db = SQLite.getInstance(this);
    	list = (ListView)findViewById(R.id.lista);
    	actionBar = (ActionBar)findViewById(R.id.actionbar);
    	actionBar.setTitle("Usuarios disponibles");
    	
    	if (!smm.isTabletScreen())
        	actionBar.setHomeAction(new MainAction(false));
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	    	
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position matches itemList because the adapter rows were built from it in the
				// same order.
				String user = itemList.get(position).getAsString("codigo");
            	Intent intent = new Intent(Activity_MensajesMain.this, Activity_Mensajes.class);
            	intent.putExtra("usuario", user);
            	startActivity(intent);
			}
		});
        smm.start();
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
	
	@Override
	protected void onResume() {
		smm.resumeList();
		super.onResume();
		itemList = db.getQuery("select * from usuarios");
		// An empty usuarios table gets a default admin row, so there is always someone to message.
		if (itemList.size() == 0){
			db.execute("insert into usuarios (codigo,nombre) values ('admin', 'Administrador')");
		    itemList = db.getQuery("select * from usuarios");
		}
		// With exactly one user the chooser is skipped: the conversation opens and this activity
		// finishes, so going back does not return here.
		if (itemList.size() == 1){
			String user = itemList.get(0).getAsString("codigo");
        	Intent intent = new Intent(this, Activity_Mensajes.class);
        	intent.putExtra("usuario", user);
        	startActivity(intent);
        	finish();
		} else {
			li = new ArrayList<HashMap<String, Object>>();
	        HashMap<String, Object> item;
	        ContentValues curr;
	        ArrayList<ContentValues> row = null;
	        for (int i = 0; i < itemList.size(); i++){
	        	curr = itemList.get(i);
	        	item = new HashMap<String, Object>();
				item.put("title", curr.getAsString("nombre"));
				// Unread means status below 2, the same rule Activity_Mensajes clears when it sets
				// status 3.
				row = db.getQuery("select count(*) as cant from mensajes where usuario = "+DatabaseUtils.sqlEscapeString(curr.getAsString("codigo"))+" and status < 2");
				item.put("subtitle", row.get(0).getAsString("cant")+" sin leer");
				li.add(item);
	        }	
	        Adapter_ListSimple3 adapter1 = new Adapter_ListSimple3(this, li);
	        list.setAdapter(adapter1);
	        TextView res = (TextView) findViewById(R.id.txtresult);
	        res.setText(itemList.size()+" usuarios");
		}
	}
}
