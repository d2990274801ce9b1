/*
 * Builds the account screen as a tab host whose tabs each run a separate activity through a
 * LocalActivityManager, with a sliding menu and an action bar that carries a user-switch action.
 * onCreate creates that manager, restores it from the saved state and hands it to the TabHost
 * before any tab is added. The resume, pause and destroy callbacks forward to the same manager so
 * the embedded tab activities follow this activity's lifecycle. The options menu offers an update
 * download, a confirmed restore that empties the synced tables and restarts at Start, and a
 * cleanup that rebuilds every table without duplicate rows on a background thread. Choosing or
 * adding a user swaps the shared SQLite instance held in db, calls AppService.connect and restarts
 * at Start.
 */
package com.melnonor.tecnoventas.app;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.slidingmenu.lib.app.SlidingActivity;
import com.melnonor.tecnoventas.app.sql.SQLite;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Pantalla de la cuenta que muestra las pestañas de resumen, presupuestos,
 * pedidos, cobranzas y opciones del sistema
 *
 */

public class Activity_MiCuenta extends SlidingActivity {
    /**
     * Created in the constructor, started in onCreate and refreshed with resumeList in onResume.
     */
    private SlideMainMenu smm;
    private ActionBar actionBar;
    /**
     * Reassigned by both user-switch handlers to the instance returned by SQLite.changeInstance,
     * so any handler that runs later uses the newly selected database.
     */
    private SQLite db;
    private TabHost tabHost;
    /**
     * Owns the tab activities; each lifecycle callback below must forward to it, or the tab
     * contents would not be resumed, paused or destroyed with this screen.
     */
    private LocalActivityManager mLocalActivityManager;

