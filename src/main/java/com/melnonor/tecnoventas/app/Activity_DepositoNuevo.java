/*
 * Builds the screen for entering a new deposit: a tab host with three embedded activities
 * (collections, data, photos), a sliding menu and an action bar with a save action. Photos from
 * the gallery or the camera come back through onActivityResult, are turned into bytes,
 * Base64-encoded and inserted into tblUpFotosDep with an empty deposito and isSync -1. The deposit
 * being edited is the tblUpDepositos row whose codigo is the placeholder 'new'. Saving checks that
 * row's required columns, then replaces 'new' with a seconds timestamp and stamps the pending
 * photos with the same value, which links photos to the deposit.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Activity_DepositoNuevo extends SlidingActivity {

	private ActionBar actionBar;
	private TabHost tabHost;
	/**
	 * Shared database helper used by the photo inserts and by the save action.
	 */
	private SQLite db = SQLite.getInstance(this);
	private SlideMainMenu smm = new SlideMainMenu(this);
	/**
	 * Only their classes are used, through getClass(), to build the tab intents.
	 */
	private ActivityTab_DepCobs aCobs = new ActivityTab_DepCobs();
	private ActivityTab_DepDatos aDatos = new ActivityTab_DepDatos();
	private ActivityTab_DepFotos aFotos = new ActivityTab_DepFotos();

	// Camera functions
	private Uri imageUri;
	/**
	 * The two request codes let onActivityResult tell a gallery pick from a camera capture.
	 */
	protected static final int CAMERA_REQUEST = 1888;
	protected static final int GALLERY_PICTURE = 1;
	private Intent pictureActionIntent = null;
	/**
	 * Holds the "file:"-prefixed path of the last file made by createImageFile.
	 */
	private String mCurrentPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tabs);

		/**
		 * Definir el menu
		 */
		smm.start();
		/*** Termina geni menu */

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Nuevo depósito");

		// On phones the home action opens the sliding menu; on tablets no home action is set.
		if (!smm.isTabletScreen())
			actionBar.setHomeAction(new MainAction(false));

		actionBar.setDisplayHomeAsUpEnabled(true);

		// With single set to false the manager keeps all three tab activities alive together;
		// dispatchCreate passes on the saved state, and setup with the manager is required before
		// tabs with intent content can be added.
		LocalActivityManager mLocalActivityManager = new LocalActivityManager(
				this, false);
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(mLocalActivityManager);

		TabHost.TabSpec tspec1 = tabHost.newTabSpec("Cobranzas");
		tspec1.setIndicator(createTabView(tabHost.getContext(), "Cobranzas"))
				.setContent(
						new Intent(this, aCobs.getClass())
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		TabHost.TabSpec tspec2 = tabHost.newTabSpec("Datos");
		tspec2.setIndicator(createTabView(tabHost.getContext(), "Datos"))
				.setContent(
						new Intent(this, aDatos.getClass())
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		// Unlike the other two tabs, the Fotos intent also carries FLAG_ACTIVITY_FORWARD_RESULT.
		TabHost.TabSpec tspec3 = tabHost.newTabSpec("Fotos");
		tspec3.setIndicator(createTabView(tabHost.getContext(), "Fotos"))
				.setContent(
						new Intent(Activity_DepositoNuevo.this,
								aFotos.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_FORWARD_RESULT));

		// The order of adding sets the tab indexes (Cobranzas 0, Datos 1, Fotos 2); the first tab
		// added is the one shown first.
		tabHost.addTab(tspec1);
		tabHost.addTab(tspec2);
		tabHost.addTab(tspec3);

		actionBar.addAction(new saveAction());
	}

	// create layout for tab
	private static View createTabView(final Context context, final String text) {
		// Inflates lay_tb and puts the label in its tabsText view; each of the three tabs uses one
		// as its indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.lay_tb, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	@Override
	protected void onResume() {
		smm.resumeList();
		super.onResume();
	}

	/**
	 * Asks for the photo source: "Dispositivo" opens a chooser for any image content under
	 * GALLERY_PICTURE, and "Cámara" starts ACTION_IMAGE_CAPTURE under CAMERA_REQUEST. imageUri is
	 * cleared so an earlier capture's row is not reused.
	 */
	public void capturePhoto() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Opciones de carga de foto");
		alert.setMessage("Indique el método de carga de la foto");
		this.imageUri = null;

		alert.setPositiveButton("Dispositivo",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						pictureActionIntent = new Intent(
								Intent.ACTION_GET_CONTENT, null);
						pictureActionIntent.setType("image/*");
						pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
						pictureActionIntent.putExtra("return-data", true);
						startActivityForResult(Intent.createChooser(
								pictureActionIntent, "Seleccionar Imagen"),
								GALLERY_PICTURE);
					}
				});

		alert.setNegativeButton("Cámara", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Title and description are only written when the MediaStore row is inserted,
				// which happens on API 19 and below.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE,
						"fvCase_Photo.jpg");
				values.put(MediaStore.Images.Media.DESCRIPTION,
						"fvCase Image Photo");

				// Up to API 19 an empty MediaStore entry is created before the camera starts, so
				// there is a target for EXTRA_OUTPUT. Above it none is passed, so none is created.
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
					imageUri = getContentResolver().insert(
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						values);
				Intent cameraIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

				// Above API 19 the camera starts only when some activity resolves the intent; if
				// none does, nothing happens and no message is shown.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
					if (cameraIntent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(cameraIntent, CAMERA_REQUEST);
					}
				} else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							imageUri);
					cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
							1);
					startActivityForResult(cameraIntent, CAMERA_REQUEST);
				}

			}
		});

		alert.show();
	}

	/**
	 * Names the file JPEG_ plus a yyyyMMdd_HHmmss timestamp plus "_", to which createTempFile adds
	 * its own unique part and ".jpg", in the public Pictures directory. It throws IOException when
	 * the file cannot be created.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
				);

		mCurrentPhotoPath = "file:" + image.getAbsolutePath();
		return image;
	}

	/**
	 * Starts a capture that writes into a new file; when createImageFile fails, the exception is
	 * ignored, photoFile stays null and no camera is started.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File

			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, 1);
			}
		}
	}

	/**
	 * Opens the content read-only through the content resolver and decodes the full image; the
	 * descriptor is closed once decoding returns.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor = getContentResolver()
				.openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor
				.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}

	/**
	 * Scales so the longer side becomes maxSize and keeps the aspect ratio with integer math; for
	 * example 4000x3000 with maxSize 800 gives height 3000*800/4000 = 600 and width 800, and a
	 * square image takes the else branch and becomes maxSize by maxSize. Smaller images are
	 * enlarged.
	 */
	private Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();

		if (width > height) {
			height = height * maxSize / width;
			width = maxSize;
		} else {
			width = width * maxSize / height;
			height = maxSize;
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("carga de fotos", requestCode + "");
		switch (requestCode) {

		case (GALLERY_PICTURE):
			if (resultCode == RESULT_OK) {
				try {
					// The gallery URI is handed to ImageCompress as a string and its output stream
					// is stored as is; any exception, including a null data intent, ends in the
					// error toast.
					Uri selectedImageUri = data.getData();
					ByteArrayOutputStream bASos = new ImageCompress(
							this).compressImageStream(selectedImageUri
							.toString());
					insertPhotoStream(bASos);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(),
							"Ocurrio un error durante la carga de la imagen",
							Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled Image capture
				Toast.makeText(getApplicationContext(),
						"Carga de imagen cancelada", Toast.LENGTH_SHORT).show();
			}
			break;

		case (CAMERA_REQUEST):
			if (resultCode == RESULT_OK) {

				// Above API 19 no output URI is set and the camera returns the bitmap in the intent's
				// "data" extra. Up to API 19 it wrote the photo into imageUri and returns no data.
				Bitmap photo = (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) ? (Bitmap) data.getExtras().get("data") : BitmapFactory.decodeFile(getRealPathFromURI(imageUri));
				// The camera bitmap is stored as JPEG at quality 100.
				ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, bAOS);
				insertPhotoStream(bAOS);

			} else if (resultCode == RESULT_CANCELED) {
				// user cancelled Image capture
				Toast.makeText(getApplicationContext(),
						"Carga de imagen cancelada", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;

		}

	}

	/**
	 * Returns a new bitmap rotated by angle degrees with filtering; the result takes the rotated
	 * bounds, so 90 degrees swaps width and height.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Reads the file path from the DATA column of the first row the MediaStore query returns;
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Insertar en base de datos
	 */
	public void insertPhoto(Bitmap bit) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect here.
		bit.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		// Base64.DEFAULT inserts line breaks in the output.
		String b64 = Base64.encodeToString(byteArray, Base64.DEFAULT);

		ContentValues values = new ContentValues();
		// codigo is Unix time in seconds, so two photos inserted within the same second get the
		// same codigo.
		values.put("codigo", String.valueOf(System.currentTimeMillis() / 1000)); // actual
	                                   // timestamp

		values.put("deposito", "");
		values.put("foto", b64);
		values.put("isSync",-1);
		db.insert("tblUpFotosDep", values);

	}
	
	/**
	 * Stores rows in the same layout as insertPhoto, but takes bytes that are already compressed,
	 * so the caller picks the format (JPEG from the camera, ImageCompress output from the
	 * gallery).
	 */
	public void insertPhotoStream(ByteArrayOutputStream bASos) {

		String b64 = Base64.encodeToString(bASos.toByteArray(), Base64.DEFAULT);

		ContentValues values = new ContentValues();
		values.put("codigo", String.valueOf(System.currentTimeMillis() / 1000)); 

		values.put("deposito", "");
		values.put("foto", b64);
		values.put("isSync", -1);
		db.insert("tblUpFotosDep", values);

	}

	/********* Barra de acción *********/

	private class saveAction extends ActionBar.AbstractAction {

		public saveAction() {
			super(R.drawable.ic_action_save);

		}

		/**
		 * Saving is allowed only when the 'new' row has non-empty monto, fecha, cobranzas and
		 * banco; a NULL column also fails, since length(NULL) is NULL.
		 */
		@Override
		public void performAction(View view) {

			// comprobar si hay campos vacios
			ArrayList<ContentValues> completos = db
					.getQuery("select * from tblUpDepositos where codigo='new' and length(monto)>0 and length(fecha)>0 and length(cobranzas)>0 and length(banco)>0");

			if (completos.size() > 0) {
				// hay datos, continuar con guardado
				new AlertDialog.Builder(Activity_DepositoNuevo.this)
						.setTitle("Guardar")
						.setMessage(
								"Seguro que desea guardar este registro?, no habrá vuelta atrás.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// reemplaza el codigo 'new' por el actual
										String timestamp = String
												.valueOf(System
														.currentTimeMillis() / 1000);

										// One timestamp string is used for both updates, so every
										// pending photo gets the new codigo of the deposit as its
										// deposito, and isSync 0 marks both for syncing. Any photo
										// with isSync -1 or an empty deposito is linked, including
										// ones from an earlier unsaved session.
										db.execute("update tblUpDepositos set codigo='"
												+ timestamp
												+ "', isSync=0 where codigo='new'");
										
										db.execute("update tblUpFotosDep set deposito = '"+timestamp+"', isSync=0 where deposito='' or isSync=-1");

										Toast.makeText(
												Activity_DepositoNuevo.this,
												"Depósito guardado con éxito",
												Toast.LENGTH_LONG).show();
										// The activity finishes once both updates have run; the
										// list screen reloads in its onResume.
										finish();
										dialog.dismiss();
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			} else {
				// Nothing is written when any required field is empty; only this message is shown.
				new AlertDialog.Builder(Activity_DepositoNuevo.this)
						.setTitle("Error al guardar")
						.setMessage(
								"No se puede guardar el depósito debido a que faltan campos por llenar. Por favor verifique que todos los campos esten llenos.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}

		}

	}

	/**
	 * *********************** ACTIONBAR **********************
	 */

	private class MainAction extends ActionBar.AbstractAction {
		/**
		 * isBack picks the back or the home icon; this activity passes false, so the home icon is
		 * used.
		 */
		public MainAction(boolean isBack) {
			super(
					(isBack) ? com.melnonor.tecnoventas.app.R.drawable.ic_action_back
							: com.melnonor.tecnoventas.app.R.drawable.ic_home);
		}

		@Override
		public void performAction(View view) {
			// Opens the sliding menu behind the content.
			getSlidingMenu().showBehind();
		}
	}

}
