/*
 * First-run wizard built on a ViewFlipper: Siguiente slides to the next page, and Acceder checks
 * the login. The login check runs on a background thread against register.php on the configured
 * host and sends the login, the password and the device model and build ID. Results come back to
 * the UI thread through handler. On "OK" it stores the rid, the credentials, autoSync=fullsync and
 * startAsistent=false, opens Activity_FullSync and flips forward. A failed connection is retried
 * once on the non-HTTPS host. Finalizar opens Start and closes the wizard.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melnonor.tecnoventas.app.sql.SQLite;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Asistente extends Activity {
	private ViewFlipper vf;
	private EditText login, emp, pass;
	private SQLite db;
	private Button sig, btnLogin;
	private ProgressDialog pDialog;
	/**
	 * Created on the main thread with the activity, so posted runnables run on the UI thread; the
	 * worker thread uses it for all dialog and view work.
	 */
	private Handler handler = new Handler();
	/**
	 * Written by the worker thread before it posts the runnable that reads them.
	 */
	private String response = "", responseMsj = "";
	private Toast toast;
	/**
	 * Starts at 0, so the first back press always shows the exit toast.
	 */
	private long lastBackPressTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_asistente);
		db = SQLite.getInstance(this);
		vf = (ViewFlipper) findViewById(R.id.vf);
		login = (EditText) findViewById(R.id.login);
		emp = (EditText) findViewById(R.id.EditText01);
		pass = (EditText) findViewById(R.id.passw);

		sig = (Button) findViewById(R.id.btnSiguiente);
		sig.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The new page enters from one parent width to the right while the old one leaves
				// one width to the left, both over 300 ms with acceleration.
				vf.setInAnimation(inFromRightAnimation());
				vf.setOutAnimation(outToLeftAnimation());
				vf.showNext();
			}
		});

		btnLogin = (Button) findViewById(R.id.btnAcceder);
		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vefificaLogin();
			}
		});

		Button btnFinalizar = (Button) findViewById(R.id.btnFinalizar);
		btnFinalizar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_Asistente.this, Start.class);
				startActivity(intent);
				finish();

			}
		});

		TextView txtLink = (TextView) findViewById(R.id.txtLink);
		txtLink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://appvendor.example"));
				startActivity(intent);
			}
		});
	}

	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(300);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		outtoLeft.setDuration(300);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private void vefificaLogin() {
		pDialog = new ProgressDialog(Activity_Asistente.this);
		pDialog.setMessage("Conectando con el servidor, por favor espere...");
		pDialog.setTitle("Verificando");
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		try {
			pDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Runnable runnable = new Runnable() {
			public void run() {
				String model = Build.MODEL;
				String device_id = Build.ID;
				JSONParser jsonparser = new JSONParser();

				// An empty clientHost is set to the main host resource before the first request.
				if (db.getLocalSetting("clientHost").length() == 0) {
					db.setLocalSetting("clientHost",
							getString(R.string.mainHost));
				}

				// Login and password are URI-encoded; the model and build ID are appended as they
				// are.
				JSONObject json = jsonparser.getJSONFromUrl(db
						.getLocalSetting("clientHost")
						+ "register.php?lg="
						+ Uri.encode(login.getText().toString())
						+ "&pw="
						+ Uri.encode(pass.getText().toString())
						+ "&dm="
						+ model
						+ "&di=" + device_id);

				// A null result is treated as a failed connection and takes the host-fallback path
				// below.
				if (json != null) {
					try {
						response = json.getString("response");
						// Any response other than "OK" shows the server's msj text. A missing key
						// throws JSONException, which leads to the generic connection-data
						// message.
						if (response.equals("OK")) {
							db.setSetting("rid", json.getString("rid"));

							db.setSetting("login", login.getText().toString());
							db.setSetting("pass", pass.getText().toString());
							db.setSetting("autoSync", "fullsync");
							db.setSetting("startAsistent", "false");

							handler.post(new Runnable() {
								public void run() {
									Intent intent = new Intent(Activity_Asistente.this,
											Activity_FullSync.class);
									startActivity(intent);
									pDialog.dismiss();
									vf.showNext();
								}
							});

						} else {
							responseMsj = json.getString("msj");
							handler.post(new Runnable() {
								public void run() {
									pDialog.dismiss();
									eDialog(responseMsj);
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							public void run() {
								eDialog("Datos incorrectos de conexión. Contacte a su proveedor de servicio.");
								pDialog.dismiss();
							}
						});
					}
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Read before dismissing: if the user already closed the progress
							// dialog, the final failure shows no error message.
							boolean wasShowing = pDialog.isShowing();
							pDialog.dismiss();

							// Retry once against the non-HTTPS host before reporting the failure; when that
							// fails too, the next attempt starts again from the HTTPS host
							if (!db.getLocalSetting("clientHost").equals(
									getString(R.string.mainHostUnsecure))) {
								db.setLocalSetting("clientHost",
										getString(R.string.mainHostUnsecure));
								// The retry shows a new progress dialog and starts a new thread.
								// It runs only once, because a second failure finds the non-HTTPS
								// host already set.
								vefificaLogin();
							} else {
								db.setLocalSetting("clientHost", getString(R.string.mainHost));
								if (wasShowing) {
									eDialog("Imposible comunicarse con el servidor de la empresa. Verifique su conexión a internet");
								}
							}
						}
					});

				}

			}
		};
		Thread thread = new Thread(runnable);
		thread.start();

	}

	/**
	 * Builds views, so callers on the worker thread reach it only through handler.
	 */
	public void eDialog(String mensaje) {
		AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
		dialogo.setTitle("Error");
		dialogo.setIcon(R.drawable.ic_error);
		dialogo.setMessage(mensaje);
		dialogo.setPositiveButton("Aceptar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
						dialogo1.cancel();
					}
				});
		dialogo.create();
		dialogo.show();
	}

	@Override
	public void onBackPressed() {
		// A second press within 4000 ms exits. A press at t stores t; a press at t+3000 fails the
		// test and exits, while a press at t+5000 shows the toast again.
		if (this.lastBackPressTime < System.currentTimeMillis() - 4000) {
			this.toast = Toast.makeText(this,
					"Presione nuevamente para salir del asistente",
					Toast.LENGTH_LONG);
			this.toast.show();
			this.lastBackPressTime = System.currentTimeMillis();
		} else {
			// Resetting the timestamp makes a later return to this screen start again from the
			// toast.
			if (this.toast != null) {
				this.toast.cancel();
				this.lastBackPressTime = 0;
			}
			super.onBackPressed();
		}
	}

}
