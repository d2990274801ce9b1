/*
 * Runs a client visit as a tabbed screen that hosts four child activities: pedido or presupuesto,
 * cobranza, fotos and finalizar. onCreate looks up the client of the visit row marked isSync = -1.
 * If none is found, it offers to keep or discard that visit through SessionCliente and returns to
 * Activity_Main. A long press on the first tab switches the local "isCot" setting, which decides
 * that tab's label. capturePhoto and onActivityResult load an image from the gallery or camera
 * into tblUpFotos for the current visit. onResume closes the screen once the session is no longer
 * active.
 */
package com.melnonor.tecnoventas.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Activity_Session extends SlidingActivity {

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	protected static final int CAMERA_REQUEST = 1888;
	protected static final int GALLERY_PICTURE = 1;
	private Intent pictureActionIntent = null;
	/**
	 * Row that MediaStore creates before the camera starts. The camera writes its picture there,
	 * and onActivityResult reads it back from this field because the result arrives in a later
	 * callback.
	 */
	private Uri imageUri;
	private String mCurrentPhotoPath;

	private ActionBar actionBar;
	private SQLite db;
	private SessionCliente session;
	private TabHost tabHost;
	private SlideMainMenu smm = new SlideMainMenu(this);
	/**
	 * These instances are used only for getClass() when building tab intents. The
	 * LocalActivityManager creates the activities that actually appear in the tabs.
	 */
	private ActivityTab_Pedido aPedido = new ActivityTab_Pedido();
	private ActivityTab_Cobranza aCobranza = new ActivityTab_Cobranza();
	private ActivityTab_Finalizar aFinalizar = new ActivityTab_Finalizar();
	private ActivityTab_Fotos aFotos = new ActivityTab_Fotos();
	/**
	 * Activity that asked for the photo. onActivityResult casts it to ActivityTab_Fotos and calls
	 * Reload after storing the image.
	 */
	private Activity currentAct;
	

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tabs);

		db =  SQLite.getInstance(this);

		smm.start();

		// Finds the name of a client whose codigo matches a visit still marked isSync = -1. limit
		// 1 keeps only one if several match.
		ArrayList<ContentValues> cbxcliente = db.getQuery("select nombre from clientes where codigo in (select tblUpVisitas.cliente from tblUpVisitas where isSync=-1) limit 1");
		if(cbxcliente.size()==0){
			// The session is created before the dialog so its buttons can call deleteSession. The
			// return skips all tab setup, so actionBar and tabHost are never assigned on this
			// path.
			session = new SessionCliente(this);
			clientNotFound();
			return;
		}

		ContentValues clien = cbxcliente.get(0);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Sesión de visita | "+Utils.latinDecodeString(clien.getAsString("nombre")));
		if(!smm.isTabletScreen())
			actionBar.setHomeAction(new MainAction(false));
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Intent-backed tabs need TabHost.setup with a LocalActivityManager, and the manager must
		// receive dispatchCreate first.
		LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, false);
		mLocalActivityManager.dispatchCreate(savedInstanceState);  
		tabHost = (TabHost) findViewById( android.R.id.tabhost );  
		tabHost.setup(mLocalActivityManager);

		// "cot" labels the first tab Presupuesto. Any other value, including empty, labels it
		// Pedido.
		String isCot=SQLite.getLocalSetting("isCot");
		String labelTab;
		if(isCot.equals("cot")){
			labelTab = "Presupuesto";
		}else{
			labelTab = "Pedido";
		}
		TabSpec mTab1 = tabHost.newTabSpec(labelTab);  
		View view = createTabView( tabHost.getContext(), labelTab);
		mTab1.setIndicator(view);  
		mTab1.setContent(  new Intent(this, aPedido.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) );

		// Acts only while the first tab is selected. Returning false leaves the long click
		// unconsumed. An empty setting asks for confirmation before storing "cot" and labelling
		// the tab Cotización. "cot" switches to "ped" with the Pedido label, and any other value
		// switches to "cot" with the Presupuesto label.
		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(tabHost.getCurrentTab() != 0)
					return false;
				String isCotz=SQLite.getLocalSetting("isCot");
				Log.d("Tag press",isCotz);
				if(isCotz.length() == 0){
					new AlertDialog.Builder(Activity_Session.this)
					.setTitle("Tipo de documento")
					.setMessage("Desea activar el modo de tipo de documento Pedido / Presupuesto?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SQLite.setLocalSetting("isCot", "cot");
							// Assumes the lay_tb root is a LinearLayout whose first child is the
							// label TextView.
							LinearLayout tab1 = (LinearLayout)tabHost.getTabWidget().getChildAt(0);
							TextView tabLabel = (TextView)tab1.getChildAt(0);
							tabLabel.setText("Cotización");
							Toast.makeText(Activity_Session.this, "Se ha cambiado al modo Presupuesto!",Toast.LENGTH_LONG).show();
						}})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}else{
					LinearLayout tab1 = (LinearLayout)tabHost.getTabWidget().getChildAt(0);
					TextView tabLabel = (TextView)tab1.getChildAt(0);
					if(isCotz.equals("cot")){
						SQLite.setLocalSetting("isCot", "ped");
						tabLabel.setText("Pedido");
						Toast.makeText(Activity_Session.this, "Se ha cambiado al modo Pedido!",Toast.LENGTH_LONG).show();	
					}else{
						SQLite.setLocalSetting("isCot", "cot");
						tabLabel.setText("Presupuesto");
						Toast.makeText(Activity_Session.this, "Se ha cambiado al modo Presupuesto!",Toast.LENGTH_LONG).show();
					}
				}
				return false; 
			}
		});

		TabSpec mTab2 = tabHost.newTabSpec("Cobranza");  
		view = createTabView( tabHost.getContext(), "Cobranza");  
		mTab2.setIndicator(view);  
		mTab2.setContent(  new Intent(this, aCobranza.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)  );  

		TabSpec mTab4 = tabHost.newTabSpec("Fotos");  
		view = createTabView( tabHost.getContext(), "Fotos");  
		mTab4.setIndicator(view);  
		// Only the Fotos tab also carries FLAG_ACTIVITY_FORWARD_RESULT.
		mTab4.setContent(  new Intent(this, aFotos.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT) );  

		TabSpec mTab5 = tabHost.newTabSpec("Finalizar");
		view = createTabView( tabHost.getContext(), "Finalizar");  
		mTab5.setIndicator(view);  
		mTab5.setContent(  new Intent(this, aFinalizar.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)  );
		
		// Tabs get their index in the order they are added. The first one is index 0, which the
		// long-press check relies on.
		tabHost.addTab(mTab1);  
		tabHost.addTab(mTab2);  
		tabHost.addTab(mTab4);  
		tabHost.addTab(mTab5);  

		// Created last, after the tabs exist. onResume then asks it whether the visit is still
		// active.
		session = new SessionCliente(this);
	}

	private static View createTabView(final Context context, final String text) {  
		View view = LayoutInflater.from(context).inflate(R.layout.lay_tb, null);  
		TextView tv = (TextView) view.findViewById(R.id.tabsText);  
		tv.setText(text);  
		return view;  
	}  
	/**
	 * An inactive session finishes the activity, but super.onResume is still called because
	 * Android requires it on every onResume.
	 */
	protected void onResume() {
		if(!session.isActive()){
			finish();
		}
		smm.resumeList();
		super.onResume();
	}

	/**
	 * Both choices call deleteSession, with true for the button that keeps the order data and
	 * false for the one that cancels the visit. Both then open Activity_Main and close this
	 * screen.
	 */
	public void clientNotFound(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Error en la visita");
		alert.setMessage("Por algún motivo el cliente ya no se encuentra registrado, puede ser que su cógido cambió o el administrador lo bloqueó. Seleccione una acción");  
		alert.setPositiveButton("Cerrar y mantener datos del pedido",
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				session.deleteSession(true);
				Intent intent = new Intent(Activity_Session.this, Activity_Main.class);
				startActivity(intent);
				finish();
			}
		});  
		alert.setNegativeButton("Cancelar la visita",
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				session.deleteSession(false);
				Intent intent = new Intent(Activity_Session.this, Activity_Main.class);
				startActivity(intent);
				finish();
			}
		});  
		alert.show(); 
	}


	private class MainAction extends ActionBar.AbstractAction{
		public MainAction(boolean isBack){
			super(isBack ? R.drawable.ic_action_back : R.drawable.ic_home);
		}

		@Override
		public void performAction(View view) {
			getSlidingMenu().showBehind();

		}

	}
	
	public void capturePhoto(final Activity _currentAct){
		currentAct = _currentAct; 
		AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_Session.this);
		dialog.setTitle("Opciones de carga de foto");
		dialog.setMessage("Indique el método de carga de la foto");

		dialog.setPositiveButton("Dispositivo", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pictureActionIntent = new Intent(Intent.ACTION_PICK, null);
				pictureActionIntent.setType("image/*");
				startActivityForResult(Intent.createChooser(pictureActionIntent, "Seleccionar Imagen"), GALLERY_PICTURE);
			}
		});

		dialog.setNegativeButton("Cámara", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "TecnoVentasPic "+session.getCodigo());
				values.put(MediaStore.Images.Media.DESCRIPTION, "TecnoVentas Picture");
				imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, CAMERA_REQUEST);
			}
		});

		dialog.show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery image goes through ImageCompress from its URI string. A camera image is
		// reloaded from imageUri and recompressed as JPEG at quality 80. Any exception in either
		// path only shows a toast.
		if (requestCode == GALLERY_PICTURE) {
			if (resultCode == RESULT_OK) {  
				try {
					Uri selectedImage = data.getData();
					ImageCompress imgProc = new ImageCompress(this);
					insertPhotoStream(imgProc.compressImageStream(selectedImage.toString()));
					((ActivityTab_Fotos)this.currentAct).Reload();
				}catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Ocurrio un error durante la carga de la imagen", Toast.LENGTH_SHORT).show();
				}
			}else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Carga de imagen cancelada", Toast.LENGTH_SHORT).show();
			}
		}else if (requestCode == CAMERA_REQUEST) {
			if (resultCode == RESULT_OK) {
				try {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					insertPhotoStream(stream);
					((ActivityTab_Fotos)this.currentAct).Reload();
				}catch  (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Ocurrio un error durante la carga de la imagen", Toast.LENGTH_SHORT).show();
				}
			}else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Carga de imagen cancelada", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}
	
	/**
	 * The bytes are Base64-encoded with DEFAULT, which inserts line breaks. codigo is the current
	 * time in whole seconds, so two photos stored within the same second get the same codigo.
	 * isSync = -1 uses the same marker that onCreate looks for on visits.
	 */
	public void insertPhotoStream(ByteArrayOutputStream s){
		String photo = Base64.encodeToString(s.toByteArray(), Base64.DEFAULT);
		ContentValues value = new ContentValues();
		value.put("codigo", String.valueOf(System.currentTimeMillis()/1000));
		value.put("visita", session.getCodigo());
		value.put("foto", photo);
		value.put("isSync", -1);
		db.insert("tblUpFotos", value);
	}


}