    /**
     * The menu helper is built before onCreate runs, so it already exists when onCreate calls
     * start().
     */
    public Activity_MiCuenta() {
        smm = new SlideMainMenu(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; Android throws if one is
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tabs);

        // Shared database used by the menu handlers and by UserAction until a user switch replaces
        // it.
        db = SQLite.getInstance(this);

        // Reflection sets ViewConfiguration's private sHasPermanentMenuKey to false for this
        // configuration, so the system treats the device as having no permanent menu key; if the
        // field is absent or inaccessible the exception is swallowed and the screen loads
        // normally.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }

        smm.start();

        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle("Mi cuenta");
        // On phone-sized screens the home icon opens the sliding menu through MainAction; on
        // tablets no home action is set.
        if (!smm.isTabletScreen()) {
            actionBar.setHomeAction(new MainAction(false));
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        //Se agrega la accion de cambiar usuario a la barra de acciones
        actionBar.addAction(new UserAction());

        //Menu setup
        mLocalActivityManager = new LocalActivityManager(this, false);
        // Restores the child activities' state from the saved bundle; it must run before
        // tabHost.setup, because a TabHost whose tabs use Intents as content needs an already
        // created manager.
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Setup with the manager is what lets each tab's Intent start an activity as its content;
        // plain setup() cannot host activity content.
        tabHost.setup(mLocalActivityManager);

        //Tabs defs
        TabHost.TabSpec tab0 = tabHost
                .newTabSpec("General")
                .setIndicator(createTabView(tabHost.getContext(), "General"))
                .setContent(new Intent(this, new ActivityTab_Resumen().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)), tab01 = tabHost
                .newTabSpec("Presupuestos")
                .setIndicator(createTabView(tabHost.getContext(), "Presupuestos"))
                .setContent(new Intent(this, new ActivityTab_Cots().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)), tab2 = tabHost
                .newTabSpec("Pedidos")
                .setIndicator(createTabView(tabHost.getContext(), "Pedidos"))
                .setContent(new Intent(this, new ActivityTab_Sync().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)), tab3 = tabHost
                .newTabSpec("Cobranzas")
                .setIndicator(createTabView(tabHost.getContext(), "Cobranzas"))
                .setContent(new Intent(this, new ActivityTab_Cobs().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)), tab4 = tabHost
                .newTabSpec("Resumen")
                .setIndicator(createTabView(tabHost.getContext(), "Resumen"))
                .setContent(new Intent(this, new ActivityTab_Resumen2().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)), tab5 = tabHost
                .newTabSpec("Sistema")
                .setIndicator(createTabView(tabHost.getContext(), "Sistema"))
                .setContent(new Intent(this, new ActivityTab_Opciones().getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

		/* Add tabs to tabHost */
        tabHost.addTab(tab0);
        // Tabs appear in the order they are added, not declared: General, Resumen, then
        // Presupuestos when allowed, Pedidos, Cobranzas and Sistema; General, added first, is the
        // tab shown at start.
        tabHost.addTab(tab4);
        // The Presupuestos tab is added only when the local setting isCot is non-empty;
        // Activity_Pedido stores "ped" there when it converts a presupuesto, so the tab shows from
        // the next time this screen is created.
        if (SQLite.getLocalSetting("isCot").length() > 0) {
            tabHost.addTab(tab01);
        }
        tabHost.addTab(tab2);
        tabHost.addTab(tab3);
        tabHost.addTab(tab5);
    }

    /**
     * Inflates lay_tb with no parent so the view can serve as a tab indicator, colors its layout
     * with actionbar_background_start and sets the label; every call returns a new view, one per
     * tab.
     */
    private static View createTabView(final Context context, final String text) {
        final View view = LayoutInflater.from(context).inflate(R.layout.lay_tb, null);
        final TextView tv = (TextView) view.findViewById(R.id.tabsText);
        final LinearLayout lin = (LinearLayout) view.findViewById(R.id.tabsLayout);
        lin.setBackgroundColor(context.getResources().getColor(R.color.actionbar_background_start));
        tv.setText(text);
        return view;
    }

    @Override
    protected void onResume() {
        // The menu list is refreshed first, and the tab activities are resumed only after the
        // host's own onResume.
        smm.resumeList();
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the child activities are being finished as well or
        // only paused.
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing isFinishing lets the manager finish the tab activities when this screen is
        // finishing.
        mLocalActivityManager.dispatchDestroy(isFinishing());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_micuenta, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items

        //Si seleccionamos la opcion de descargar la actualizacion
        if (item.getTitle().equals(getResources().getString(R.string.menu_descargar))) {
            // Items are matched by their title text against string resources, each in its own if,
            // so a title matching none of them does nothing and still falls through to return
            // true.
            Intent i = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW hands the package address to whichever installed app handles that URL.
            i.setData(Uri.parse("https://updates.example/app/app.apk"));
            startActivity(i);
        }

        //Si seleccionamos la opcion de restaurar los datos de la cuenta
        if (item.getTitle().equals(getResources().getString(R.string.menu_restaurar))) {

            // Nothing is changed until Aceptar is pressed; Cancelar has a null listener, which
            // only dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Restaurar datos")
                    .setMessage("¿Está seguro que desea restaurar toda la información de su cuenta?. Debe poseer una conexión a internet estable.")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Initialize settings for a full sync
                            db.setSetting("autoSync", "fullsync");
                            // Both settings are written before the wipe, so they are already
                            // stored when Start is launched below.
                            db.setSetting("startAsistent", "false");

                            //Empty database
                            final ArrayList<ContentValues> createdTables = db
                                    .getQuery("select * from tblSync where cast(last as integer)>0 order by cast(last as integer) desc");
                            // Only tables that tblSync lists with a positive last value are
                            // emptied, highest last first; rows whose last casts to 0 are skipped.
                            // Rows are deleted but the tables remain.
                            for (final ContentValues values : createdTables) {
                                db.execute("delete from " + values.getAsString("tabla"));
                            }

                            // tblSync is emptied only after the loop, because the loop read its
                            // table list from it.
                            db.execute("delete from tblSync");
                            // VACUUM compacts the database file after the deletes.
                            db.execute("VACUUM");

                            //Creamos el intent de reinicio de la aplicacion
                            Intent intent = new Intent(getApplicationContext(), Start.class);
                            // CLEAR_TOP plus finish() leaves Start as the screen in front, running
                            // over the emptied tables.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            //Cerramos la activity actual
                            finish();
                        }
                    })
                    .setNegativeButton("Cancelar", null).show();
        }

        //Si seleccionamos la opcion de limpiar la base de datos
        if (item.getTitle().equals(getResources().getString(R.string.menu_limpiar))) {

            // Indeterminate, non-cancelable dialog that stays up until the worker thread dismisses
            // it at the end.
            final ProgressDialog progress = ProgressDialog.show(this,
                    "Limpiando base de datos del sistema",
                    "Por favor espere, no cierre la aplicación, espere a que se cierre la ventana...",
                    true);
            progress.setCancelable(false);

            // The rebuild runs on its own thread so the table copies do not block the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    AppService as = AppService.getInstance();
                    // Spins until AppService reports no download running, then sets pauseDownload
                    // so none starts while tables are being renamed and recreated.
                    while (as.isRunningDownload) {
                    }
                    // The previous pause flag and autoSync value are saved here so both can be put
                    // back when the rebuild ends.
                    boolean paused = as.pauseDownload;
                    String autoSync = db.getSetting("autoSync");
                    as.pauseDownload = true;
                    db.setSetting("autoSync", "false");
                    //Se recrea cada tabla sin filas duplicadas
                    for (String table : db.listTables()) {
                        // Each table is renamed to name_tmp, recreated from select distinct * of
                        // that copy and the copy dropped, so rows identical in every column
                        // collapse to one, e.g. three equal rows become one. A table made with
                        // create table as select gets the selected columns and data but not the
                        // old constraints or indexes.
                        db.execute("alter table " + table + " rename to " + table
                                + "_tmp");
                        db.execute("create table " + table + " as select distinct * from "
                                + table + "_tmp");
                        db.execute("drop table " + table + "_tmp");
                        try {
                            // Waits 300 ms between tables; an interruption is only printed and the
                            // loop goes on to the next table.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    // Puts back the pause state saved before the loop rather than forcing
                    // downloads to resume.
                    as.pauseDownload = paused;
                    // autoSync ends as it was before the cleanup.
                    db.setSetting("autoSync", autoSync);
                    db.execute("VACUUM");
                    // Closes the blocking dialog only after every table is rebuilt and the file
                    // vacuumed.
                    progress.dismiss();

                }
            }).start();
        }
        // Every selection, matched or not, is reported as handled.
        return true;
    }

    /**
     * Clase que muestra todos los usuarios disponibles QUE EXISTEN EN EL APARATO ACTUAL para realizar un cambio de usuario
     *
     */
    private class UserAction extends ActionBar.AbstractAction {

        public UserAction() {
            super(R.drawable.ic_user);
        }

        @Override
        public void performAction(View view) {

            // The list position of each user is taken as its database index, both for the checked
            // item and for changeInstance.
            final ArrayList<String> aUsers = db.getUsersList();

            // The array is sized to the list so toArray fills it in place.
            String[] users = new String[aUsers.size()];
            // The row checked at open is db.getActiveDb(); tapping a row passes its position,
            // which, to SQLite.changeInstance on a background thread.
            AlertDialog dialog = new AlertDialog.Builder(Activity_MiCuenta.this).setTitle("Cambiar de usuario").setSingleChoiceItems(aUsers.toArray(users), db.getActiveDb(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // The chooser closes before the switch starts, so it is not left open behind
                    // the restart.
                    dialog.cancel();
                    // Waits for a running download off the UI thread, then restarts on it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final AppService as = AppService.getInstance();
                            // Same wait as the cleanup: the database is not swapped while a
                            // download is running, and pauseDownload blocks new ones until connect
                            // has run.
                            while (as.isRunningDownload) {
                            }
                            as.pauseDownload = true;
                            db = SQLite.changeInstance(which);
                            as.connect();
                            as.pauseDownload = false;
                            // The restart is posted to the UI thread; NEW_TASK with CLEAR_TASK
                            // empties the whole task, so no screen opened on the old database
                            // remains.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), Start.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }).start();
                }
            }).setPositiveButton("Agregar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Agregar closes the chooser and asks for a second confirmation before a new
                    // database is created.
                    dialog.cancel();

                    new AlertDialog.Builder(Activity_MiCuenta.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Agregar usuario")
                            .setMessage("¿Está seguro que desea agregar un nuevo usuario?. Debe poseer una conexión a internet estable. No habrá vuelta atrás!")
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Obtenemos la instancia y nos movemos a la siguiente base de datos
                                    // The new user takes the index after the last listed user, so
                                    // with two users it gets 2, whichever of them is active.
                                    db = SQLite.changeInstance(db.getUsersList().size());
                                    // Unlike the row-selection path, this swap and connect run
                                    // directly in the click handler, with no wait on
                                    // isRunningDownload.
                                    AppService.getInstance().connect();

                                    //Start settings
                                    db.setSetting("autoSync", "false");
                                    // A new user starts with autoSync false and startAsistent
                                    // true, whereas the restore path stores startAsistent false.
                                    db.setSetting("startAsistent", "true");

                                    //Creamos el intent de reinicio de la aplicacion
                                    Intent intent = new Intent(getApplicationContext(), Start.class);
                                    // CLEAR_TOP only, unlike the row-selection path, which clears
                                    // the whole task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);

                                    //Cerramos la activity actual
                                    finish();
                                }
                            })
                            .setNegativeButton("Cancelar", null).show();
                }
            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelar only closes the chooser; the active database is unchanged.
                    dialog.cancel();
                }
            }).create();
            dialog.show();
        }
    }

    /**
     * Clase para abrir el menu deslizable
     *
     */
    private class MainAction extends ActionBar.AbstractAction {

        public MainAction(boolean isBack) {
            // Callers here always pass false for isBack, so the home icon is used.
            super(isBack ? R.drawable.ic_action_back : R.drawable.ic_home);
        }

        @Override
        public void performAction(View view) {
            // showBehind slides the content aside to reveal the menu behind it.
            getSlidingMenu().showBehind();
        }
    }

    /**
     * Accion de opciones sin comportamiento asignado
     *
     */
    private class optionsAction extends ActionBar.AbstractAction {

        public optionsAction() {
            super(R.drawable.ic_menu_white);
        }

        @Override
        public void performAction(View view) {

        }
    }

}
