/*
 * Keeps a single helper object for the app's local SQLite file and small settings stored in
 * SharedPreferences. The file name comes from an "activeDB" number held in those preferences, and
 * a brand-new file is filled from the bundled asset. Most public query methods call open() first
 * and close() after; open() gets the read and write handles when needed and runs the numbered
 * schema migrations once, while close() only lowers a counter and leaves the handles open. The
 * *InBegin methods use dbw directly, so begin() must start a transaction before them and commit()
 * or rollback() must end it. Settings are read from tblMain, opciones or config, depending on
 * which table's schema text mentions the column.
 */
package com.melnonor.tecnoventas.app.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLite extends SQLiteOpenHelper {
    // La dirección de referencia al directorio de la base de datos
    private static String DB_PATH;

    // El nombre de la base de datos
    private static String DB_NAME = "dbMain.db";

    // Versión de la base de datos
    private static final int DB_VERSION = 48;

    /**
     * Process-wide singleton, built by getInstance and replaced by forceInstance and
     * changeInstance.
     */
    private static SQLite mInstance = null;

    /**
     * Set by onCreate while the constructor's first getReadableDatabase runs. The constructor then
     * overwrites the empty file with the asset copy.
     */
    private boolean mInvalidDatabaseFile = false;
    /**
     * Starts equal to DB_VERSION, so open() skips migrations unless onUpgrade stored a lower value
     * while this instance was opening the file.
     */
    private int oldVersion = DB_VERSION;
    private static final String PREFS_NAME = "fvCasePrefs";

    // La referencia a la base de datos
    private SQLiteDatabase db, dbw;
    /**
     * Static and set only by getInstance. The constructor, getLocalSetting and setLocalSetting all
     * dereference it, so getInstance must have run with a non-null context before any of them.
     */
    private static Context mContext;
    /**
     * Raised by open() and lowered by the overridden close(). Reaching zero does not close any
     * handle.
     */
    private int mOpenConnections = 0;

    /**
     * Builds the instance only on the first call; later calls return it and ignore ctx. When no
     * instance exists yet and ctx is null, the result is null.
     */
    public static synchronized SQLite getInstance(Context ctx) {
        if (mInstance == null) {
            if (ctx == null) return null;

            mContext = ctx;
            try {

                // The path is worked out before the preferences are read because it does not
                // depend on the file name.
                DB_PATH = mContext.getApplicationContext().getDatabasePath(DB_NAME).getParent() + "/";
                // An unset activeDB is read as "" and replaced by "0". Non-numeric text makes
                // parseInt throw, which the catch below handles.
                int activeDB = Integer.parseInt(SQLite.getLocalSetting("activeDB").length() == 0?"0":SQLite.getLocalSetting("activeDB"));
                // DB_NAME must be final before the constructor runs, because super(...) opens
                // whichever name it holds at that moment.
                DB_NAME = "dbMain" + (activeDB > 0?activeDB:"") + ".db";

                mInstance = new SQLite(mContext);
            } catch (Exception e) {
                // Any failure while setting up, including an IllegalStateException from
                // copyDatabase, ends the process here instead of returning a half-built instance.
                System.exit(0);
            }

        }
        return mInstance;
    }

    /**
     * Builds a fresh helper for the current DB_NAME. The constructor takes the path from the
     * static mContext, not from ctx, so getInstance must have stored a context first.
     */
    public static synchronized SQLite forceInstance(Context ctx) {
        mInstance = new SQLite(ctx);
        return mInstance;
    }

    /**
     * Switches to another numbered file and stores the number under activeDB, so a later
     * getInstance after a restart opens the same file. Example: 3 gives dbMain3.db; 0 or less
     * gives dbMain.db.
     */
    public static synchronized SQLite changeInstance(int instance) {
        DB_NAME = "dbMain" + (instance > 0?instance:"") + ".db";
        Log.i("dbinfo","Se cambio la base de datos "+DB_NAME);
        SQLite.setLocalSetting("activeDB",""+instance);
        mInstance = new SQLite(mContext);
        return mInstance;
    }

    /**
     * Appends user to the JSON array kept under the "users" preference unless it is already there.
     */
    public void checkUser(String user)
    {
        JSONArray users = null;
        try {
            // Before the first call the preference is "", which new JSONArray rejects with a
            // JSONException. The null check below then starts from an empty array.
            users = new JSONArray(SQLite.getLocalSetting("users"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (users == null){
            users = new JSONArray();
        }

        boolean checked = false;

        for (int i = 0; i < users.length(); i++) {
            try {
                // Exact, case-sensitive match, so "Ana" and "ana" are stored as two entries.
                if (users.getString(i).equals(user)) checked = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!checked) users.put(user);

        // Writes the array back even when nothing was added.
        SQLite.setLocalSetting("users", users.toString());
    }

    /**
     * Returns the stored user names in insertion order. The list is empty when the preference is
     * missing or is not a JSON array.
     */
    public ArrayList<String> getUsersList()
    {
        ArrayList<String> result = new ArrayList<>();
        JSONArray users = null;
        try {
            users = new JSONArray(SQLite.getLocalSetting("users"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (users == null){
            users = new JSONArray();
        }

        for (int i = 0; i < users.length(); i++) {
            try {
                result.add(users.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same parsing rule as getInstance: an unset preference counts as 0, and non-numeric text
     * throws NumberFormatException to the caller.
     */
    public int getActiveDb()
    {
        return Integer.parseInt(SQLite.getLocalSetting("activeDB").length() == 0?"0":SQLite.getLocalSetting("activeDB"));
    }

    /**
     * Opening the file runs the helper's callbacks: onCreate for a new file, onUpgrade when its
     * stored version is lower, then onOpen.
     */
    public SQLite(Context applicationcontext) {
        super(applicationcontext, DB_NAME, null, DB_VERSION);

        // Recomputed from the current DB_NAME, because changeInstance and forceInstance build
        // helpers without going through getInstance.
        DB_PATH = mContext.getApplicationContext().getDatabasePath(DB_NAME).getParent() + "/";

        if (db != null) db.close();
        try {
            db = this.getReadableDatabase();
            // The helper has just created an empty file. It is closed before copyDatabase writes
            // the asset over it.
            if (mInvalidDatabaseFile) {
                db.close();
                this.copyDatabase();
            }
        }catch (SQLiteException e)
        {

        }
    }

    /**
     * Creates no tables: the schema comes from the asset copy made right after, in the
     * constructor.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("Database", "Nueva base de datos");

        mInvalidDatabaseFile = true;
    }

    /**
     * Only records the old version. The migration statements run later in open() on dbw, which
     * keeps the file at the old version until they have all run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
    }

    /**
     * Runs on every open of the file, and turns off write-ahead logging on API 16 and above.
     */
    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // This configuration method is only available since API level 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            db.disableWriteAheadLogging();
    }

    /**
     * Replaces the helper's close, so the handles stay open for the next open() call to reuse.
     */
    @Override
    public synchronized void close() {
        mOpenConnections --;
    }

    /**
     * Always reads the asset named dbMain.db, so every numbered file starts from the same content.
     */
    private void copyDatabase () {
        // Abrimos el fichero de base de datos como entrada
        InputStream myInput = null;
        // Ruta a la base de datos vacía recién creada
        OutputStream myOutput = null;

        try {
            AssetManager assetManager = mContext.getResources().getAssets();
            myInput = assetManager.open("dbMain.db");

            // Ruta a la base de datos vacía recién creada
            String outFileName = DB_PATH + DB_NAME;

            Log.i("Database","Copy " + outFileName);
            // Abrimos la base de datos vacía como salida
            myOutput = new FileOutputStream(outFileName);
            // Transferimos los bytes desde el fichero de entrada al de salida
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream; each pass writes only the bytes actually read, so
            // a short last chunk is not padded.
            while ((length = myInput.read(buffer))!=-1) {
                myOutput.write(buffer, 0, length);
            }

        } catch (IOException e){
            Log.e("Create error", e.getMessage());
            // A file without the asset's tables is of no use: it goes, so the next start copies it again.
            new File(DB_PATH + DB_NAME).delete();
            throw new IllegalStateException(e);
        } finally {
            // Cerramos los ficheros
            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException e) { }
            }

            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException e) {}
            }
        }
        // The copied file gets user_version = DB_VERSION, so the next open runs neither onCreate
        // nor onUpgrade. The asset must therefore already hold the current schema, because no
        // migration case is applied to it.
        this.setDatabaseVersion();
        // Cleared only after a successful copy; on failure the throw above leaves it set.
        mInvalidDatabaseFile = false;
    }

    private void setDatabaseVersion() {

        SQLiteDatabase db = null;
        // Ruta a la base de datos vacía recién creada
        String outFileName = DB_PATH + DB_NAME;
        try {
            db = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("PRAGMA user_version = " + DB_VERSION);
        } catch (SQLiteException e) {

        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Every call raises the counter, including calls from commit() while a transaction is open.
     */
    public void open() {
        mOpenConnections ++;

        // Fetches both handles when either is missing or the read handle was closed, for example
        // after the constructor's failure path.
        if (db == null || dbw == null ||!db.isOpen()) {
            db = getReadableDatabase();
            dbw = getWritableDatabase();
            Log.e("database", "Base de datos abierta");
        }

        if (oldVersion != DB_VERSION) {
            Log.i("oldVersion", "" + oldVersion);
            // The helper has already stamped DB_VERSION: the file keeps the old version until every
            // case has run, and a case that fails takes back the earlier ones, so the next open
            // runs them again.
            dbw.setVersion(oldVersion);
            dbw.beginTransaction();
            try {
            // Runs every step after the stored version in ascending order. Example: a file at
            // version 46 runs case 47 then case 48, inside one transaction.
            for (int i = oldVersion + 1; i <= DB_VERSION; i++) {
                switch (i) {
                    /**
                     * AGREGAR SQL PARA MODIFICAR O CREAR TABLAS CADA VEZ QUE SE ACTUALIZE LA
                     * BASE DE DATOS
                     */
                    case 5:
                        dbw.execSQL("CREATE TABLE [mensajes] ([codigo] NVARCHAR(255)  NULL,[mensaje] TEXT  NULL,[status] INTEGER DEFAULT '0' NULL)");
                        dbw.execSQL("CREATE TABLE [tblUpMensajes] ([codigo] INTEGER  NOT NULL,[mensaje] TEXT  NULL,[status] INTEGER DEFAULT '2' NULL,[isSync] INTEGER DEFAULT '0' NULL)");
                        break;
                    case 6:
                        //Se recrea la tabla de clientes conservando sus datos
                        dbw.execSQL("alter table clientes rename to clientes_tmp");
                        dbw.execSQL("CREATE TABLE [clientes] ([codigo] varchar(255)  NULL,[nombre] varchar(255)  NULL,[descripcion] varchar(255)  NULL,[rif] varchar(255)  NULL,[direccion] varchar(255)  NULL,[telefono] varchar(255)  NULL,[email] varchar(255)  NULL,[status] int(1)  NULL,[vendedor] NVARCHAR(200)  NULL,[credito] INTEGER  NULL,[porc_descuento] double  NULL,[precio] int(5)  NULL,[contribuyente] int(1)  NULL,[data] text  NULL,[coords] varchar(32)  NULL,[visita] INTEGER DEFAULT '0' NULL,[intervalo] INTEGER DEFAULT '0' NULL,[dias] NVARCHAR(200)  NULL,[finicio] NVARCHAR(20)  NULL)");
                        // SELECT * copies by position, so clientes_tmp must have the same 19
                        // columns in the same order as the new table.
                        dbw.execSQL("insert into clientes select * from clientes_tmp");
                        dbw.execSQL("drop table clientes_tmp");
                        break;
                    case 7:
                        dbw.execSQL("alter table config ADD [editar_precios] INTEGER DEFAULT '0' NULL");
                        break;
                    case 8:
                        dbw.execSQL("alter table config ADD [descpedido] FLOAT DEFAULT '0' NULL");
                        dbw.execSQL("alter table config ADD [descobranza] FLOAT DEFAULT '0' NULL");
                        break;
                    case 9:
                        dbw.execSQL("CREATE TABLE [tblUpProvis] ([codigo] INTEGER  NULL,[cliente] nvarCHAR(100)  NULL,[visita] intEGER  NULL,[intervalo] intEGER  NULL,[dias] nvaRCHAR(100)  NULL,[finicio] nvaRCHAR(100)  NULL,[isSync] iNTEGER DEFAULT '0' NULL)");
                        break;
                    case 11:
                        dbw.execSQL("alter table productos add column [precio2] double DEFAULT '0' NULL");
                        dbw.execSQL("alter table productos add column [precio3] double DEFAULT '0' NULL");
                        dbw.execSQL("alter table productos add column [precio4] double DEFAULT '0' NULL");
                        dbw.execSQL("alter table productos add column [precio5] double DEFAULT '0' NULL");
                        dbw.execSQL("alter table productos add column [precio6] double DEFAULT '0' NULL");

                        // Preferences are not part of the SQLite transaction, so this value stays
                        // even if a later case fails and the schema changes roll back.
                        SQLite.setLocalSetting("newVersionUpdate", "precios");
                        break;
                    case 12:
                        dbw.execSQL("alter table productos add column [costo] double DEFAULT '0' NULL");
                        dbw.execSQL("CREATE TABLE [tblUpOrdenes] ([codigo] INTEGER  NOT NULL,[fecha] INTEGER  NULL,[proveedor] VARCHAR(255)  NULL,[comentario] VARCHAR(255)  NULL,[isSync] INTEGER DEFAULT '-1' NULL)");
                        dbw.execSQL("CREATE TABLE [tblUpOrdenesDetalle] ([codigo] INTEGER  NOT NULL,[orden] INTEGER  NULL,[producto] VARCHAR(255)  NULL,[costo] FLOAT  NULL,[cantidad] FLOAT  NULL,[total] FLOAT  NULL,[isSync] INTEGER DEFAULT '-1' NULL)");
                        break;
                    case 13:
                        dbw.execSQL("CREATE TABLE [proveedores] ([codigo] varchar(255)  NULL,[nombre] varchar(255)  NULL,[descripcion] varchar(255)  NULL,[rif] varchar(255)  NULL,[direccion] varchar(255)  NULL,[telefono] varchar(255)  NULL,[email] varchar(255)  NULL,[status] int(1)  NULL,[data] text  NULL)");
                        break;
                    case 14:
                        dbw.execSQL("CREATE TABLE [tblUpFotos] ([codigo] NVARCHAR(50)  NULL,[visita] NVARCHAR(100)  NULL,[foto] TEXT  NULL,[isSync] intEGER DEFAULT '-1' NULL)");
                        break;
                    case 15:
                        dbw.execSQL("alter table config ADD [cliente_pedido] INTEGER DEFAULT '1' NULL");
                        dbw.execSQL("alter table config ADD [maxped] FLOAT DEFAULT '0' NULL");
                        dbw.execSQL("alter table config ADD [maxcob] FLOAT DEFAULT '0' NULL");
                        break;
                    case 16:
                        dbw.execSQL("CREATE TABLE [tblUpDevoluciones] ([codigo] NVARCHAR(50)  NULL,[visita] NVARCHAR(50)  NULL,[monto] TEXT  NULL,[descripcion] TEXT  NULL,[isSync] INTEGER DEFAULT '-1' NULL)");
                        break;
                    case 17:
                        dbw.execSQL("CREATE TABLE [tblUpDepositosCli] ([codigo] NVARCHAR(100)  NULL,[cliente] NVARCHAR(100)  NULL,[monto] NVARCHAR(100)  NULL,[fecha] NVARCHAR(100)  NULL,[numero] NVARCHAR(100)  NULL,[banco] NVARCHAR(100)  NULL,[isSync] INTEGER DEFAULT '-1' NULL)");
                        break;
                    case 18:
                        dbw.execSQL("CREATE TABLE [tblUpDepositos] ([codigo] NVARCHAR(100)  NULL,[cobranzas] TEXT  NULL,[monto] NVARCHAR(100)  NULL,[fecha] NVARCHAR(100)  NULL,[numero] NVARCHAR(100)  NULL,[banco] NVARCHAR(100)  NULL,[isSync] INTEGER DEFAULT '-1' NULL)");
                        dbw.execSQL("CREATE TABLE [tblUpFotosDep] ([codigo] NVARCHAR(50)  NULL,[deposito] NVARCHAR(100)  NULL,[foto] TEXT  NULL,[isSync] INTEGER DEFAULT '-1' NULL)");
                        break;
                    case 19:
                        //Se reestructura la tabla de mensajes
                        dbw.execSQL("drop table mensajes");
                        dbw.execSQL("CREATE TABLE [mensajes] ([codigo] NVARCHAR(255)  NULL,[usuario] NVARCHAR(100)  NULL,[mensaje] TEXT  NULL,[status] INTEGER DEFAULT '0' NULL)");
                        break;
                    case 20:
                        //Se reestructura la tabla de mensajes salientes
                        dbw.execSQL("drop table tblUpMensajes");
                        dbw.execSQL("CREATE TABLE [tblUpMensajes] ([codigo] INTEGER  NOT NULL,[mensaje] TEXT  NULL,[status] INTEGER DEFAULT '2' NULL,[usuario] NVARCHAR(100)  NULL,[isSync] INTEGER DEFAULT '0' NULL)");
                        dbw.execSQL("CREATE TABLE [usuarios] ([codigo] NVARCHAR(100)  NULL,[nombre] NVARCHAR(100)  NULL)");
                        break;
                    case 21:
                        dbw.execSQL("CREATE TABLE [tblUpListaPrecios] ([codigo] NVARCHAR(32)  NULL,[cliente] NVARCHAR(200)  NULL,[correo] nvaRCHAR(255)  NULL,[comentario] text  NULL,[isSync] INTEGER DEFAULT '0' NULL)");
                        break;
                    case 22:
                        dbw.execSQL("CREATE TABLE [tblUpNotasCredito] ([codigo] NVARCHAR(50)  NULL,[visita] NVARCHAR(50)  NULL,[tipo] NVARCHAR(50)  NULL,[numero] nvarCHAR(100)  NULL,[fecha] nvarchar(50)  NULL,[descripcion] TEXT  NULL,[monto] TEXT  NULL,[isSync] INTEGER DEFAULT '-1' NULL)");
                        // Removes the table created in case 16. A file upgraded from below 16
                        // creates it and drops it in the same run.
                        dbw.execSQL("drop table tblUpDevoluciones");
                        break;
                    case 23:
                        dbw.execSQL("CREATE TABLE [tblUpMailCli] ([codigo] INTEGER  NULL,[cliente] VARCHAR(100)  NULL,[correo] VARCHAR(32)  NULL,[isSync] INTEGER DEFAULT '0' NULL)");
                        break;
                    case 24:
                        dbw.execSQL("CREATE TABLE [pagos] ([codigo] INTEGER  NULL,[visita] INTEGER  NULL,[tipo] NVARCHAR(20)  NULL,[monto] TEXT  NULL,[fecha] NVARCHAR(20)  NULL,[numero] NVARCHAR(50)  NULL,[bancoemision] NVARCHAR(100)  NULL,[bancodestino] NVARCHAR(100)  NULL)");
                        break;
                    case 25:
                        //Se agregan campos de retenciones a las notas de credito
                        dbw.execSQL("alter table tblUpNotasCredito add column [montoretencioniva] double DEFAULT '0' NULL");
                        dbw.execSQL("alter table tblUpNotasCredito add column [documentoretencioniva] double DEFAULT '0' NULL");
                        dbw.execSQL("alter table tblUpNotasCredito add column [fecharetencioniva] double DEFAULT '0' NULL");
                        dbw.execSQL("alter table tblUpNotasCredito add column [montoretencionislr] double DEFAULT '0' NULL");
                        break;
                    case 26:
                        //Se agrega nueva tabla de depositos
                        dbw.execSQL("CREATE TABLE [depositos] ([codigo] NVARCHAR(100)  NULL,[cobranzas] TEXT  NULL,[monto] NVARCHAR(100)  NULL,[fecha] NVARCHAR(100)  NULL,[numero] NVARCHAR(100)  NULL,[banco] NVARCHAR(100)  NULL)");
                        break;
                    case 27:
                        //Se marcan las imagenes para que se vuelvan a enviar
                        dbw.execSQL("update tblUpFotos set isSync=0 where cast(codigo as float) >= 1444435200");
                        break;
                    case 28:
                        //Se marcan las imagenes y las de deposito para que se vuelvan a enviar
                        dbw.execSQL("update tblUpFotos set isSync=0 where cast(codigo as float) >= 1449144000");
                        dbw.execSQL("update tblUpFotosDep set isSync=0 where cast(codigo as float) >= 1449144000");
                        break;
                    case 29:
                        //Se marcan las imagenes y las de deposito para que se vuelvan a enviar
                        dbw.execSQL("update tblUpFotos set isSync=0 where cast(codigo as float) >= 1449144000");
                        dbw.execSQL("update tblUpFotosDep set isSync=0 where cast(codigo as float) >= 1449144000");
                        break;
                    case 30:
                        //Se agrega nueva tabla de catalogos
                        dbw.execSQL("CREATE TABLE [tblUpCatalogo] ([codigo] NVARCHAR(32)  NULL,[cliente] NVARCHAR(200)  NULL,[correo] nvaRCHAR(255)  NULL,[comentario] text  NULL,[isSync] INTEGER DEFAULT '0' NULL)");
                        break;
                    case 31:
                        //Se agrega nueva tabla de SMS por clientes
                        dbw.execSQL("CREATE TABLE [tblUpSMSCli] ([codigo] INTEGER  NULL,[cliente] VARCHAR(100)  NULL,[numero] VARCHAR(32)  NULL,[isSync] INTEGER DEFAULT '0' NULL)");
                        break;
                    case 32:
                        //Se agrega campo para nivel de precio
                        dbw.execSQL("alter table config ADD [nivel_precio] VARCHAR(1) DEFAULT '' NULL");
                        break;
                    case 33:
                        //Se agrega campo parent a las categorias
                        dbw.execSQL("alter table categorias ADD [parent] VARCHAR(100) DEFAULT '' NULL");
                        break;
                    case 34:
                        //Se agrega campo iva a los pedidos
                        dbw.execSQL("alter table tblUpPedidos ADD [iva] FLOAT DEFAULT NULL");
                        break;
                    case 35:
                        //Se agrega campo para seleccionar si se mostraran los niveles de precio o no
                        dbw.execSQL("alter table config ADD [mostrar_niveles] INTEGER(1) DEFAULT '0'");
                        //Se agrega campo para permitir agregar clientes
                        dbw.execSQL("alter table config ADD [agrega_clientes] INTEGER(1) DEFAULT '0'");
                        break;
                    case 36:
                        //Se agrega tabla para guardar nuevos clientes
                        dbw.execSQL("CREATE TABLE tblUpClientes (\n" +
                                "    codigo         VARCHAR (30),\n" +
                                "    nombre         VARCHAR (100),\n" +
                                "    descripcion    VARCHAR (100),\n" +
                                "    rif            VARCHAR (30),\n" +
                                "    direccion      VARCHAR (100),\n" +
                                "    telefono       VARCHAR (30),\n" +
                                "    email          VARCHAR (100),\n" +
                                "    vendedor       VARCHAR (10),\n" +
                                "    credito        INTEGER (3)   DEFAULT (0),\n" +
                                "    precio         INTEGER (1)   DEFAULT (1),\n" +
                                "    data           VARCHAR (10)  DEFAULT ('[]'),\n" +
                                "    porc_descuento FLOAT         DEFAULT (0),\n" +
                                "    isSync         INTEGER       DEFAULT (0) \n" +
                                ");");
                        break;
                    case 37:
                        dbw.execSQL("alter table tblUpPedidos ADD [descuento] FLOAT DEFAULT '0'");
                        dbw.execSQL("alter table tblUpPedidos ADD [data] TEXT DEFAULT NULL");
                        break;
                    case 38:
                        dbw.execSQL("CREATE TABLE preciosclientes (\n" +
                                "    codigo    VARCHAR (30),\n" +
                                "    cliente   VARCHAR (45),\n" +
                                "    producto  VARCHAR (45),\n" +
                                "    descuento INTEGER (1),\n" +
                                "    tipo      INTEGER (1),\n" +
                                "    monto     DOUBLE\n" +
                                ")");
                        break;
                    case 39:
                        //Se agrega el campo procat en precios por cliente
                        dbw.execSQL("DROP TABLE preciosclientes");
                        dbw.execSQL("CREATE TABLE preciosclientes (\n" +
                                "    codigo    VARCHAR (30),\n" +
                                "    cliente   VARCHAR (45),\n" +
                                "    producto  VARCHAR (45),\n" +
                                "    procat    INTEGER (1)  DEFAULT (1),\n" +
                                "    descuento INTEGER (1),\n" +
                                "    tipo      INTEGER (1),\n" +
                                "    monto     DOUBLE\n" +
                                ")");
                        break;
                    case 40:
                        dbw.execSQL("CREATE TABLE pedidos (\n" +
                                "  codigo int(255) NOT NULL,\n" +
                                "  visita int(255) NOT NULL DEFAULT '0',\n" +
                                "  producto varchar(255) DEFAULT NULL,\n" +
                                "  precio float NOT NULL DEFAULT '0',\n" +
                                "  cantidad float NOT NULL DEFAULT '0',\n" +
                                "  iva float DEFAULT NULL,\n" +
                                "  total float NOT NULL DEFAULT '0',\n" +
                                "  descuento float NOT NULL DEFAULT '0'\n" +
                                ")");
                        break;
                    case 41:
                        dbw.execSQL("CREATE TABLE sugeridos (\n" +
                                "  codigo varchar(45) NOT NULL,\n" +
                                "  cliente varchar(45) DEFAULT NULL,\n" +
                                "  producto varchar(45) DEFAULT NULL,\n" +
                                "  cantidad int(11) DEFAULT NULL\n" +
                                ")");
                        dbw.execSQL("CREATE TABLE tblUpSugeridos (\n" +
                                "  codigo varchar(45) NOT NULL,\n" +
                                "  cliente varchar(45) DEFAULT NULL,\n" +
                                "  producto varchar(45) DEFAULT NULL,\n" +
                                "  cantidad int(11) DEFAULT NULL,\n" +
                                "  isSync int(11) DEFAULT '-1'\n" +
                                ")");
                        break;
                    case 42:
                        // Drops the table from case 40, so an upgrade from 39 or lower creates it
                        // and then removes it.
                        dbw.execSQL("drop table pedidos");
                        break;
                    case 43:
                        dbw.execSQL("alter table opciones add column [iva1] float DEFAULT NULL");
                        dbw.execSQL("alter table opciones add column [iva2] float DEFAULT NULL");
                        dbw.execSQL("alter table opciones add column [iva3] float DEFAULT NULL");
                        break;
                    case 44:
                        dbw.execSQL("CREATE TABLE formatos (\n" +
                                "  codigo varchar(45) NOT NULL DEFAULT '',\n" +
                                "  nombre varchar(45) DEFAULT NULL,\n" +
                                "  data text DEFAULT NULL,\n" +
                                "  tipo varchar(3) NOT NULL DEFAULT 'd'\n" +
                                ")");
                        break;
                    case 45:
                        dbw.execSQL("CREATE TABLE defretenciones (\n" +
                                "  codigo varchar(45) NOT NULL DEFAULT '',\n" +
                                "  nombre varchar(45) DEFAULT NULL\n" +
                                ")");
                        break;
                    case 46:
                        // SQLite accepts backtick-quoted identifiers, so this MySQL-style
                        // definition runs as written.
                        dbw.execSQL("CREATE TABLE `tblUpRetenciones` (\n" +
                                "  `codigo` varchar(45) NOT NULL,\n" +
                                "  `visita` varchar(45) DEFAULT NULL,\n" +
                                "  `numero` varchar(45) DEFAULT NULL,\n" +
                                "  `descripcion` varchar(45) DEFAULT NULL,\n" +
                                "  `fecha` varchar(45) DEFAULT NULL,\n" +
                                "  `monto` double DEFAULT NULL,\n" +
                                "  `isSync` int default -1\n" +
                                ")");
                        break;
                    case 47:
                        dbw.execSQL("alter table config ADD [coralt] VARCHAR(45) DEFAULT ''");
                        break;
                    case 48:
                        dbw.execSQL("alter table config ADD [correm] VARCHAR(45) DEFAULT ''");
                        break;
                }
            }
            dbw.setVersion(DB_VERSION);
            dbw.setTransactionSuccessful();
            } finally {
                dbw.endTransaction();
            }
            oldVersion = DB_VERSION;
            Log.i("Database", "Actualizado a la version " + DB_VERSION);
        }
    }

    /**
     * Chooses the table by looking for type as a substring of a table's CREATE text: tblMain
     * first, then opciones, and config when neither matches. Because it is a substring match, a
     * name found inside a longer column name or a default value also selects that table.
     */
    public String getSetting(String type)
    {
        open();

        String table = "tblMain";
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name = '"+table+"' and sql like '%" + type +"%'", null);

        if (c.getCount() <= 0)
        {
            table = "opciones";
            c.close();
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name = '"+table+"' and sql like '%" + type +"%'", null);
            // config is taken without checking its schema. A column that exists nowhere makes the
            // query below throw.
            if (c.getCount() <= 0) table = "config";
        }

        c.close();
        // No WHERE clause: the value comes from whichever row the cursor returns first.
        c = db.query(table,
                new String[]{type},
                null,
                null,
                null,
                null,
                null);

        // An empty table gives "", the same as a NULL value, so callers cannot tell missing from
        // blank.
        if (c.getCount() == 0) {
            c.close();
            close();
            return "";
        }

        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        close();
        if (result != null) return result.trim();
        return "";
    }

    /**
     * Writes only to tblMain, whatever table getSetting would read this column from, and updates
     * every row because no WHERE clause is given.
     */
    public void setSetting(String type, String value)
    {
        open();
        ContentValues values = new ContentValues();
        values.put(type, value);
        dbw.update("tblMain",
                values,
                null,
                null);

        close();
    }

    public ArrayList<String> listCols(String table)
    {
        ArrayList<String> cols = new ArrayList<>();
        open();
        Cursor data = db.rawQuery("pragma table_info("+table+")",null);
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            cols.add(data.getString(1));
        }

        data.close();
        close();
        return cols;
    }

    public ArrayList<String> listTables()
    {
        ArrayList<String> tables = new ArrayList<>();
        open();
        // LIKE is case-insensitive for ASCII, so every table whose name starts with tbl, in any
        // case, is left out along with android* and sql* tables.
        Cursor data = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name not like 'android%' and name not like 'tbl%' and name not like 'sql%' ORDER BY name",null);
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            tables.add(data.getString(0));
        }

        data.close();
        close();
        return tables;
    }

    public ArrayList<String> listTablesUp()
    {
        ArrayList<String> tables = new ArrayList<>();
        open();
        // Lists only the tblUp* tables, sorted by name. clearDBSession works from this list.
        Cursor data = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name like 'tblUp%' ORDER BY name",null);
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            tables.add(data.getString(0));
        }

        data.close();
        close();
        return tables;
    }

    public ArrayList<ContentValues> getQuery(String query)
    {
        return getQuery(query, null);
    }

    /**
     * Reads every column with getString, so numbers come back as text; callers convert them with
     * getAsInteger or getAsDouble. Rows keep the cursor's order, and a repeated column name within
     * a row keeps the last value.
     */
    public ArrayList<ContentValues> getQuery(String query, String[] args)
    {
        open();
        ArrayList<ContentValues> result = new ArrayList<>();
        ContentValues row = new ContentValues();

        try{
            Cursor data = db.rawQuery(query, args);

            for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
                row = new ContentValues();
                for (int i = 0; i < data.getColumnCount(); i++){

                    row.put(data.getColumnName(i), data.getString(i));
                }
                result.add(row);
            }

            if (!data.isClosed()) {
                data.close();
            }

            close();
        }catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Exceptions from execSQL reach the caller.
     */
    public void execute(String query)
    {
        open();

        dbw.execSQL(query);

        close();
    }

    public void execute(String query, Object[] args)
    {
        open();
        dbw.execSQL(query, args);
        close();
    }

    public void insert(String tabla, ContentValues values)
    {
        open();
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, and that
        // result is discarded here.
        dbw.insert(tabla, null, values);
        close();
    }

    public void setLastSync(String table)
    {
        open();
        // Delete then insert keeps at most one row per table name in tblSync.
        dbw.execSQL("delete from tblSync where tabla=?", new Object[]{table});
        dbw.execSQL("insert into tblSync values (?,'0','0')", new Object[]{table});
        close();
    }

    /**
     * Adds up the monto column of every result row; a missing or NULL monto counts as 0. Example:
     * rows "10.5" and "4" give 14.5. The query must name its column monto.
     */
    public double getQuerySum(String query)
    {
        ArrayList<ContentValues> svalores = getQuery(query);
        Double result = 0.00;
        for (ContentValues row : svalores)
        {
            result += row.get("monto") != null?row.getAsDouble("monto"):0;
        }

        return result;
    }

    public String getLastSync(String table)
    {
        open();

        Cursor c = db.rawQuery("select last from tblSync where tabla=?", new String[]{String.valueOf(table)});

        // Returned when tblSync has no row for this table.
        String result = "0";
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getString(0);
            Log.i("Last Sync",table+" -- "+result);
        }

        c.close();

        close();
        return result;
    }

    /**
     * Opens the write transaction that the *InBegin methods rely on. One of commit() or rollback()
     * must follow on the same thread.
     */
    public void begin()
    {
        open();
        dbw.beginTransaction();
    }

    /**
     * Marks the transaction successful before ending it. With nested begin() calls, only the
     * outermost end actually commits.
     */
    public void commit()
    {
        open();
        dbw.setTransactionSuccessful();
        dbw.endTransaction();

        close();
    }

    /**
     * Ends without marking success, so every change since begin() is undone.
     */
    public void rollback()
    {
        dbw.endTransaction();
        close();
    }

    /**
     * Does not call open() and uses dbw directly, so it works only after begin() has set up the
     * handles.
     */
    public void insertInBegin(String tabla, ContentValues values)
    {
        dbw.insert(tabla, null, values);
    }

    /**
     * Upsert keyed on codigo: checks with the read handle, then updates or inserts through the
     * write handle. A missing codigo becomes the text "null" through String.valueOf, so it matches
     * only a row whose codigo is literally "null".
     */
    public void updateInBegin(String tabla, ContentValues values)
    {
        String[] codigo = new String[]{String.valueOf(values.getAsString("codigo"))};
        Cursor cdata = db.rawQuery("select codigo from "+tabla+" where codigo=?", codigo);
        if (cdata.getCount()>0)
        {
            dbw.update(tabla, values, "codigo=?", codigo);
        }
        else
        {
            insertInBegin(tabla,values);
        }

        cdata.close();
    }

    /**
     * Same upsert as updateInBegin, but the insert branch goes through insert(), which calls
     * open() and close(). The existence check does not call open(), so db must already be set.
     */
    public void update(String tabla, ContentValues values)
    {
        String[] codigo = new String[]{String.valueOf(values.getAsString("codigo"))};
        Cursor cdata = db.rawQuery("select codigo from "+tabla+" where codigo=?", codigo);
        if (cdata.getCount()>0)
        {
            dbw.update(tabla, values, "codigo=?", codigo);
        }
        else
        {
            insert(tabla,values);
        }

        cdata.close();
    }

    public void deleteInBegin(String tabla, ContentValues values)
    {
        dbw.delete(tabla, "codigo=?", new String[]{String.valueOf(values.getAsString("codigo"))});

    }

    public void executeInBegin(String sql)
    {
        dbw.execSQL(sql);
    }

    public String getDataType(String col, String table){

        open();

        Cursor data = db.rawQuery("pragma table_info(" + table + ")", null);

        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            if (data.getString(1).equals(col)) {
                String dt = data.getString(2);
                data.close();
                return dt;
            }
        }

        data.close();
        close();
        return "";
    }

    /**
     * Hands out a sequence number per visit and type. Repeat calls with the same visita and tipo
     * return the number already stored. When config has no rows or the start value is "", the
     * visita passed in is returned unchanged.
     */
    public String getCorrelativo(String visita, String tipo)
    {
        open();
        //Obtener correlativos desde el configuracion
        //entrada: corent
        //salidas: corsal
        String tipo2 = tipo.substring(0,3);
        Cursor correlativos = db.rawQuery("select cor" + tipo2 + " from config", null);

        if (correlativos.getCount() > 0) {
            correlativos.moveToFirst();
            if (!correlativos.getString(0).equals("")) {
                Cursor hoy = db.rawQuery("select correlativo from tblCorrelativos where visita=? and tipo=?", new String[]{String.valueOf(visita), tipo});
                if (hoy.getCount() > 0) {
                    //El correlativo ya fue asignado en esta visita a esta tabla
                    hoy.moveToFirst();
                    visita = hoy.getString(0);
                } else {
                    // The newest number for this type belongs to the visit with the highest
                    // numeric visita. The configured start value is used only when none has been
                    // stored yet.
                    Cursor cons = db.rawQuery("select correlativo from tblCorrelativos where tipo=? order by cast(visita as integer) desc limit 1", new String[]{tipo});
                    String actual = "";

                    if (cons.getCount() > 0) {
                        cons.moveToFirst();
                        actual = cons.getString(0);
                    } else {
                        actual = correlativos.getString(0);
                    }

                    // Drops every non-digit before parsing. If nothing is left, parseInt throws
                    // NumberFormatException.
                    actual = String.valueOf(actual).replaceAll("[^0-9]", "");

                    int nextint = Integer.parseInt(actual) + 1;
                    String next = "";

                    // Keeps the width by reusing the leading characters of the old value. Example:
                    // "00099" becomes 100, and since "100" is shorter than 5 characters the result
                    // is "00" + "100" = "00100". "999" becomes "1000", because the new value is
                    // not shorter.
                    if (String.valueOf(nextint).length() < actual.length()) {
                        next = actual.substring(0, actual.length() - (String.valueOf(nextint).length())) + String.valueOf(nextint); //Se le resta el length del nextint para dejar solo los primeros ceros
                    } else {
                        next = nextint + "";
                    }

                    // No column list, so tblCorrelativos must have its columns in the order visit,
                    // number, type.
                    dbw.execSQL("insert into tblCorrelativos values (?,?,?)", new Object[]{String.valueOf(visita), next, tipo});
                    cons.close();
                    visita = next;
                }
                hoy.close();
            }
        }

        correlativos.close();
        close();
        return visita;
    }

    /**
     * Returns the newest stored number for the type, or the configured start value, without
     * stripping non-digits or adding one. The result is "" when config has no rows.
     */
    public String getLastCorrelativo(String tipo)
    {
        open();
        //Obtener correlativos desde el configuracion
        //entrada: corent
        //salidas: corsal
        String tipo2 = tipo.substring(0,3);
        Cursor correlativos = db.rawQuery("select cor" + tipo2 + " from config", null);
        String corr = "";
        if (correlativos.getCount() > 0) {
            correlativos.moveToFirst();
            Cursor cons = db.rawQuery("select correlativo from tblCorrelativos where tipo=? order by cast(visita as integer) desc limit 1", new String[]{tipo});
            if (cons.getCount() > 0) {
                cons.moveToFirst();
                corr = cons.getString(0);
            }
            else
            {
                corr = correlativos.getString(0);
            }

            cons.close();
        }


        correlativos.close();
        close();
        return corr;
    }

    /**
     * A missing setting reads as "", which is not "0", so the result is then true.
     */
    public boolean incIva() {
        return !getSetting("changepass").equals("0");
    }

    public static void setLocalSetting(String key, String value)
    {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    /**
     * A missing key returns "". getInstance, getActiveDb, checkUser and getUsersList depend on
     * that empty default.
     */
    public static String getLocalSetting(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    /**
     * Looks up a JSON object stored under "main" followed by the rid setting. An absent key, text
     * that is not a JSON object, or an object without param each give "".
     */
    public String getMainConfig(String param)
    {
        String op = SQLite.getLocalSetting("main"+this.getSetting("rid"));
        if (op != "") {
            try {
                JSONObject jop = new JSONObject(op);
                return jop.getString(param);
            } catch (JSONException e) {
                return "";
            }
        }
        
        return "";
    }

    /**
     * Removes duplicate rows from every tblUp* table by copying the distinct rows into a new table
     * under the same name.
     */
    public void clearDBSession()
    {
        //Borrar información duplicada mediante recreacion de tablas
        ArrayList<String> dTables = listTablesUp();
        for(String dTable : dTables){
            dbw.execSQL("alter table "+dTable+" rename to "+dTable+"_tmp");
            // CREATE TABLE ... AS SELECT keeps only column names and type affinity, not the
            // DEFAULT or NOT NULL clauses of the original definitions.
            dbw.execSQL("create table "+dTable+" as select distinct * from "+dTable+"_tmp");
            dbw.execSQL("drop table "+dTable+"_tmp");
        }
        // VACUUM fails inside an open transaction, so this method must not run between begin() and
        // commit().
        dbw.execSQL("VACUUM");
    }

    /**
     * Finds the client's next visit date as text 'YYYY-MM-DD', or null. The start point is the
     * latest stored visit, whose inicio is read as Unix seconds, or clientes.finicio when the
     * client has no visits.
     */
    public String getNextVisita(String cliente){
        String queryinicio = "finicio";
        ArrayList<ContentValues> vmax = getQuery("select count(*) as cont from visitas where cliente=?", new String[]{String.valueOf(cliente)});
        if (vmax.get(0).getAsInteger("cont") > 0){
            vmax = getQuery("select max(inicio) as minicio from visitas where cliente=?", new String[]{String.valueOf(cliente)});
            queryinicio = "date(" + vmax.get(0).getAsString("minicio") + ",'unixepoch','localtime')";
        }else{
            queryinicio = "date(t1." + queryinicio + ")";
        }

        // With n = whole days from the start to now divided by intervalo, the candidate is start +
        // n·intervalo days, moved forward to weekday dia-1, taking the minimum over the tblDias
        // rows named in clientes.dias. Example: 17 days and intervalo 7 give n = 2, so start + 14
        // days; if that lands before today, start + 21 days is used. An intervalo of 0 makes
        // SQLite's division yield NULL.
        String query = "select case when " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) " +
                ">= date('now','localtime') then " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) else " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo)+1)*t1.intervalo)||' day','weekday '||(dia-1)))" +
                " end as ifecha from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' "+
                "where t1.codigo = ?";

        ArrayList<ContentValues> ret = null;
        String fecha = "";

        ret = getQuery(query, new String[]{String.valueOf(cliente)});
        if (ret.size() > 0){
            fecha = ret.get(0).getAsString("ifecha");
        }

        return fecha;
    }

    /**
     * Returns "1" or "0" as text, saying whether fecha's local date equals the next visit. fecha
     * is pasted into the SQL as an expression and replaces today in the comparison, while n is
     * still counted from now.
     */
    public String getNextVisita(String cliente, String fecha){
        String queryinicio = "finicio";
        ArrayList<ContentValues> ret = getQuery("select count(*) as cont from visitas where cliente=?", new String[]{String.valueOf(cliente)});
        if (ret.get(0).getAsInteger("cont") > 0){
            ret = getQuery("select max(inicio) as minicio from visitas where cliente=?", new String[]{String.valueOf(cliente)});
            queryinicio = "date(" + ret.get(0).getAsString("minicio") + ",'unixepoch','localtime')";
        }else{
            queryinicio = "date(t1." + queryinicio + ")";
        }

        String query = "select date(" + fecha + ",'localtime')=(case when " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) " +
                ">= date(" + fecha + ",'localtime') then " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) else " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo)+1)*t1.intervalo)||' day','weekday '||(dia-1)))" +
                " end) as ifecha from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' "+
                "where t1.codigo = ?";

        fecha = "";

        ret = getQuery(query, new String[]{String.valueOf(cliente)});
        if (ret.size() > 0){
            fecha = ret.get(0).getAsString("ifecha");
        }

        return fecha;
    }

    /**
     * A non-empty nivel_precio setting overrides the argument, except that "1" gives "". Only
     * digits are kept. Examples: setting "3" gives "3", setting "1" gives "", and an empty setting
     * with nivel "precio4" gives "4".
     */
    public String getNivelPrecio(String nivel)
    {
        String result = getSetting("nivel_precio");
        if (result.length() > 0){
            if (getSetting("nivel_precio").equals("1")){
                result = "";
            }
        }else{
            result = nivel;
        }

        return result.replaceAll("\\D+","");
    }

    /**
     * Uses the same date rule as the two-argument version, but formats the chosen date with
     * strftime using formato, which is placed inside single quotes in the SQL.
     */
    public String getNextVisita(String cliente, String fecha, String formato){
        String queryinicio = "finicio";
        ArrayList<ContentValues> ret = getQuery("select count(*) as cont from visitas where cliente=?", new String[]{String.valueOf(cliente)});
        if (ret.get(0).getAsInteger("cont") > 0){
            ret = getQuery("select max(inicio) as minicio from visitas where cliente=?", new String[]{String.valueOf(cliente)});
            queryinicio = "date(" + ret.get(0).getAsString("minicio") + ",'unixepoch','localtime')";
        }else{
            queryinicio = "date(t1." + queryinicio + ")";
        }

        String query = "select strftime('"+formato+"',(case when " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) " +
                ">= date(" + fecha + ",'localtime') then " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo))*t1.intervalo)||' day','weekday '||(dia-1))) else " +
                "min(DATE("+queryinicio+",'localtime','+'||((abs(cast((julianday('now','localtime')-julianday("+queryinicio+",'localtime')) as integer)/t1.intervalo)+1)*t1.intervalo)||' day','weekday '||(dia-1)))" +
                " end)) as ifecha from clientes t1 left join tblDias on t1.dias like '%'||dia||'%' "+
                "where t1.codigo = ?";

        fecha = "";

        ret = getQuery(query, new String[]{String.valueOf(cliente)});
        if (ret.size() > 0){
            fecha = ret.get(0).getAsString("ifecha");
        }

        return fecha;
    }

    /**
     * A substring test against the clientHost preference. An empty cliente returns true, and an
     * unset preference returns false for any non-empty name.
     */
    public boolean isClient(String cliente)
    {
        return SQLite.getLocalSetting("clientHost").contains(cliente);
    }

    /**
     * True only when the trimmed rid setting equals this fixed 32-character hexadecimal constant
     * exactly.
     */
    public boolean checkRid()
    {
        return getSetting("rid").equals("d41d8cd98f00b204e9800998ecf8427e");
    }

}
