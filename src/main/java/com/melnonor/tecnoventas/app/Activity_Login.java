/*
 * A password gate in front of the main screen: it shows the stored login name and compares the
 * typed password with the stored "pass" setting. The button and the Enter or D-pad center key both
 * call login(). On a match it opens Activity_Main and finishes; otherwise it writes a message to
 * the status text.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melnonor.tecnoventas.app.sql.SQLite;

public class Activity_Login extends Activity {
	private SQLite db;
	private TextView sts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		db = SQLite.getInstance(this);
		String usuario = db.getSetting("login");
		TextView usr = (TextView) findViewById(R.id.txtNombreUsuario);
		sts = (TextView) findViewById(R.id.txtStatus);
		sts.setText("");
		usr.setText(usuario);
		
		Button entrar = (Button) findViewById(R.id.btnEntrar);
		entrar.setOnClickListener(new View.OnClickListener() {
		     	public void onClick(View v) {
		     		login();
		     	}
		});
		
		EditText txtPass = (EditText) findViewById(R.id.txtPrecioUnit);
		// Reacts only on ACTION_DOWN so one key press calls login() once; returning true consumes
		// the key.
		txtPass.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		          switch (keyCode) {
		          case KeyEvent.KEYCODE_DPAD_CENTER:
		          case KeyEvent.KEYCODE_ENTER:
		            login();
		            return true;
		          default:
		            break;
		          }
		        }
		        return false;
		    }
		});
	}
	
	private void login(){
		EditText txtPass = (EditText) findViewById(R.id.txtPrecioUnit);
		    sts.setText("");
		    // An empty field gives its own message; otherwise the text must equal the stored
		    // setting exactly, case included.
		    if (txtPass.getText().length()>0){
				if (txtPass.getText().toString().equals(db.getSetting("pass").toString())){
					Intent main = new Intent(Activity_Login.this, Activity_Main.class);
					startActivity(main);
					// Finishing removes the login screen, so Back from the main screen does not
					// return here.
					finish();
				}else{
					sts.setText("Contraseña inválida.");
				}
			}else{
				sts.setText("Debe indicar una contraseña de acceso.");
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu, so no items are shown.
		return true;
	}
	
}
